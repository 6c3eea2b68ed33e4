package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapUtils {
    private MapUtils() {
    }

    /** A map in the pairs' order, each pair's first value as the key and its second as the value. */
    public static Map<String, Object> mapOf(SyncResult... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (SyncResult pair : pairs) {
            map.put((String) pair.responseCode, pair.acceptedCount);
        }
        return map;
    }
}
