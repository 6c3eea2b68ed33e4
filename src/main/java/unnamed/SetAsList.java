package unnamed;

import java.util.Objects;

/** The entries of an EntrySetView as a read-only list, in their order. */
public final class SetAsList extends IndexedList {
    public final EntrySetView set;

    public SetAsList(EntrySetView set) {
        this.set = set;
    }

    @Override
    public Object get(int index) {
        return set.entries[Objects.checkIndex(index, set.count)];
    }

    @Override
    public int size() {
        return set.count;
    }

    @Override
    public int copyIntoArray(Object[] array) {
        System.arraycopy(set.entries, 0, array, 0, set.count);
        return set.count;
    }
}
