package unnamed;

/** Options of a channel; ChannelConfig adds its codec. */
public interface ChannelOptions {
}
