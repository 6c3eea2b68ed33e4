package unnamed;

/** A message that a Decoder makes an instance for. */
public interface Message {
}
