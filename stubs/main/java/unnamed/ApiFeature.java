package unnamed;

/** Stand-in for a Google Play services API feature; the stand-ins need only its identity. */
public final class ApiFeature {
}
