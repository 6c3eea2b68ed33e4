package unnamed;

/** A channel's codec. */
public interface Codec {
}
