package unnamed;

/** Stand-in for Google Play services' client settings: the defaults. */
public final class ClientSettings {
    public static final ClientSettings DEFAULT = new ClientSettings();

    private ClientSettings() {
    }
}
