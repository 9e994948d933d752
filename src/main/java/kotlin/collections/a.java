package kotlin.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Function;

/** Collection helpers in the form the compiled callers use. */
public final class a {
    /**
     * Joins the items with separator, prefix and postfix, each mapped by transform. Bits of mask mark
     * the arguments left out (1 separator, 2 prefix, 4 postfix, 8 limit, 16 truncated, 32 transform);
     * those take their defaults: ", ", "" and "" and no transform.
     */
    public static String H(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix,
                           Function transform, int mask) {
        if ((mask & 1) != 0 || separator == null) separator = ", ";
        if ((mask & 2) != 0 || prefix == null) prefix = "";
        if ((mask & 4) != 0 || postfix == null) postfix = "";
        if ((mask & 32) != 0) transform = null;
        StringBuilder out = new StringBuilder(prefix);
        Iterator it = items.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            out.append(transform == null ? String.valueOf(item) : transform.apply(item));
            if (it.hasNext()) out.append(separator);
        }
        return out.append(postfix).toString();
    }

    /** The first n items as a list. */
    public static List I(Iterable items, int n) {
        List out = new ArrayList();
        for (Object item : items) {
            if (out.size() >= n) break;
            out.add(item);
        }
        return out;
    }
}
