package unnamed;

/** The default instance a Decoder makes for a message. */
public final class DefaultInstance {
}
