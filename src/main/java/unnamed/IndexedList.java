package unnamed;

import java.util.AbstractList;

/** Base of the read-only lists. */
public abstract class IndexedList extends AbstractList {
    /** Copies the elements into the array from index 0 and returns how many were copied. */
    public abstract int copyIntoArray(Object[] array);
}
