package unnamed;

import java.util.AbstractSet;

/** Base of the read-only sets; cachedList keeps the list view once one is made. */
public abstract class IndexedSetBase extends AbstractSet {
    public final int kind;
    public IndexedList cachedList;

    public IndexedSetBase(int kind) {
        this.kind = kind;
    }

    /** Copies the elements into the array from index 0 and returns how many were copied. */
    public abstract int copyIntoArray(Object[] array);
}
