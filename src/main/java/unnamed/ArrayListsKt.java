package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ArrayListsKt {
    private ArrayListsKt() {
    }

    /** A fixed-size list of the given elements, in their order. */
    public static List listOf(Object[] elements) {
        return Arrays.asList(elements);
    }
}
