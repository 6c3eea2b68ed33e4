/*
 * A shared instance of the default codec, built once at class load.
 */
package unnamed;

public final class CodecImpl implements DefaultCodec {
    /** The shared instance. */
    public static final CodecImpl defaultInstance = new CodecImpl();
}
