/*
 * Channel configuration that adds a codec accessor to the channel options.
 */
package unnamed;

public interface ChannelConfig extends ChannelOptions {
    Codec getCodec();
}
