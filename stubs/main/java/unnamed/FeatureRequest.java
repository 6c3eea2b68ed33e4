package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stand-in for Google Play services' module feature request: the features of the requested modules. */
public final class FeatureRequest {
    public final List<ApiFeature> features;

    private FeatureRequest(List<ApiFeature> features) {
        this.features = features;
    }

    public static FeatureRequest fromModules(List<OptionalModule> modules, boolean urgent) {
        List<ApiFeature> features = new ArrayList<>();
        for (OptionalModule module : modules) features.addAll(Arrays.asList(module.getOptionalFeatures()));
        return new FeatureRequest(features);
    }
}
