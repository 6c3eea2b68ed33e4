package unnamed;

/** Makes the instance that a message decodes into. */
public interface Decoder {
    Object create(Message message);
}
