/*
 * Drives MainActivity under Robolectric as though a device and its UI were present. run loads the
 * host properties, applies them with setHost, builds the activity, then passes each calls line
 * through send and prints the reply along with any activities the call started. send dispatches
 * one channel call and then steps the main looper, answering permission and trash dialogs and
 * feeding NSD found and resolve callbacks, until a reply arrives or 1000 steps pass.
 * MainActivityTest reuses setHost and send, so both classes share the same property keys.
 */
package com.quaravel.tend;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.FileReader;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowStatFs;

import unnamed.MediaProviderStandIn;
import unnamed.MethodInvocation;
import unnamed.MethodResult;

/**
 * Start example: plays Tend's UI and the host. Sets the host's state from the properties file named by
 * -Dhost, launches MainActivity and sends each line of the file named by -Dcalls
 * ("method {json arguments}") through the channel, printing "method -> reply".
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelRun {
    /**
     * The two media-read permissions granted by the mediaPermission setting or by a granting
     * dialog, and passed back in onRequestPermissionsResult.
     */
    static final String[] MEDIA = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};

    @Test
    public void run() throws Exception {
        Properties host = new Properties();
        // Without -Dhost the path is null and the reader cannot be opened.
        host.load(new FileReader(System.getProperty("host")));
        setHost(host);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            // Splits only at the first run of whitespace, so the JSON may contain spaces:
            // "largeFiles {\"minBytes\": 1000}" gives method largeFiles and the JSON object.
            String[] parts = line.trim().split("\\s+", 2);
            // A line with no JSON sends null arguments rather than an empty map.
            Map<String, Object> arguments = parts.length > 1 ? toMap(new JSONObject(parts[1])) : null;
            System.out.println(parts[0] + " -> " + send(activity, host, parts[0], arguments));
            // Drains every activity the call started, so the next line prints only its own.
            for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("  started " + started.getAction());
            }
        }
    }

    /** The host's part: battery, power, memory, storage, access, permissions, apps, storage root. */
    static void setHost(Properties host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        for (String key : host.stringPropertyNames()) {
            // Every battery.X property becomes an int extra X; substring(8) drops the eight
            // characters of "battery.", so battery.level=45 becomes extra level 45, and a
            // non-integer value throws.
            if (key.startsWith("battery.")) battery.putExtra(key.substring(8), Integer.parseInt(host.getProperty(key)));
        }
        // Sent sticky, so the intent stays available to anyone who registers for the battery
        // action afterwards.
        app.sendStickyBroadcast(battery);
        PowerManager power = app.getSystemService(PowerManager.class);
        // parseBoolean reads a missing value, or anything other than "true", as false.
        shadowOf(power).setIsPowerSaveMode(Boolean.parseBoolean(host.getProperty("powerSave")));
        shadowOf(power).setCurrentThermalStatus(Integer.parseInt(host.getProperty("thermalStatus", "0")));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = Long.parseLong(host.getProperty("memoryTotal", "0"));
        memory.availMem = Long.parseLong(host.getProperty("memoryAvail", "0"));
        memory.lowMemory = Boolean.parseBoolean(host.getProperty("lowMemory"));
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        // statfsBlocks gives the total, free and available block counts for the data directory;
        // the value must hold three numbers, and the default 0,0,0 makes storage read as empty.
        String[] blocks = host.getProperty("statfsBlocks", "0,0,0").split(",");
        ShadowStatFs.registerStats(android.os.Environment.getDataDirectory(), Integer.parseInt(blocks[0]),
                Integer.parseInt(blocks[1]), Integer.parseInt(blocks[2]));
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // A missing usageAccessMode falls back to 3, MODE_DEFAULT; 0 is MODE_ALLOWED.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(),
                Integer.parseInt(host.getProperty("usageAccessMode", "3")));
        // allFilesAccess=true maps to MODE_ALLOWED and anything else to MODE_IGNORED.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                Boolean.parseBoolean(host.getProperty("allFilesAccess")) ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
        // Permissions are only ever granted here, never revoked, so a later setHost with false
        // keeps an earlier grant.
        if (Boolean.parseBoolean(host.getProperty("mediaPermission"))) shadowOf(app).grantPermissions(MEDIA);
        ShadowEnvironment.addExternalDir("emulated");
        // The activity's external storage becomes the storageRoot folder, or /tmp when none is
        // set.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(host.getProperty("storageRoot", "/tmp")));
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        // apps=package:label:appBytes:dataBytes:cacheBytes, separated by commas
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Each entry needs all five fields: a.maps:Maps:100:200:30 gives package a.maps, launcher
        // label Maps, and 100 code, 200 data and 30 cache bytes.
        for (String entry : host.getProperty("apps", "").split(",")) {
            if (entry.isBlank()) continue;
            String[] app1 = entry.trim().split(":");
            PackageInfo info = new PackageInfo();
            info.packageName = app1[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app1[0];
            // The default volume UUID matches the one the storage stats are registered under
            // below.
            info.applicationInfo.storageUuid = StorageManager.UUID_DEFAULT;
            shadowOf(app.getPackageManager()).installPackage(info);
            ResolveInfo resolve = new ResolveInfo();
            resolve.activityInfo = new android.content.pm.ActivityInfo();
            resolve.activityInfo.packageName = app1[0];
            resolve.activityInfo.name = app1[0] + ".Main";
            resolve.activityInfo.applicationInfo = info.applicationInfo;
            // With nonLocalizedLabel set, loadLabel returns this text directly.
            resolve.nonLocalizedLabel = app1[1];
            // Each entry adds its own launcher ResolveInfo, so a package listed twice appears
            // twice in launcher queries.
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, resolve);
            StorageStats stats = new StorageStats();
            stats.codeBytes = Long.parseLong(app1[2]);
            stats.dataBytes = Long.parseLong(app1[3]);
            stats.cacheBytes = Long.parseLong(app1[4]);
            shadowOf(app.getSystemService(StorageStatsManager.class)).addStorageStats(
                    StorageManager.UUID_DEFAULT, app1[0], Process.myUserHandle(), stats);
        }
    }

    /**
     * Sends one call as the UI does and plays the host until it is answered: the permission and trash
     * dialogs answer as the host file says, and the network announces its NSD services for adbDiscover.
     */
    static Object send(MainActivity activity, Properties host, String method, Map<String, Object> arguments)
            throws Exception {
        // A one-element array lets the anonymous result store the reply; null means "not answered
        // yet", so a success(null) reply keeps the loop stepping until its limit.
        Object[] reply = {null};
        activity.dispatch(activity.channelName, new MethodInvocation(method, arguments), new MethodResult() {
            public void success(Object value) { reply[0] = value; }
            // Errors and notImplemented become text such as "error adb_error: message" that
            // callers compare as strings.
            public void error(String code, String message, Object details) { reply[0] = "error " + code + ": " + message; }
            public void notImplemented() { reply[0] = "not implemented"; }
        });
        ShadowActivity shadow = shadowOf(activity);
        ShadowNsdManager nsd = shadowOf(activity.getSystemService(NsdManager.class));
        List<NsdServiceInfo> announced = new ArrayList<>();
        List<NsdManager.ResolveListener> answered = new ArrayList<>();
        // At most 1000 steps of 100 ms looper time, about 100 simulated seconds, after which
        // whatever reply holds, possibly null, is returned.
        for (int step = 0; step < 1000 && reply[0] == null; step++) {
            // Runs main-looper tasks due within the next 100 ms, including replies that worker
            // threads posted through runOnUiThread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The results array passed is empty, so a granting dialog grants MEDIA on the
            // application before the callback runs instead of reporting the grant in the array.
            if (activity.mediaPermissionCallback != null && shadow.getLastRequestedPermission() != null) {
                if (Boolean.parseBoolean(host.getProperty("permissionDialogGrants"))) {
                    shadowOf(activity.getApplication()).grantPermissions(MEDIA);
                }
                activity.onRequestPermissionsResult(activity.mediaPermissionRequestCode, MEDIA, new int[0]);
            }
            if (activity.trashCallback != null && shadow.getLastIntentSenderRequest() != null) {
                // -1 is RESULT_OK and 0 is RESULT_CANCELED, chosen by trashDialogConfirms.
                activity.onActivityResult(activity.trashRequestCode,
                        Boolean.parseBoolean(host.getProperty("trashDialogConfirms")) ? -1 : 0, null);
            }
            // nsd=kind:name:port, separated by commas; each is found once, then resolved to this machine
            for (String entry : host.getProperty("nsd", "").split(",")) {
                // Services are offered only during an adbDiscover call, and only until it replies.
                if (entry.isBlank() || !"adbDiscover".equals(method) || reply[0] != null) continue;
                String[] service = entry.trim().split(":");
                for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(
                        "pairing".equals(service[0]) ? "_adb-tls-pairing._tcp" : "_adb-tls-connect._tcp")) {
                    NsdServiceInfo info = new NsdServiceInfo();
                    info.setServiceName(service[1]);
                    info.setServiceType(nsd.getDiscoveryListenerServiceType(listener));
                    // This block reruns on every step, so a name already announced is skipped and
                    // each service is found only once.
                    if (announced.stream().anyMatch(seen -> seen.getServiceName().equals(service[1]))) continue;
                    announced.add(info);
                    listener.onServiceFound(info);
                }
                // A resolve can start on a later step, after its thread gets the semaphore, so
                // every step serves any announced service whose resolve listener is registered and
                // not yet answered.
                for (NsdServiceInfo info : announced) {
                    if (!info.getServiceName().equals(service[1])) continue;
                    if (nsd.getResolveListeners(info) == null) continue;
                    for (NsdManager.ResolveListener listener : nsd.getResolveListeners(info)) {
                        if (answered.contains(listener)) continue;
                        answered.add(listener);
                        // Every service resolves to the loopback address and the port from its
                        // entry.
                        info.setHost(InetAddress.getLoopbackAddress());
                        info.setPort(Integer.parseInt(service[2]));
                        listener.onServiceResolved(info);
                    }
                }
            }
            // A short real sleep lets worker threads, such as those waiting on the resolve
            // semaphore, run before the next step.
            Thread.sleep(10);
        }
        return reply[0];
    }

    /**
     * Converts the top-level JSON object to a map: arrays become lists of their elements, while
     * nested objects stay JSONObject and numbers keep the type org.json parsed, so 1000 arrives as
     * an Integer.
     */
    static Map<String, Object> toMap(JSONObject json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        // Adapts keys() to for-each; the lambda calls keys() once, when the loop starts.
        for (String key : (Iterable<String>) json::keys) {
            Object value = json.get(key);
            if (value instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(((JSONArray) value).get(i));
                value = list;
            }
            map.put(key, value);
        }
        return map;
    }
}
