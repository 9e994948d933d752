package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapBuilder {
    /** An ordered map of the pairs, in the order given. */
    public static Map mapOf(ValuePair... pairs) {
        Map<Object, Object> map = new LinkedHashMap<>();
        for (ValuePair pair : pairs) map.put(pair.first, pair.second);
        return map;
    }
}
