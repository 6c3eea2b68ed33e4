/*
 * Presents a CompactMap's entries as a set. size returns the count given at construction, and
 * contains looks up the entry's key in the map and compares the value. Iteration and array copying
 * both go through one SetAsList view, created on first use and kept in cachedList.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

public final class EntrySetView extends IndexedSetBase {
    public final transient Object[] entries;
    public final transient CompactMap map;
    public final transient int count;

    public EntrySetView(CompactMap map, Object[] entries, int count) {
        super(0);
        this.map = map;
        this.entries = entries;
        this.count = count;
    }

    @Override
    public final int copyIntoArray(Object[] array) {
        // The SetAsList view is built once and shared by iterator and copyIntoArray.
        IndexedList list = this.cachedList;
        if (list == null) {
            list = new SetAsList(this);
            this.cachedList = list;
        }
        return list.copyIntoArray(array);
    }

    @Override
    public final boolean contains(Object obj) {
        if (obj instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) obj;
            Object key = entry.getKey();
            Object value = entry.getValue();
            // An entry with a null value never matches, because only a non-null value is compared
            // with map.get(key).
            if (value != null && value.equals(this.map.get(key))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final Iterator iterator() {
        IndexedList list = this.cachedList;
        if (list == null) {
            list = new SetAsList(this);
            this.cachedList = list;
        }
        return list.listIterator(0);
    }

    @Override
    public final int size() {
        return this.count;
    }
}
