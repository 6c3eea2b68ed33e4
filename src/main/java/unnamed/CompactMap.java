package unnamed;

import java.util.AbstractMap;
import java.util.Set;

/** A read-only map over the first count entries (Map.Entry) of an array. */
public final class CompactMap extends AbstractMap {
    public final Object[] entries;
    public final int count;

    public CompactMap(Object[] entries, int count) {
        this.entries = entries;
        this.count = count;
    }

    @Override
    public Set entrySet() {
        return new EntrySetView(this, entries, count);
    }
}
