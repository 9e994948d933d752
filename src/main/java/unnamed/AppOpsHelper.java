/*
 * Returns the app-op mode for usage-stats access of one uid and package.
 */
package unnamed;

import android.app.AppOpsManager;

public final class AppOpsHelper {
    public static int usageStatsMode(AppOpsManager manager, int uid, String packageName) {
        return manager.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, uid, packageName);
    }
}
