/*
 * Holds a single codec factory in a mutable static field shared process-wide.
 */
package unnamed;

public abstract class CodecHolder {
    public static CodecFactory codec;
}
