package unnamed;

import java.io.Closeable;

public final class Closeables {
    /** Closes the stream; a close failure is added to the given throwable as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (Throwable th) {
            if (cause == null) throw new RuntimeException(th);
            cause.addSuppressed(th);
        }
    }
}
