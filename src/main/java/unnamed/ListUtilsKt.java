package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ListUtilsKt {
    private ListUtilsKt() {
    }

    /** A new list of the first n items (all of them when there are fewer). */
    public static List take(List items, int n) {
        return new ArrayList(items.subList(0, Math.min(n, items.size())));
    }

    /**
     * The items' strings with the separator between them, inside prefix and postfix (null means
     * none). The last two arguments are the outlined default-argument slots: nothing is passed
     * in them.
     */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix,
                                      CharSequence postfix, Object unused, int mask) {
        StringBuilder text = new StringBuilder(prefix != null ? prefix : "");
        int count = 0;
        for (Object item : items) {
            if (count++ > 0) {
                text.append(separator);
            }
            text.append(item);
        }
        return text.append(postfix != null ? postfix : "").toString();
    }
}
