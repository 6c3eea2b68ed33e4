package unnamed;

/** Stand-in for Google Play services' location settings response, which wraps its result. */
public final class SettingsResponse {
    public final Result result;

    public SettingsResponse(Result result) {
        this.result = result;
    }

    /** The location settings result: the states of the location settings, or null. */
    public static final class Result {
        public final SettingsStates states;

        public Result(SettingsStates states) {
            this.states = states;
        }
    }
}
