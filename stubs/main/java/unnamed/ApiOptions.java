package unnamed;

/** Stand-in for Google Play services' API options: NONE, for an API that takes none. */
public final class ApiOptions {
    public static final ApiOptions NONE = new ApiOptions();

    private ApiOptions() {
    }
}
