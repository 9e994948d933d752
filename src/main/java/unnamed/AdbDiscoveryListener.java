/*
 * Turns NSD discovery callbacks into resolved service entries. Each found service gets its own
 * thread, which takes a permit from the semaphore and then asks the NsdManager to resolve the
 * service on the activity's UI thread. The resolve callback appends an ordered map to the found
 * list and returns the permit whether resolving succeeded or failed. The loss, start, stop and
 * failure callbacks do nothing.
 */
package unnamed;

import android.app.Activity;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Resolves each service that discovery finds, one resolve at a time under the shared lock, and
 * adds {kind, name, host, port} to the found list.
 */
public final class AdbDiscoveryListener implements NsdManager.DiscoveryListener {
    /**
     * Resolve callbacks append to this list; ResultRunnable later copies it while holding its
     * monitor.
     */
    private final List found;
    private final String kind;
    /**
     * A permit is held from acquire until the resolve callback for that service releases it, so
     * other threads waiting here stay blocked until then.
     */
    private final Semaphore lock;
    private final NsdManager nsdManager;
    private final Activity activity;

    public AdbDiscoveryListener(List found, String kind, Semaphore lock, NsdManager nsdManager, Activity activity) {
        this.found = found;
        this.kind = kind;
        this.lock = lock;
        this.nsdManager = nsdManager;
        this.activity = activity;
    }

    @Override
    public void onServiceFound(NsdServiceInfo service) {
        // Waits off the callback thread, where the running resolve answers and frees the lock.
        new Thread(() -> {
            lock.acquireUninterruptibly();
            activity.runOnUiThread(() -> nsdManager.resolveService(service, new NsdManager.ResolveListener() {
                @Override
                public void onServiceResolved(NsdServiceInfo info) {
                    // A resolved service with no host gets "" instead of null, so every entry has
                    // all four keys; port is stored as a boxed int.
                    found.add(MapBuilder.mapOf(
                            new ValuePair("kind", kind),
                            new ValuePair("name", info.getServiceName()),
                            new ValuePair("host", info.getHost() == null ? "" : info.getHost().getHostAddress()),
                            new ValuePair("port", info.getPort())));
                    lock.release();
                }

                @Override
                public void onResolveFailed(NsdServiceInfo info, int errorCode) {
                    // The permit is released on failure too; without this, every service found
                    // afterwards would wait on the semaphore forever.
                    lock.release();
                }
            }));
        }).start();
    }

    @Override
    public void onServiceLost(NsdServiceInfo service) {
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }
}
