package unnamed;

/** The receiver a suspended call runs against. */
public interface SuspendReceiver {
}
