/*
 * Constants for a segmented semaphore: spin-cycle and segment-size limits read through
 * `PropertyReader` under kotlinx.coroutines property names, plus four distinct `Marker` objects
 * for the PERMIT, TAKEN, BROKEN and CANCELLED states.
 */
package unnamed;

public abstract class SemaphoreConstants {
    public static final int MAX_SPIN_CYCLES = PropertyReader.readInt(100, 12, "kotlinx.coroutines.semaphore.maxSpinCycles");
    public static final Marker PERMIT = new Marker("PERMIT", 1);
    public static final Marker TAKEN = new Marker("TAKEN", 1);
    public static final Marker BROKEN = new Marker("BROKEN", 1);
    public static final Marker CANCELLED = new Marker("CANCELLED", 1);
    public static final int SEGMENT_SIZE = PropertyReader.readInt(16, 12, "kotlinx.coroutines.semaphore.segmentSize");
}
