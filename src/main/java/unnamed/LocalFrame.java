package unnamed;

/** Locals that a suspended call keeps across its suspension. */
public interface LocalFrame {
}
