package unnamed;

import java.util.Collection;

public final class CollectionSizes {
    /** The size of a Collection, else 10 as a starting capacity. */
    public static int sizeOrDefault(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
