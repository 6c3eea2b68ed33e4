package unnamed;

/** Stand-in for Google Play services' optional module API: a module installed on demand, and the features it brings. */
public interface OptionalModule {
    ApiFeature[] getOptionalFeatures();
}
