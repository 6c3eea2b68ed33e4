/*
 * Holds one row of the points table as pendingPoints reads it back for upload, not yet synced and
 * in sequence order; every field is final.
 */
package unnamed;

/** One stored GPS fix, as it is uploaded. */
public final class LocationPoint {
    public final String clientPointId;
    public final double latitude;
    public final double longitude;
    /**
     * Null where the stored column is NULL, as heading and accuracyM may be; latitude and
     * longitude are never null.
     */
    public final Double speedKph;
    public final Double heading;
    public final Double accuracyM;
    public final String recordedAt;
    public final boolean offline;
    public final long sequenceNo;

    public LocationPoint(String clientPointId, double latitude, double longitude, Double speedKph,
                         Double heading, Double accuracyM, String recordedAt, boolean offline,
                         long sequenceNo) {
        this.clientPointId = clientPointId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.speedKph = speedKph;
        this.heading = heading;
        this.accuracyM = accuracyM;
        this.recordedAt = recordedAt;
        this.offline = offline;
        this.sequenceNo = sequenceNo;
    }
}
