package unnamed;

/** Stand-in for Google Play services' location settings states: whether each source is enabled. */
public final class SettingsStates {
    public final boolean primaryEnabled;
    public final boolean secondaryEnabled;

    public SettingsStates(boolean primaryEnabled, boolean secondaryEnabled) {
        this.primaryEnabled = primaryEnabled;
        this.secondaryEnabled = secondaryEnabled;
    }
}
