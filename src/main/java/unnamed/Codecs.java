/*
 * Exposes the default codec instance as a shared static constant.
 */
package unnamed;

public abstract class Codecs {
    public static final DefaultCodec defaultCodec = CodecImpl.defaultInstance;
}
