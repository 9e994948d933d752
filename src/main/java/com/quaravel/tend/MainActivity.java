/*
 * Answers named method calls in handleMethodCall, which switches on the call's method string to
 * report device status, list large media or files, move files into a staging folder and back, open
 * settings screens, and drive a wireless ADB session. Most branches reply at once through the
 * MethodResult they receive. Permission and trash requests instead park it in a field that
 * onRequestPermissionsResult or onActivityResult answers and clears later, so each can have only
 * one request in flight. ADB pairing, connecting and shell commands are queued on a single-thread
 * executor, and the live connection is kept in adbSession. Staged files are tracked by a
 * tab-separated manifest that stageToTrash appends to, stagedCount reads and restoreStaged
 * rewrites.
 */
package com.quaravel.tend;

import android.content.IntentSender;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import kotlin.collections.CollectionsKt;

import unnamed.AdbDiscoveryListener;
import unnamed.AdbRunnable;
import unnamed.AdbSession;
import unnamed.AppOpsHelper;
import unnamed.BaseActivity;
import unnamed.Closeables;
import unnamed.CollectionSizes;
import unnamed.EmptyItems;
import unnamed.Equality;
import unnamed.FileText;
import unnamed.ListBuilder;
import unnamed.MapBuilder;
import unnamed.MediaStoreHelper;
import unnamed.MethodInvocation;
import unnamed.MethodResult;
import unnamed.PairRunnable;
import unnamed.ResultRunnable;
import unnamed.SizeComparator;
import unnamed.StringSearch;
import unnamed.TextEncoding;
import unnamed.ValuePair;

/**
 * Routes method calls to platform services and keeps the state that outlives a single call:
 * pending callbacks for permission and trash requests, and the current ADB session.
 */
public final class MainActivity extends BaseActivity {
    public static final int ZERO = 0;

    public final String channelName = "tend/mobile";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so it must differ
     * from trashRequestCode.
     */
    public final int mediaPermissionRequestCode = 4101;
    /**
     * Passed to startIntentSenderForResult and matched in onActivityResult to find the answer to a
     * trash request.
     */
    public final int trashRequestCode = 4102;
    /**
     * A single worker thread, so ADB pair, connect and shell jobs run one at a time, in the order
     * they were submitted, and off the main thread.
     */
    public final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Non-null while a media permission request is in flight; requestMediaPermission answers any
     * second request false instead of overwriting it.
     */
    public MethodResult mediaPermissionCallback;
    /**
     * Non-null while the system trash dialog is showing; trashFiles answers 0 to any new request
     * until onActivityResult clears it.
     */
    public MethodResult trashCallback;
    /**
     * Number of URIs in the pending trash request, reported back in full when the user confirms.
     */
    public int pendingTrashCount;

    /**
     * A null value means no connection: adbState reports it, shell refuses to run without it, and
     * adbDisconnect closes and clears it.
     */
    public AdbSession adbSession;

