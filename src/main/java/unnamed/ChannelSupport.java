package unnamed;

public final class ChannelSupport {
    private ChannelSupport() {
    }

    /** Called before the tracking channel is made; there is nothing to set up first. */
    public static void prepare() {
    }
}
