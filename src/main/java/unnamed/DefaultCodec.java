package unnamed;

/** The default codec. */
public interface DefaultCodec {
}
