package unnamed;

import com.tananaev.adblib.AdbConnection;

/** The live ADB connection to this device. */
public final class AdbSession {
    public final AdbConnection connection;

    public AdbSession(AdbConnection connection) {
        this.connection = connection;
    }
}
