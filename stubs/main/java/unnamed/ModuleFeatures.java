package unnamed;

/** Stand-in for Google Play services' module install features. */
public final class ModuleFeatures {
    public static final ApiFeature AVAILABILITY = new ApiFeature();

    private ModuleFeatures() {
    }
}
