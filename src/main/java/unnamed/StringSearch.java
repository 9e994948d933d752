package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class StringSearch {
    /** Splits text at every occurrence of any delimiter, keeping empty fields. */
    public static List split(String[] delimiters, CharSequence text) {
        List<String> parts = new ArrayList<>();
        String s = text.toString();
        int start = 0;
        for (int i = 0; i < s.length(); ) {
            String hit = null;
            for (String d : delimiters) {
                if (!d.isEmpty() && s.startsWith(d, i)) { hit = d; break; }
            }
            if (hit == null) { i++; continue; }
            parts.add(s.substring(start, i));
            i += hit.length();
            start = i;
        }
        parts.add(s.substring(start));
        return parts;
    }

    /** Index of the char from the start, or -1; flags is a default-argument mask. */
    public static int indexOf(CharSequence text, char c, int flags) {
        return text.toString().indexOf(c);
    }
}
