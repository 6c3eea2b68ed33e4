package unnamed;

/** Turns a value into its encoded form. */
public interface Encoder {
    Object apply(Object value);
}
