package unnamed;

/** Makes codecs; CodecHolder keeps the one in use. */
public interface CodecFactory {
}
