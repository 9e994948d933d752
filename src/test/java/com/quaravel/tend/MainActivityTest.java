/*
 * Exercises each MainActivity channel method end to end under Robolectric, reusing
 * ChannelRun.setHost and ChannelRun.send. start merges its settings into one shared Properties,
 * reapplies them and builds the activity only once per test, so later start calls change the host
 * under the same activity and keep earlier keys unless they are repeated. Files are created in a
 * temporary folder that also serves as storageRoot. call plays the host until a reply arrives,
 * while leaveOpen dispatches with no host answers so a dialog stays pending.
 */
package com.quaravel.tend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.AdbDeviceStandIn;
import unnamed.MethodInvocation;
import unnamed.MethodResult;

/** Each job through MainActivity as launched, called over its channel, with the host played by ChannelRun. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit creates a fresh folder for each test, and start uses it as the external storage root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    Properties host = new Properties();
    MainActivity activity;

    void start(String... settings) throws Exception {
        // load adds to host without clearing it, so in appSizes the second start changes only
        // usageAccessMode and keeps the apps from the first.
        host.load(new StringReader(String.join("\n", settings) + "\nstorageRoot=" + folder.getRoot()));
        ChannelRun.setHost(host);
        // The activity is built on the first start only, so later starts change host state under
        // the live activity.
        if (activity == null) activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Map<String, Object> arguments(Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments are read as key, value pairs; an odd count fails on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return arguments;
    }

    Object call(String method, Object... keysAndValues) throws Exception {
        return ChannelRun.send(activity, host, method, arguments(keysAndValues));
    }

    /** Sends a call without playing the host, so a dialog it opens stays open. */
    void leaveOpen(String method, Object... keysAndValues) {
        activity.dispatch(activity.channelName, new MethodInvocation(method, arguments(keysAndValues)), new MethodResult() {
            public void success(Object value) { }
            public void error(String code, String message, Object details) { }
            public void notImplemented() { }
        });
    }

    File file(String path, long size) throws Exception {
        File f = new File(folder.getRoot(), path);
        f.getParentFile().mkdirs();
        // setLength makes a file of exactly size bytes without writing any content.
        try (RandomAccessFile out = new RandomAccessFile(f, "rw")) { out.setLength(size); }
        return f;
    }

    static String names(Object files) {
        List<Object> names = new ArrayList<>();
        // Each reply entry must be a map; only its name is kept, in reply order.
        for (Object f : (List) files) names.add(((Map) f).get("name"));
        return names.toString();
    }

    @Test
    public void snapshot() throws Exception {
        start("battery.level=45", "battery.scale=50", "battery.status=2", "battery.temperature=312", "battery.health=2",
                "powerSave=true", "thermalStatus=3", "memoryTotal=8000", "memoryAvail=3000", "statfsBlocks=10,4,3");
        Map data = (Map) call("snapshot");
        // A level of 45 on a scale of 50 reads as 45*100/50 = 90 percent.
        assertEquals(90, data.get("batteryLevel"));
        assertEquals("charging", data.get("batteryState"));
        // A temperature of 312 tenths of a degree reads as 31.2 °C.
        assertEquals(31.2, data.get("batteryTempC"));
        assertEquals("good", data.get("batteryHealth"));
        assertEquals("serious", data.get("thermal"));
        assertEquals(true, data.get("lowPowerMode"));
        assertEquals(8000L, data.get("memoryTotalBytes"));
        // 10 total blocks give 40960 bytes, 4096 bytes per block.
        assertEquals(40960L, data.get("storageTotalBytes"));
        assertEquals(35, data.get("sdk"));
    }

    @Test
    public void batteryAndThermalRules() throws Exception {
        start("battery.status=4", "battery.health=1", "thermalStatus=1");
        Map data = (Map) call("snapshot");
        assertEquals("discharging", data.get("batteryState"));
        assertEquals("unknown", data.get("batteryHealth"));
        // With no level or temperature extras, these keys are left out rather than given a
        // default.
        assertFalse(data.containsKey("batteryLevel"));
        assertFalse(data.containsKey("batteryTempC"));
        assertEquals("fair", data.get("thermal"));
        // This second start sends a new sticky broadcast, so the next snapshot reads the new
        // status, health and thermal values.
        start("battery.status=5", "battery.health=7", "thermalStatus=6");
        data = (Map) call("snapshot");
        assertEquals("full", data.get("batteryState"));
        assertEquals("cold", data.get("batteryHealth"));
        assertEquals("critical", data.get("thermal"));
    }

    @Test
    public void usageAccess() throws Exception {
        // Mode 0 grants access; 3, the default mode, reads as no access.
        start("usageAccessMode=0");
        assertEquals(true, call("usageAccess"));
        start("usageAccessMode=3");
        assertEquals(false, call("usageAccess"));
    }

    @Test
    public void appSizes() throws Exception {
        // Totals are Maps 100+200+30=330 and Chat 900+50+5=955, so Chat comes first.
        start("usageAccessMode=0", "apps=a.maps:Maps:100:200:30,a.chat:Chat:900:50:5");
        assertEquals("[Chat, Maps]", names(call("appSizes")));
        // Without usage access, the reply is an empty list even though the apps are still
        // installed.
        start("usageAccessMode=3");
        assertEquals(List.of(), call("appSizes"));
    }

    @Test
    public void appSizesLeaveOutOwnAppAndDuplicatesAndStopAt30() throws Exception {
        StringBuilder apps = new StringBuilder("apps=com.quaravel.tend:Tend:9999:0:0,a.twice:Twice:5000:0:0,a.twice:Twice:5000:0:0");
        // 31 more apps sized 0 to 30 bytes give 33 entries; after dropping the app's own package
        // and the duplicate, 32 remain, and the cap keeps Twice at 5000, then App30 down to App2.
        for (int i = 0; i < 31; i++) apps.append(",a.app").append(i).append(":App").append(i).append(":").append(i).append(":0:0");
        start("usageAccessMode=0", apps.toString());
        List result = (List) call("appSizes");
        assertEquals(30, result.size());
        assertEquals("Twice", ((Map) result.get(0)).get("name"));
        assertEquals("App30", ((Map) result.get(1)).get("name"));
    }

    @Test
    public void openSettings() throws Exception {
        start();
        // The storage target opens internal storage settings; with no target, the app's details
        // page opens.
        assertEquals(true, call("openSettings", "target", "storage"));
        assertEquals("android.settings.INTERNAL_STORAGE_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(true, call("openSettings"));
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void openSettingsFallsBackToGeneralSettings() throws Exception {
        start();
        // With activity checking on, an intent that nothing resolves cannot start, so the battery
        // target replies false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(false, call("openSettings", "target", "battery"));
        android.content.pm.ResolveInfo settings = new android.content.pm.ResolveInfo();
        settings.activityInfo = new android.content.pm.ActivityInfo();
        settings.activityInfo.packageName = "android.settings";
        settings.activityInfo.name = "Settings";
        // Once a general settings activity resolves, the same call falls back to it and replies
        // true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new android.content.Intent("android.settings.SETTINGS"), settings);
        assertEquals(true, call("openSettings", "target", "battery"));
        assertEquals("android.settings.SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void allFilesAccess() throws Exception {
        start("allFilesAccess=false");
        assertEquals(false, call("allFilesAccess"));
        start("allFilesAccess=true");
        assertEquals(true, call("allFilesAccess"));
        assertEquals(true, call("openAllFilesSettings"));
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void mediaPermission() throws Exception {
        start("permissionDialogGrants=true");
        // Not granted at first; the dialog grants because permissionDialogGrants is true, and the
        // recheck then sees the grant.
        assertEquals(false, call("mediaPermission"));
        assertEquals(true, call("requestMediaPermission"));
        assertEquals(true, call("mediaPermission"));
    }

    @Test
    public void secondPermissionRequestWhileOneIsInFlight() throws Exception {
        start();
        // The first request's dialog stays pending, so a second request is refused with false
        // rather than waiting.
        leaveOpen("requestMediaPermission");
        assertEquals(false, call("requestMediaPermission"));
    }

    @Test
    public void largeFiles() throws Exception {
        // Without media permission the reply is empty, even though large files exist.
        start("mediaPermission=false");
        file("DCIM/a.jpg", 3000);
        file("Movies/b.mp4", 5000);
        file("DCIM/small.png", 100);
        file("Download/doc.pdf", 9000);
        assertEquals(List.of(), call("largeFiles", "minBytes", 1000));
        start("mediaPermission=true");
        List files = (List) call("largeFiles", "minBytes", 1000);
        // Largest first: b.mp4 at 5000 bytes, then a.jpg at 3000; small.png is under minBytes, and
        // doc.pdf is absent even at 9000 bytes.
        assertEquals("[b.mp4, a.jpg]", names(files));
        // Video entries carry URIs in the media store's external video collection.
        assertTrue(((Map) files.get(0)).get("uri").toString().startsWith("content://media/external/video/media/"));
    }

    @Test
    public void trashFiles() throws Exception {
        start("trashDialogConfirms=true");
        // A confirmed dialog replies with the number of URIs, here 2; an empty list replies 0.
        assertEquals(2, call("trashFiles", "uris", List.of("content://media/external/images/media/1", "content://media/external/video/media/2")));
        assertEquals(0, call("trashFiles", "uris", List.of()));
        start("trashDialogConfirms=false");
        // A declined dialog replies 0.
        assertEquals(0, call("trashFiles", "uris", List.of("content://media/external/images/media/1")));
        // While one trash dialog is left pending, a second request replies 0.
        leaveOpen("trashFiles", "uris", List.of("content://media/external/images/media/1"));
        assertEquals(0, call("trashFiles", "uris", List.of("content://media/external/images/media/2")));
    }

    @Test
    public void scanAllFiles() throws Exception {
        start("allFilesAccess=false");
        file("Download/big.bin", 5000);
        // Without all-files access the scan replies empty, even for a 5000-byte file.
        assertEquals(List.of(), call("scanAllFiles", "minBytes", 1000));
        start("allFilesAccess=true");
        file("1/2/3/4/5/6/7/8/depth8.bin", 2000);
        file("1/2/3/4/5/6/7/8/9/depth9.bin", 2000);
        file("Android/data/app.bin", 2000);
        file("TendTrash/staged.bin", 2000);
        file("Music/Android/kept.bin", 1000);
        file("Download/.trashed-1.bin", 2000);
        file("Download/.pending-1.bin", 2000);
        file("Download/small.bin", 999);
        // depth8.bin, eight folders down, is found but depth9.bin at nine is not; app.bin under
        // Android/data and staged.bin under the top-level trash folder are skipped while a deeper
        // Android folder is scanned; .trashed- and .pending- names are skipped; kept.bin at
        // exactly 1000 is included but small.bin at 999 is not; results are ordered 5000, 2000,
        // 1000.
        assertEquals("[big.bin, depth8.bin, kept.bin]", names(call("scanAllFiles", "minBytes", 1000)));
    }

    @Test
    public void stageCountAndRestore() throws Exception {
        start("allFilesAccess=true");
        File a = file("DCIM/a.jpg", 10);
        File b = file("DCIM/b.jpg", 10);
        File tabbed = file("DCIM/tab\there.jpg", 10);
        // a and b are moved; the file whose name holds a tab stays in place, since manifest lines
        // are tab-separated; the missing path is skipped, so the reply is 2.
        assertEquals(2, call("stageToTrash", "paths", List.of(a.getPath(), b.getPath(), tabbed.getPath(), "/missing")));
        assertTrue(tabbed.exists());
        List<String> lines = Files.readAllLines(MainActivity.getManifestFile().toPath());
        // Each manifest line is digits, underscore, the path's index, underscore and the name,
        // then a tab and the original path; b is the second path, so its index is 1.
        assertTrue(lines.get(1), lines.get(1).matches("\\d+_1_b\\.jpg\t" + b.getPath()));
        assertEquals(2, call("stagedCount"));
        // Recreating a.jpg at its original path blocks its restore, so only b comes back and a
        // stays staged, counted as 1.
        file("DCIM/a.jpg", 10);
        assertEquals(1, call("restoreStaged"));
        assertTrue(b.exists());
        assertEquals(1, call("stagedCount"));
        // Deleting a's staged copy, named by the first field of its manifest line, makes its
        // restore fail; the reply is 0 and the manifest is left empty.
        new File(MainActivity.getManifestFile().getParentFile(), lines.get(0).split("\t")[0]).delete();
        assertEquals(0, call("restoreStaged"));
        assertEquals("", Files.readString(MainActivity.getManifestFile().toPath()));
    }

    @Test
    public void adbDiscover() throws Exception {
        // One pairing and one connect service are announced; both are resolved and returned.
        start("nsd=pairing:phone-pair:37011,connect:phone-adb:37012");
        List found = (List) call("adbDiscover");
        assertEquals(2, found.size());
        // Entries compare as whole maps, with port as Integer 37012 and host as the loopback
        // address.
        assertTrue(found.contains(Map.of("kind", "connect", "name", "phone-adb", "host", "127.0.0.1", "port", 37012)));
    }

    @Test
    public void adbPairConnectShellDisconnect() throws Exception {
        start();
        AdbDeviceStandIn device = new AdbDeviceStandIn("localhost", 0, 0, "482913");
        // Before any connection, shell replies with a power_unavailable error.
        assertEquals("error power_unavailable: Not connected.", call("shell", "command", "echo hi"));
        // The wrong code makes pairing reply false, and connecting afterwards fails with
        // adb_error.
        assertEquals(false, call("adbPair", "port", device.pairPort(), "code", "000000"));
        assertTrue(call("adbConnect", "port", device.adbPort()).toString().startsWith("error adb_error"));
        // The code given to the device pairs, after which connect succeeds and adbState reports
        // true.
        assertEquals(true, call("adbPair", "port", device.pairPort(), "code", "482913"));
        assertEquals(true, call("adbConnect", "port", device.adbPort()));
        assertEquals(true, call("adbState"));
        // The shell reply is the command's whole output, trailing newline included.
        assertEquals("hi\n", call("shell", "command", "echo hi"));
        // After disconnect, adbState is false and shell fails again as it did before connecting.
        assertEquals(true, call("adbDisconnect"));
        assertEquals(false, call("adbState"));
        assertEquals("error power_unavailable: Not connected.", call("shell", "command", "echo hi"));
    }

    @Test
    public void unknownMethod() throws Exception {
        start();
        // An unknown method name is answered with notImplemented.
        assertEquals("not implemented", call("reboot"));
    }
}
