/*
 * Checks that the entry set of a CompactMap built from an entry array and a count shows only the
 * first count entries. It checks the view's size, iteration order and copyIntoArray count, and
 * that contains matches both key and non-null value, only within those entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class EntrySetViewTest {
    @Test
    public void viewsTheFirstCountEntries() {
        Object[] entries = {new SimpleEntry<>("a", 1), new SimpleEntry<>("b", null), new SimpleEntry<>("c", 3)};
        // Count 2 leaves the "c" entry in the array but outside the view.
        Set set = new CompactMap(entries, 2).entrySet();
        assertEquals(2, set.size());
        List seen = new ArrayList();
        for (Object entry : set) {
            seen.add(entry);
        }
        assertEquals(Arrays.asList(entries[0], entries[1]), seen);
        assertEquals(2, ((EntrySetView) set).copyIntoArray(new Object[2]));
        assertTrue(set.contains(new SimpleEntry<>("a", 1)));
        // The same key with a different value is not contained.
        assertFalse(set.contains(new SimpleEntry<>("a", 2)));
        // An entry with a null value is never contained, even one the map holds.
        assertFalse(set.contains(new SimpleEntry<>("b", null)));
        // "c" lies past the count, so it is not contained even though the array holds it.
        assertFalse(set.contains(new SimpleEntry<>("c", 3)));
        // An object that is not a Map.Entry is never contained.
        assertFalse(set.contains("a"));
    }
}
