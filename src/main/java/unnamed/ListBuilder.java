/*
 * Returns a mutable ArrayList holding the given items in their given order.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ListBuilder {
    public static List listOf(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
