package unnamed;

/** A pair: an upload's HTTP code and point count, or a key and value for MapUtils.mapOf. */
public final class SyncResult {
    public final Object responseCode;
    public final Object acceptedCount;

    public SyncResult(Object responseCode, Object acceptedCount) {
        this.responseCode = responseCode;
        this.acceptedCount = acceptedCount;
    }
}