    /** Tab-separated "stagedName<TAB>originalPath" lines written at move time, so
     * staged files can be restored. */
    public static java.io.File getManifestFile() {
        // Lives in the same TendTrash folder that stageToTrash creates under the external storage
        // root, so the manifest sits beside the files it lists.
        return new java.io.File(new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                "TendTrash"), "manifest.tsv");
    }

    /* Recursion stops below depth 8; the top-level Android and TendTrash folders are skipped. */
    public static final void collectFiles(long minSize, MainActivity activity, java.util.ArrayList files,
                                java.io.File dir, int depth) {
        // The root is called with depth 0, so folders down to depth 8 are listed; a folder reached
        // at depth 9 returns at once.
        if (depth > 8) return;
        java.io.File[] entries = dir.listFiles();
        // listFiles gives null for a folder that can't be read or isn't a directory, which ends
        // this branch quietly.
        if (entries == null) return;
        for (java.io.File f : entries) {
            if (f.isDirectory()) {
                // The name check applies only at depth 0, so a folder named Android or
                // TendTrash deeper in the tree is still scanned.
                if (!(depth == 0 && (Equality.areEqual(f.getName(), "Android") || Equality.areEqual(f.getName(), "TendTrash")))) {
                    collectFiles(minSize, activity, files, f, depth + 1);
                }
            } else if (f.length() >= minSize) {
                // The size test is inclusive: with minSize 100 MiB, a file of exactly
                // 104,857,600 bytes is kept.
                String name = f.getName();
                /* Skip hidden trashed and pending entries. */
                if (!name.startsWith(".trashed-") && !name.startsWith(".pending-")) {
                    files.add(f);
                }
            }
        }
    }

    /**
     * From API 30 only all-files access counts; on older releases the media read permission is
     * taken as sufficient.
     */
    public final boolean hasAllFilesAccess() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) return android.os.Environment.isExternalStorageManager();
        return hasMediaPermission();
    }

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        register(channelName, this::handleMethodCall);
    }

    @Override
    protected void onDestroy() {
        // Queued ADB jobs still run and answer; the worker thread then ends with this instance.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Each branch either answers result before returning or hands it on to a field, a delayed
     * runnable or an executor job that answers it later; unknown method names get notImplemented.
     */
    public final void handleMethodCall(MethodInvocation call,
                                    MethodResult result) throws IntentSender.SendIntentException, IOException {
        String method = call.method;
        switch (method) {
            case "snapshot": {
                java.util.HashMap data = new java.util.HashMap();
                data.put("platform", "android");
                String release = android.os.Build.VERSION.RELEASE;
                int sdkInt = android.os.Build.VERSION.SDK_INT;
                data.put("osVersion", "Android " + release + " (API " + sdkInt + ")");
                data.put("model", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                // Totals come from the data partition, not external storage; getAvailableBytes
                // counts only space usable by apps.
                android.os.StatFs stat = new android.os.StatFs(android.os.Environment.getDataDirectory().getPath());
                data.put("storageTotalBytes", stat.getTotalBytes());
                data.put("storageFreeBytes", stat.getAvailableBytes());

                // Registering a null receiver for the sticky battery broadcast returns the last
                // battery intent without leaving a receiver registered.
                android.content.Intent battery = registerReceiver(null,
                        new android.content.IntentFilter("android.intent.action.BATTERY_CHANGED"));
                if (battery != null) {
                    int level = battery.getIntExtra("level", -1);
                    int scale = battery.getIntExtra("scale", -1);
                    // Skipped when level or scale is missing; for example level 45 with scale 50
                    // gives round(4500 / 50) = 90 percent.
                    if (level >= 0 && scale > 0) data.put("batteryLevel", Math.round(level * 100.0f / scale));
                    int status = battery.getIntExtra("status", -1);
                    String state = "unknown";
                    // Not charging is also reported as discharging; anything else stays unknown.
                    switch (status) {
                        case android.os.BatteryManager.BATTERY_STATUS_CHARGING: state = "charging"; break;
                        case android.os.BatteryManager.BATTERY_STATUS_DISCHARGING:
                        case android.os.BatteryManager.BATTERY_STATUS_NOT_CHARGING: state = "discharging"; break;
                        case android.os.BatteryManager.BATTERY_STATUS_FULL: state = "full"; break;
                        default: break;
                    }
                    data.put("batteryState", state);
                    int temp = battery.getIntExtra("temperature", Integer.MIN_VALUE);
                    // The extra is in tenths of a degree Celsius, so 312 becomes 31.2; a missing
                    // extra leaves batteryTempC out.
                    if (temp != Integer.MIN_VALUE) data.put("batteryTempC", temp / 10.0);
                    int health = battery.getIntExtra("health", -1);
                    String healthName = "unknown";
                    // BATTERY_HEALTH_UNKNOWN and any unlisted value give unknown.
                    switch (health) {
                        case android.os.BatteryManager.BATTERY_HEALTH_GOOD: healthName = "good"; break;
                        case android.os.BatteryManager.BATTERY_HEALTH_OVERHEAT: healthName = "overheat"; break;
                        case android.os.BatteryManager.BATTERY_HEALTH_DEAD: healthName = "dead"; break;
                        case android.os.BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: healthName = "over_voltage"; break;
                        case android.os.BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE: healthName = "failure"; break;
                        case android.os.BatteryManager.BATTERY_HEALTH_COLD: healthName = "cold"; break;
                    }
                    data.put("batteryHealth", healthName);
                }

                android.os.PowerManager pm = (android.os.PowerManager) getSystemService("power");
                data.put("lowPowerMode", pm.isPowerSaveMode());
                String thermal = "unknown";
                // getCurrentThermalStatus exists from API 29; light maps to fair, moderate and
                // severe to serious, and critical, emergency and shutdown to critical.
                if (sdkInt >= android.os.Build.VERSION_CODES.Q) {
                    switch (pm.getCurrentThermalStatus()) {
                        case android.os.PowerManager.THERMAL_STATUS_NONE: thermal = "nominal"; break;
                        case android.os.PowerManager.THERMAL_STATUS_LIGHT: thermal = "fair"; break;
                        case android.os.PowerManager.THERMAL_STATUS_MODERATE:
                        case android.os.PowerManager.THERMAL_STATUS_SEVERE: thermal = "serious"; break;
                        case android.os.PowerManager.THERMAL_STATUS_CRITICAL:
                        case android.os.PowerManager.THERMAL_STATUS_EMERGENCY:
                        case android.os.PowerManager.THERMAL_STATUS_SHUTDOWN: thermal = "critical"; break;
                    }
                    data.put("thermal", thermal);
                } else {
                    data.put("thermal", "unknown");
                }

                android.app.ActivityManager am = (android.app.ActivityManager) getSystemService("activity");
                android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
                // getMemoryInfo fills the object passed in; totalMem and availMem are in bytes.
                am.getMemoryInfo(mi);
                data.put("memoryTotalBytes", mi.totalMem);
                data.put("memoryAvailBytes", mi.availMem);
                data.put("lowMemory", mi.lowMemory);
                data.put("sdk", sdkInt);
                result.success(data);
                return;
            }

            case "usageAccess": {
                android.app.AppOpsManager aom = (android.app.AppOpsManager) getSystemService("appops");
                // Granted only when the usage-stats mode is MODE_ALLOWED; a default or ignored mode
                // reports false.
                int mode = AppOpsHelper.usageStatsMode(aom, android.os.Process.myUid(), getPackageName());
                result.success(mode == android.app.AppOpsManager.MODE_ALLOWED);
                return;
            }

            case "appSizes": {
                android.app.AppOpsManager aom = (android.app.AppOpsManager) getSystemService("appops");
                // Same check as usageAccess: without usage access queryStatsForPackage can't read
                // other apps, so an empty list is returned.
                if (AppOpsHelper.usageStatsMode(aom, android.os.Process.myUid(), getPackageName()) != android.app.AppOpsManager.MODE_ALLOWED) {
                    /* No usage access: return an empty list. */
                    result.success(EmptyItems.list);
                    return;
                }
                java.util.ArrayList apps = new java.util.ArrayList();
                android.app.usage.StorageStatsManager ssm =
                        (android.app.usage.StorageStatsManager) getSystemService("storagestats");
                android.content.pm.PackageManager packageManager = getPackageManager();
                // Only apps with a launcher activity are listed, found by querying for MAIN plus
                // LAUNCHER.
                android.content.Intent launcherProbe = new android.content.Intent("android.intent.action.MAIN")
                        .addCategory("android.intent.category.LAUNCHER");
                java.util.Set seen = new java.util.HashSet();
                for (android.content.pm.ResolveInfo ri : packageManager.queryIntentActivities(launcherProbe, 0)) {
                    String pkgName = ri.activityInfo.packageName;
                    // An app with several launcher activities shows up more than once in the
                    // query; the seen set keeps its first entry only.
                    if (!seen.add(pkgName)) continue;
                    // This app leaves itself out of the list.
                    if (Equality.areEqual(pkgName, getPackageName())) continue;
                    try {
                        android.content.pm.ApplicationInfo info =
                                packageManager.getApplicationInfo(pkgName, 0);
                        java.util.UUID uuid = info.storageUuid;
                        // Stats are read for the storage volume the app is installed on and for
                        // the current user; a failure here is caught below.
                        android.app.usage.StorageStats stats = ssm.queryStatsForPackage(
                                uuid, pkgName, android.os.Process.myUserHandle());
                        String label = ri.loadLabel(packageManager).toString();
                        apps.add(MapBuilder.mapOf(
                                new ValuePair("name", label),
                                new ValuePair("appBytes", stats.getAppBytes()),
                                new ValuePair("dataBytes", stats.getDataBytes()),
                                new ValuePair("cacheBytes", stats.getCacheBytes())));
                    } catch (Exception ignored) {
                        /* Apps whose stats can't be read are skipped. */
                    }
                }
                // Sorted with SizeComparator mode 0 over these maps, while scanAllFiles uses mode
                // 1 over File objects.
                java.util.Collections.sort(apps, new SizeComparator(0));
                result.success(CollectionsKt.take(apps, 30));
                return;
            }

            case "openSettings": {
                String target = call.argument("target");
                // A missing target falls through to the default branch, this app's own details
                // page.
                if (target == null) target = "app";
                android.content.Intent intent;
                switch (target) {
                    case "storage":
                        intent = new android.content.Intent("android.settings.INTERNAL_STORAGE_SETTINGS");
                        break;
                    case "batterySaver":
                        intent = new android.content.Intent("android.settings.BATTERY_SAVER_SETTINGS");
                        break;
                    case "update":
                        intent = new android.content.Intent("android.settings.DEVICE_INFO_SETTINGS");
                        break;
                    case "battery":
                        intent = new android.content.Intent("android.intent.action.POWER_USAGE_SUMMARY");
                        break;
                    case "apps":
                        intent = new android.content.Intent("android.settings.MANAGE_ALL_APPLICATIONS_SETTINGS");
                        break;
                    case "usageAccess":
                        intent = new android.content.Intent("android.settings.USAGE_ACCESS_SETTINGS");
                        break;
                    case "allFiles":
                        intent = new android.content.Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                                android.net.Uri.parse("package:" + getPackageName()));
                        break;
                    default:
                        intent = new android.content.Intent("android.settings.APPLICATION_DETAILS_SETTINGS",
                                android.net.Uri.parse("package:" + getPackageName()));
                        break;
                }
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                boolean ok = false;
                // If the chosen screen can't be started, the general settings screen is tried; ok
                // reports whether either one opened.
                try {
                    startActivity(intent);
                    ok = true;
                } catch (Exception ignored) {
                    try {
                        startActivity(new android.content.Intent("android.settings.SETTINGS").addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
                        ok = true;
                    } catch (Exception exception) {
                        ok = false;
                    }
                }
                result.success(ok);
                return;
            }

            case "allFilesAccess":
                result.success(hasAllFilesAccess());
                return;

            // Unlike openSettings there is no fallback screen; a failure simply reports false.
            case "openAllFilesSettings": {
                boolean ok = false;
                try {
                    android.content.Intent intent = new android.content.Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", android.net.Uri.parse("package:" + getPackageName())).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    ok = true;
                } catch (Exception ignored) {
                    ok = false;
                }
                result.success(ok);
                return;
            }

            case "mediaPermission":
                result.success(hasMediaPermission());
                return;

            case "requestMediaPermission": {
                // Already granted: answer true without showing a dialog.
                if (hasMediaPermission()) {
                    result.success(true);
                    return;
                }
                if (mediaPermissionCallback != null) {
                    result.success(false);
                    return;
                }
                // Answered later in onRequestPermissionsResult, which also clears this field.
                mediaPermissionCallback = result;
                String[] perms;
                // From API 33 media reading is split into separate image and video permissions;
                // this list must match the one in hasMediaPermission.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    perms = new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
                } else {
                    perms = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
                }
                requestPermissions(perms, mediaPermissionRequestCode);
                return;
            }

            case "largeFiles": {
                Number minBytesArg = call.argument("minBytes");
                // Defaults to 100 MiB, 104,857,600 bytes, when the caller gives no threshold.
                long minBytes = minBytesArg != null ? minBytesArg.longValue() : 100L * 1024 * 1024;
                if (!hasMediaPermission()) {
                    result.success(EmptyItems.list);
                    return;
                }
                java.util.ArrayList out = new java.util.ArrayList();
                android.net.Uri collection = android.provider.MediaStore.Files.getContentUri("external");
                String[] projection = new String[]{
                        android.provider.MediaStore.Files.FileColumns._ID,
                        android.provider.MediaStore.Files.FileColumns.DISPLAY_NAME,
                        android.provider.MediaStore.Files.FileColumns.SIZE,
                        android.provider.MediaStore.Files.FileColumns.MIME_TYPE,
                        android.provider.MediaStore.Files.FileColumns.DATE_MODIFIED,
                        android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE
                };
                // Bound to the three selection arguments below: minimum size, then the image and
                // video media types.
                String selection = android.provider.MediaStore.Files.FileColumns.SIZE + " >= ? AND (" +
                        android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE + " = ? OR " +
                        android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE + " = ?)";
                String[] selectionArgs = new String[]{
                        String.valueOf(minBytes),
                        String.valueOf(android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                        String.valueOf(android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
                };
                // Largest first, so stopping after 50 rows below returns the 50 largest matches.
                String sort = android.provider.MediaStore.Files.FileColumns.SIZE + " DESC";
                // try-with-resources closes the cursor on every exit path, including the early
                // reply when the query returns null.
                try (android.database.Cursor cursor = getContentResolver().query(
                        collection, projection, selection, selectionArgs, sort)) {
                    if (cursor == null) {
                        result.success(out);
                        return;
                    }
                    int count = 0;
                    /* Column indices follow the projection order. */
                    while (cursor.moveToNext() && count < 50) {
                        long id = cursor.getLong(0);
                        int mediaType = cursor.getInt(5);
                        android.net.Uri contentUri;
                        // The selection admits only images and videos, so anything that is not a
                        // video is an image; the id is appended to the matching collection URI.
                        if (mediaType == android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                            contentUri = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            contentUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        }
                        android.net.Uri itemUri = android.net.Uri.withAppendedPath(contentUri, String.valueOf(id));
                        String uriStr = itemUri.toString();
                        String name = cursor.getString(1);
                        long size = cursor.getLong(2);
                        String mime = cursor.getString(3);
                        long modified = cursor.getLong(4);
                        // Null name and MIME columns are replaced so every map carries string
                        // values.
                        if (name == null) name = "unnamed";
                        if (mime == null) mime = "";
                        out.add(MapBuilder.mapOf(
                                new ValuePair("uri", uriStr),
                                new ValuePair("name", name),
                                new ValuePair("sizeBytes", size),
                                new ValuePair("mime", mime),
                                new ValuePair("modifiedSec", modified)));
                        count++;
                    }
                }
                result.success(out);
                return;
            }

            case "trashFiles": {
                java.util.List uriStrings = call.argument("uris");
                if (uriStrings == null) uriStrings = EmptyItems.list;
                // MediaStore.createTrashRequest needs API 30, so older releases get an error
                // instead of a count.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
                    result.error("unsupported", "Needs Android 11 or newer.", null);
                    return;
                }
                // An empty list, or a trash dialog already showing, answers 0 without opening a
                // new dialog.
                if (uriStrings.isEmpty() || trashCallback != null) {
                    result.success(0);
                    return;
                }
                java.util.ArrayList uris = new java.util.ArrayList(CollectionSizes.sizeOrDefault(uriStrings));
                Iterator iterator = uriStrings.iterator();
                while (iterator.hasNext()) {
                    String uriString = (String) iterator.next();
                    uris.add(android.net.Uri.parse(uriString));
                }
                android.app.PendingIntent request = MediaStoreHelper.createTrashRequest(
                        getContentResolver(), uris);
                android.content.IntentSender sender = request.getIntentSender();
                trashCallback = result;
                // Stored so onActivityResult can report how many items were requested once the
                // user confirms.
                pendingTrashCount = uriStrings.size();
                // Opens the system confirmation dialog; result is answered in onActivityResult
                // rather than here.
                startIntentSenderForResult(sender, trashRequestCode, null, 0, 0, 0);
                return;
            }

            case "scanAllFiles": {
                Number minBytesArg = call.argument("minBytes");
                long minBytes = minBytesArg != null ? minBytesArg.longValue() : 100L * 1024 * 1024;
                java.util.List out = EmptyItems.list;
                // Without all-files access the walk can't read shared storage, so an empty list is
                // returned.
                if (!hasAllFilesAccess()) {
                    result.success(out);
                    return;
                }
                java.util.ArrayList files = new java.util.ArrayList();
                // Walks shared storage from its root, skipping the Android and TendTrash folders
                // at the top.
                collectFiles(minBytes, this, files, android.os.Environment.getExternalStorageDirectory(), 0);
                java.util.Collections.sort(files, new SizeComparator(1));
                Iterable largest = CollectionsKt.take(files, 100);
                java.util.ArrayList entries = new java.util.ArrayList(CollectionSizes.sizeOrDefault(largest));
                java.util.Iterator iterator = largest.iterator();
                while (iterator.hasNext()) {
                    java.io.File file = (java.io.File) iterator.next();
                    String uri = file.getAbsolutePath();
                    String name = file.getName();
                    long size = file.length();
                    // Milliseconds to whole seconds, so 1,700,000,000,123 becomes 1,700,000,000,
                    // matching the modifiedSec unit in largeFiles.
                    long modified = file.lastModified() / 1000L;
                    entries.add(MapBuilder.mapOf(
                            new ValuePair("uri", uri),
                            new ValuePair("name", name),
                            new ValuePair("sizeBytes", size),
                            new ValuePair("modifiedSec", modified)));
                }
                result.success(entries);
                return;
            }

            case "stageToTrash": {
                java.util.List paths = call.argument("paths");
                if (paths == null) paths = EmptyItems.list;
                if (!hasAllFilesAccess()) {
                    result.success(0);
                    return;
                }
                java.io.File trashDir = new java.io.File(android.os.Environment.getExternalStorageDirectory(),
                        "TendTrash");
                // The return value of mkdirs is not checked; when the folder already exists it
                // returns false and staging carries on.
                trashDir.mkdirs();
                int staged = 0;
                Iterator iterator = paths.iterator();
                while (iterator.hasNext()) {
                    String path = (String) iterator.next();
                    java.io.File source = new java.io.File(path);
                    // Paths that are missing or name a directory are passed over and not counted.
                    if (source.isFile()) {
                        String absolutePath = source.getAbsolutePath();
                        String trashPath = trashDir.getAbsolutePath();
                        // Files already inside TendTrash are not staged a second time.
                        boolean insideTrash = absolutePath.startsWith(trashPath);
                        String name = source.getName();
                        boolean isInternalName = name.startsWith(".trashed-") || name.startsWith(".pending-");
                        // A tab or newline in the path would break the one-line, tab-separated
                        // manifest record, so such paths are not staged.
                        boolean unsafePath = StringSearch.indexOf(path, '\t', 2) >= 0 || StringSearch.indexOf(path, '\n', 2) >= 0;
                        if (!insideTrash && !isInternalName && !unsafePath) {
                            // The staged name is the millisecond clock, this call's success
                            // counter and the original name, for example <millis>_2_clip.mp4, so
                            // two files with the same name staged in the same call get different
                            // names.
                            String stagedName = System.currentTimeMillis() + "_" + staged + "_" + source.getName();
                            java.io.File target = new java.io.File(trashDir, stagedName);
                            /* Move by rename only; there is no copy fallback. */
                            if (source.renameTo(target)) {
                                java.io.File manifest = getManifestFile();
                                String originalPath = source.getAbsolutePath();
                                String stagedNameForManifest = target.getName();
                                String line = stagedNameForManifest + "\t" + originalPath + "\n";
                                // Opened in append mode, so each staged file adds one line and
                                // earlier lines are kept.
                                FileOutputStream stream = new FileOutputStream(manifest, true);
                                try {
                                    FileText.write(stream, line, TextEncoding.charset);
                                } catch (Throwable th) {
                                    try { throw th; } finally { Closeables.closeFinally(stream, th); }
                                }
                                stream.close();
                                // A file is counted only after its manifest line has been written.
                                staged++;
                            }
                        }
                    }
                }
                result.success(staged);
                return;
            }

            // Counts manifest lines whose staged file still exists, so files removed from
            // TendTrash some other way are not counted.
            case "stagedCount": {
                int count = 0;
                if (hasAllFilesAccess() && getManifestFile().exists()) {
                    java.util.ArrayList lines = FileText.readLines(getManifestFile());
                    if (!lines.isEmpty()) {
                        Iterator iterator = lines.iterator();
                        while (true) {
                            if (!iterator.hasNext()) break;
                            String line = (String) iterator.next();
                            java.util.List parts = StringSearch.split(new String[]{"\t"}, line);
                            // A line that doesn't split into exactly two fields is ignored.
                            if (parts.size() == 2 && new java.io.File(new java.io.File(
                                    android.os.Environment.getExternalStorageDirectory(), "TendTrash"),
                                    (String) parts.get(0)).exists()) {
                                // Guards against int wraparound: a count that overflows goes
                                // negative and throws instead of being returned.
                                if (++count < 0) {
                                    throw new ArithmeticException("Count overflow has happened.");
                                }
                            }
                        }
                    }
                }
                result.success(count);
                return;
            }

            // Moves staged files back to their recorded paths and then rewrites the manifest to
            // keep only the entries that still need restoring.
            case "restoreStaged": {
                int restored = 0;
                if (hasAllFilesAccess() && getManifestFile().exists()) {
                    java.util.ArrayList remaining = new java.util.ArrayList();
                    java.util.ArrayList lines = FileText.readLines(getManifestFile());
                    Iterator it = lines.iterator();
                    while (it.hasNext()) {
                        String line = (String) it.next();
                        java.util.List parts = StringSearch.split(new String[]{"\t"}, line);
                        if (parts.size() == 2) {
                            java.io.File staged = new java.io.File(new java.io.File(
                                    android.os.Environment.getExternalStorageDirectory(), "TendTrash"),
                                    (String) parts.get(0));
                            java.io.File target = new java.io.File((String) parts.get(1));
                            // An existing file at the original path is never overwritten; that
                            // entry stays staged.
                            if (staged.exists() && !target.exists()) {
                                java.io.File parent = target.getParentFile();
                                // Recreates missing parent folders before renaming; a file with no
                                // parent, a parent that can't be created or a failed rename leaves
                                // it staged.
                                if (parent != null && (parent.exists() || parent.mkdirs()) && staged.renameTo(target)) {
                                    restored += 1;
                                    continue;
                                }
                            }
                            // Lines whose staged file has vanished are dropped; malformed lines
                            // are dropped too, since they never reach this branch.
                            if (staged.exists()) remaining.add(line);
                        }
                    }
                    java.io.File manifestFile = getManifestFile();
                    String joined = CollectionsKt.joinToString(remaining, "\n", "", (remaining.isEmpty() ? "" : "\n"), -1, "...", null);
                    // Opened without append, so the old manifest is replaced by the remaining
                    // lines only.
                    FileOutputStream stream = new FileOutputStream(manifestFile);
                    try {
                        FileText.write(stream, joined, TextEncoding.charset);
                    } catch (Throwable th) {
                        try { throw th; } finally { Closeables.closeFinally(stream, th); }
                    }
                    stream.close();
                }
                result.success(restored);
                return;
            }

            case "adbDiscover": {
                android.net.nsd.NsdManager nsdManager = (android.net.nsd.NsdManager) getSystemService("servicediscovery");
                // Shared by both listeners and the delayed runnable, so it is wrapped for
                // synchronized access.
                java.util.List found = Collections.synchronizedList(new java.util.ArrayList<>());
                java.util.List discoveryListeners = new java.util.ArrayList();
                // One single-permit semaphore is handed to both listeners.
                Semaphore lock = new Semaphore(1);
                // Browses two DNS-SD types at once, each tagged with a kind, pairing or connect,
                // that its listener receives.
                java.util.List serviceTypes = ListBuilder.listOf(new ValuePair("pairing", "_adb-tls-pairing._tcp"),
                        new ValuePair("connect", "_adb-tls-connect._tcp"));

                Iterator iterator = serviceTypes.iterator();
                while (iterator.hasNext()) {
                    ValuePair typeEntry = (ValuePair) iterator.next();
                    String kind = (String) typeEntry.first;
                    String serviceType = (String) typeEntry.second;
                    AdbDiscoveryListener listener =
                            new AdbDiscoveryListener(found, kind, lock, nsdManager, this);
                    discoveryListeners.add(listener);
                    // Each type gets its own listener, which is kept in discoveryListeners.
                    nsdManager.discoverServices(serviceType, android.net.nsd.NsdManager.PROTOCOL_DNS_SD, listener);
                }

                // After 4 seconds on the main thread, the runnable gets the listeners, the
                // manager, result and the found list; no reply is sent before then.
                new android.os.Handler(getMainLooper()).postDelayed(
                        new ResultRunnable(discoveryListeners, nsdManager, result, found), 4000L);
                return;
            }

            case "adbPair": {
                Number portArg = call.argument("port");
                // A missing port becomes 0 and a missing code an empty string before the job is
                // queued.
                int port = portArg != null ? portArg.intValue() : 0;
                String code = call.argument("code");
                if (code == null) code = "";
                // Pairing runs on the executor thread; PairRunnable answers result.
                executor.execute(new PairRunnable(this, port, code, result));
                return;
            }

            case "adbConnect": {
                Number portArg = call.argument("port");
                // Defaults to 5555, the usual ADB TCP port, when no port is given.
                int port = portArg != null ? portArg.intValue() : 5555;
                executor.execute(new AdbRunnable(this, port, result, 1));
                return;
            }

            case "adbState": {
                // True only while a session object is held; the state of its connection is not
                // checked here.
                result.success(adbSession != null);
                return;
            }

            case "adbDisconnect": {
                // Close errors are ignored, and the session is cleared and true reported whatever
                // happened.
                if (adbSession != null) {
                    try {
                        adbSession.connection.close();
                    } catch (Exception ignored) {
                        /* Close failures are ignored. */
                    }
                }
                adbSession = null;
                result.success(Boolean.TRUE);
                return;
            }

            case "shell": {
                String shellCommand = call.argument("command");
                if (shellCommand == null) shellCommand = "";
                // The session is read once here, so the queued job keeps this one even if
                // adbDisconnect later clears the field.
                AdbSession session = adbSession;
                if (session == null) {
                    // Without a session the call fails with error code power_unavailable rather
                    // than being queued.
                    result.error("power_unavailable", "Not connected.", null);
                    return;
                }
                // The command runs on the executor behind any pending pair or connect job;
                // ResultRunnable answers result.
                executor.execute(new ResultRunnable(session, shellCommand, this, result));
                return;
            }

            default:
                // Any method name not listed above is reported as not implemented.
                result.notImplemented();
                return;
        }
    }

    /**
     * Every listed permission must be granted; on API 33 and up that means both image and video
     * access.
     */
    public final boolean hasMediaPermission() {
        String[] perms;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};
        } else {
            perms = new String[]{"android.permission.READ_EXTERNAL_STORAGE"};
        }
        for (String perm : perms) {
            if (checkSelfPermission(perm) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode,
                                        android.content.Intent data) {
        // The superclass is called first so any results it handles still reach it.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == trashRequestCode) {
            if (trashCallback != null) {
                // A confirmed dialog reports the full requested count, any other outcome reports 0.
                trashCallback.success(resultCode == RESULT_OK ? pendingTrashCount : 0);
            }
            // Cleared even when no callback was pending, so the next trashFiles call can open a
            // new dialog.
            trashCallback = null;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                   String[] permissions,
                                                   int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == mediaPermissionRequestCode) {
            if (mediaPermissionCallback != null) {
                // Re-checks the current grant state instead of reading grantResults, so on API 33
                // granting only one of the two media permissions still reports false.
                mediaPermissionCallback.success(hasMediaPermission());
            }
            // Cleared after replying so a later requestMediaPermission can ask again.
            mediaPermissionCallback = null;
        }
    }
}
