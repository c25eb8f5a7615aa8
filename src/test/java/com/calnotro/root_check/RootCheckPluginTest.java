/*
 * These tests check the root-check plugin two ways. Through the channel they check dispatch and
 * which thread replies. Through direct calls to RootScanner.scan they check the findings in its
 * report. The report maps "strong" and "weak" to lists of "kind:detail" strings. Some tests stage
 * conditions that the scan picks up: binary files on the first PATH directory, property lines in
 * the file named by GETPROP_FILE, an app installed in Robolectric's package manager, or a loopback
 * listener. Each test removes what it staged.
 */
package com.calnotro.root_check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import com.calnotro.PluginStart;
import com.calnotro.PluginStart.Reply;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class RootCheckPluginTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Attaches a fresh plugin to its own messenger. A null context here makes a scan fail, which
     * the test at 272 uses.
     */
    private static BinaryMessenger attach(Context context) {
        BinaryMessenger messenger = new BinaryMessenger();
        new RootCheckPlugin().onAttachedToEngine(new FlutterPluginBinding(context, messenger));
        return messenger;
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(Object report, String key) {
        // Reads one finding list out of the report; the report arrives as an Object because it
        // comes back as a channel reply value.
        return (List<String>) ((Map<String, Object>) report).get(key);
    }

    @Test
    public void scanAnswersStrongAndWeakFindingsOnTheMainThread() {
        Reply reply = PluginStart.send(attach(context), "pulse/root_check", "scan", null);

        assertNull(reply.errorCode);
        // Shows that the reply is posted to the main looper, which PluginStart.send idles until a
        // reply arrives.
        assertEquals(Looper.getMainLooper().getThread(), reply.thread);
        assertTrue(list(reply.value, "weak").contains("debug_build:" + Build.TYPE));
        assertNotNull(list(reply.value, "strong"));
    }

    @Test
    public void otherMethodsAreNotImplementedAndAFailingScanIsScanFailed() {
        BinaryMessenger messenger = attach(null);

        assertTrue(PluginStart.send(messenger, "pulse/root_check", "check", null).notImplemented);
        Reply failed = PluginStart.send(messenger, "pulse/root_check", "scan", null);
        assertEquals("scan_failed", failed.errorCode);
        // Even a failed scan replies on the main thread.
        assertEquals(Looper.getMainLooper().getThread(), failed.thread);
    }

    @Test
    public void rootBinariesOnThePathAreStrongWithTheirPathAtMostThree() throws IOException {
        // surefire puts target/root-bin first on the PATH (pom.xml).
        File dir = new File(System.getenv("PATH").split(":")[0]);
        String[] names = {"su", "magisk", "resetprop", "ksud"};
        // Makes the directory in case it does not exist yet; deleting the files in finally keeps
        // them out of later scans.
        dir.mkdirs();
        try {
            for (String name : names) {
                new File(dir, name).createNewFile();
            }
            List<String> strong = list(RootScanner.scan(context), "strong");

            assertTrue(strong.contains("root_binary:" + new File(dir, "su")));
            assertTrue(strong.contains("root_binary:" + new File(dir, "magisk")));
            // All four names exist, yet only three root_binary findings may be reported.
            assertEquals(3, strong.stream().filter(s -> s.startsWith("root_binary:")).count());
        } finally {
            for (String name : names) {
                new File(dir, name).delete();
            }
        }
    }

    @Test
    public void anInstalledRootAppIsWeak() {
        PackageInfo app = new PackageInfo();
        app.packageName = "com.topjohnwu.magisk";
        // Robolectric's package manager now lists the app. The test requires the finding to be
        // weak only.
        shadowOf(context.getPackageManager()).installPackage(app);

        Map<String, Object> report = RootScanner.scan(context);
        assertTrue(list(report, "weak").contains("root_app:com.topjohnwu.magisk"));
        assertFalse(list(report, "strong").contains("root_app:com.topjohnwu.magisk"));
    }

    @Test
    public void propertiesFromGetpropGiveAdbRootDebugBuildAndUnlockedBootloader() throws IOException {
        File props = new File(System.getenv("GETPROP_FILE"));
        // The scan reads properties from this file in key=value lines; the assertions below depend
        // on it.
        Files.write(props.toPath(), List.of(
            "ro.secure=0", "ro.debuggable=1", "ro.boot.vbmeta.device_state=unlocked",
            // Not in "[key]: [value]" form, so ignored.
            "[service.adb.root]: 1"));
        // With Build.TYPE set to "user", the debug_build finding checked below must come from
        // ro.debuggable=1.
        ShadowBuild.setType("user");
        try {
            Map<String, Object> report = RootScanner.scan(context);

            assertTrue(list(report, "strong").contains("adb_root:ro.secure=0"));
            assertFalse(list(report, "strong").contains("adb_root:service.adb.root=1"));
            assertTrue(list(report, "weak").contains("debug_build:ro.debuggable=1"));
            // The bootloader finding carries an empty detail after its colon.
            assertTrue(list(report, "weak").contains("bootloader_unlocked:"));
        } finally {
            props.delete();
        }
    }

    @Test
    public void aListenerOnAFridaPortIsStrong() throws IOException {
        // Listens on loopback only, and try-with-resources closes the socket once the scan is
        // checked. If the port is already in use, the constructor throws.
        try (ServerSocket frida = new ServerSocket(27042, 1, InetAddress.getLoopbackAddress())) {
            assertTrue(list(RootScanner.scan(context), "strong").contains("frida_port:27042"));
        }
    }
}
