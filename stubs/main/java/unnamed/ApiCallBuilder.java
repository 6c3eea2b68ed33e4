package unnamed;

/** Stand-in for Google Play services' API call builder; the built call is the builder itself. */
public final class ApiCallBuilder {
    public ApiFeature[] features;
    public int methodKey;
    public boolean autoResolveMissingFeatures;
    public TaskStep remoteCall;

    public static ApiCallBuilder newBuilder() {
        return new ApiCallBuilder();
    }

    public ApiCallBuilder build() {
        return this;
    }
}
