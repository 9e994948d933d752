package unnamed;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

/** Largest first: mode 0 orders app maps by their byte total, mode 1 orders Files by length. */
public final class SizeComparator implements Comparator<Object> {
    private final int mode;

    public SizeComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        return Long.compare(size(b), size(a));
    }

    private long size(Object item) {
        if (mode == 1) return ((File) item).length();
        Map<?, ?> app = (Map<?, ?>) item;
        return (Long) app.get("appBytes") + (Long) app.get("dataBytes") + (Long) app.get("cacheBytes");
    }
}
