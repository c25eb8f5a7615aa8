/*
 * Collects signs of root access, injected hooking code and debugging. It probes fixed file paths,
 * installed packages, this process's /proc entries, properties from the getprop command, two class
 * loaders and two loopback ports. scan runs the checks in a fixed order, and each check records
 * "code:detail" strings through add into the strong or weak insertion-ordered set, with add
 * capping entries per code. readLines and readProps swallow errors and return whatever they
 * gathered, so a blocked source just adds nothing.
 */
package com.calnotro.root_check;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Root / hooking detector for Pulse.
 *
 * <p>Pure Java — no JNI. Surfaces indicators with paths / detail strings, grouped
 * into strong and weak findings.
 *
 * <p>Each code is capped at {@value #MAX_PER_CODE} entries per group so one noisy
 * check can't spam. I/O, package lookups and class probes are guarded so a failing
 * check yields a partial (possibly empty) result.
 */
final class RootScanner {

    /**
     * Used by add: once a set already holds three entries starting with the same "code:" prefix,
     * further entries for that code are dropped.
     */
    private static final int MAX_PER_CODE = 3;

    // Common `su` locations (KernelSU / Magisk / SuperSU / legacy).
    private static final String[] BIN_DIRS = {
        "/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/su/bin/", "/su/xbin/",
        "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/",
        "/system/usr/we-need-root/", "/data/local/", "/data/local/bin/", "/data/local/xbin/",
        "/vendor/bin/", "/vendor/xbin/", "/product/bin/", "/system_ext/bin/", "/odm/bin/",
        "/debug_ramdisk/", "/cache/", "/data/", "/dev/",
    };

    // Root / root-manager binaries (KernelSU family + Magisk family + generic `su`).
    private static final String[] ROOT_BINARIES = {
        "su", "magisk", "resetprop", "ksud",
    };

    /**
     * Each path is only tested with File.exists, so a path that exists but is unreadable still
     * counts.
     */
    private static final String[] ROOT_FILES = {
        "/sbin/.magisk", "/sbin/.core/mirror", "/sbin/.core/img", "/debug_ramdisk/.magisk",
        "/cache/.disable_magisk", "/dev/.magisk.unblock", "/cache/magisk.log", "/data/adb/magisk",
        "/data/adb/ksu", "/data/adb/ap", "/system/app/Superuser.apk", "/system/app/SuperSU.apk",
        "/system/etc/init.d/99SuperSUDaemon", "/system/xbin/daemonsu", "/system/bin/.ext/.su",
    };

    /**
     * A package found here is reported only as weak evidence, under the code root_app.
     */
    private static final String[] ROOT_APPS = {
        "com.topjohnwu.magisk", "io.github.vvb2060.magisk", "io.github.huskydg.magisk",
        "me.weishu.kernelsu", "com.rifsxd.ksunext", "me.bmax.apatch",
        "eu.chainfire.supersu", "com.noshufou.android.su", "com.noshufou.android.su.elite",
        "com.koushikdutta.superuser", "com.thirdparty.superuser", "com.yellowes.su",
        "com.kingroot.kinguser", "com.kingo.root", "com.smedialink.oneclickroot",
        "com.zhiqupk.root.global", "com.alephzain.framaroot",
        "com.devadvance.rootcloak", "com.devadvance.rootcloakplus",
        "com.amphoras.hidemyroot", "com.amphoras.hidemyrootadfree",
        "com.formyhm.hideroot", "com.formyhm.hiderootPremium",
        "com.zachspong.temprootremovejb", "com.ramdroid.appquarantine",
        "com.ramdroid.appquarantinepro",
        // Hooking frameworks (grouped here for installed-app detection).
        "de.robv.android.xposed.installer", "org.lsposed.manager",
        "org.meowcat.edxposed.manager", "com.saurik.substrate", "com.tsng.hidemyapplist",
    };

    /**
     * Compared for equality against the mount-point field, so nested mounts such as /system/etc do
     * not match.
     */
    private static final Set<String> SYSTEM_MOUNTS =
        new HashSet<>(Arrays.asList("/system", "/vendor", "/product", "/system_ext", "/odm"));

    // Hooking native-lib / thread / ports.
    private static final String[] HOOK_LIBS = {
        "frida", "gum-js", "xposed", "lspd", "lsposed", "edxp", "libsubstrate", "libriru",
        "zygisk", "sandhook",
    };
    /**
     * Matched as substrings of each thread's lowercased comm name.
     */
    private static final String[] HOOK_THREADS = {"gum-js-loop", "pool-frida", "frida"};
    private static final int[] FRIDA_PORTS = {27042, 27043};

    private RootScanner() {}

    /**
     * Runs all checks. Returns {@code {"strong": [...], "weak": [...]}} where each
     * entry is a short string like {@code "root_binary:/system/xbin/su"} or
     * {@code "test_keys:"}.
     */
    static Map<String, Object> scan(Context context) {
        // LinkedHashSet keeps findings in check order and drops exact duplicates, for example the
        // same class found through both loaders.
        Set<String> strong = new LinkedHashSet<>();
        Set<String> weak = new LinkedHashSet<>();

        scanBinaries(strong);
        scanFiles(strong);
        scanApps(context, weak);
        scanMounts(strong);
        scanProps(strong, weak);
        scanHooks(strong);

        // Each value is a plain list of "code:detail" strings, for example "system_rw:/system" or
        // "test_keys:" with an empty detail.
        Map<String, Object> out = new HashMap<>();
        out.put("strong", new ArrayList<>(strong));
        out.put("weak", new ArrayList<>(weak));
        return out;
    }

    // ---- Checks ----------------------------------------------------------------

    private static void scanBinaries(Set<String> strong) {
        // Every BIN_DIRS entry ends in "/", and PATH entries get one appended, so "/sbin" from
        // PATH becomes "/sbin/" and the set merges it with the built-in entry.
        Set<String> dirs = new LinkedHashSet<>(Arrays.asList(BIN_DIRS));
        String path = System.getenv("PATH");
        if (path != null) {
            for (String d : path.split(":")) {
                // Skips empty segments produced by "::" or a leading or trailing colon.
                if (!d.isEmpty()) {
                    dirs.add(d.endsWith("/") ? d : d + "/");
                }
            }
        }
        for (String dir : dirs) {
            for (String bin : ROOT_BINARIES) {
                File f = new File(dir + bin);
                if (f.exists()) {
                    add(strong, "root_binary", f.getPath());
                }
            }
        }
    }

    private static void scanFiles(Set<String> strong) {
        for (String p : ROOT_FILES) {
            if (new File(p).exists()) {
                add(strong, "root_file", p);
            }
        }
    }

    private static void scanApps(Context context, Set<String> weak) {
        PackageManager pm = context.getPackageManager();
        for (String pkg : ROOT_APPS) {
            try {
                // API 33 and later use the PackageInfoFlags overload. Flags of 0 request nothing
                // extra, since only whether the lookup succeeds matters.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0L));
                } else {
                    pm.getPackageInfo(pkg, 0);
                }
                add(weak, "root_app", pkg);
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
                // Not installed (or package-query restricted) — fine.
            }
        }
    }

    private static void scanMounts(Set<String> strong) {
        for (String line : readLines("/proc/self/mounts")) {
            // Mount lines are "device mountpoint fstype options ...", so parts[1] is the mount
            // point and parts[3] the comma-separated options.
            String[] parts = line.split(" ");
            if (parts.length < 4) continue;
            String lower = line.toLowerCase(Locale.ROOT);
            if (lower.contains("magisk")
                || lower.contains("/data/adb")
                || lower.contains("core/mirror")
                || parts[0].equals("KSU")
                || parts[0].equals("APatch")) {
                // The marker substrings are tested on the whole lowercased line, but the
                // device-name tests compare parts[0] exactly and case-sensitively.
                add(strong, "root_mount", parts[1]);
            }
            if (SYSTEM_MOUNTS.contains(parts[1])
                && Arrays.asList(parts[3].split(",")).contains("rw")) {
                add(strong, "system_rw", parts[1]);
            }
        }
    }

    private static void scanProps(Set<String> strong, Set<String> weak) {
        // If getprop could not run, this map is empty and every props-based test below is skipped,
        // while the Build.TAGS and Build.TYPE tests still run.
        Map<String, String> props = readProps();
        if ("0".equals(props.get("ro.secure"))) {
            add(strong, "adb_root", "ro.secure=0");
        }
        if ("1".equals(props.get("service.adb.root"))) {
            add(strong, "adb_root", "service.adb.root=1");
        }
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            add(weak, "test_keys", "");
        }
        // Any build type other than `user`, or a debuggable `user` build, counts as a debug build.
        if (!"user".equals(Build.TYPE)) {
            // A "userdebug" build, for example, is recorded as "debug_build:userdebug".
            add(weak, "debug_build", Build.TYPE);
        } else if ("1".equals(props.get("ro.debuggable"))) {
            add(weak, "debug_build", "ro.debuggable=1");
        }
        // Unlocked bootloader: verified boot `orange`, or the OEM unlock-state props.
        if ("orange".equals(props.get("ro.boot.verifiedbootstate"))
            || "0".equals(props.get("ro.boot.flash.locked"))
            || "unlocked".equals(props.get("ro.boot.vbmeta.device_state"))) {
            // Each of the three properties alone is enough to record the single
            // bootloader_unlocked entry.
            add(weak, "bootloader_unlocked", "");
        }
    }

    private static void scanHooks(Set<String> strong) {
        // Injected hooking libraries / threads loaded into this process.
        for (String line : readLines("/proc/self/maps")) {
            // Maps lines are "address perms offset dev inode path". A limit of 6 keeps a path
            // containing spaces whole, and anonymous mappings with only five fields are skipped.
            String[] parts = line.trim().split("\\s+", 6);
            if (parts.length < 6) continue;
            String path = parts[5];
            // Only the lowercased file name after the last slash is matched, so a directory name
            // alone never triggers a hit.
            String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
            for (String needle : HOOK_LIBS) {
                if (name.contains(needle)) {
                    add(strong, "hook_lib", name);
                    // The break records one entry per mapping line even if several needles match.
                    // Repeated mappings of the same library collapse in the set.
                    break;
                }
            }
        }
        File task = new File("/proc/self/task");
        // listFiles returns null when the directory cannot be listed, and then the thread check is
        // skipped.
        File[] threads = task.listFiles();
        if (threads != null) {
            for (File t : threads) {
                // Each /proc/self/task/<tid>/comm holds the thread's name on its first line.
                List<String> comm = readLines(new File(t, "comm").getPath());
                if (comm.isEmpty()) continue;
                String name = comm.get(0).trim().toLowerCase(Locale.ROOT);
                for (String needle : HOOK_THREADS) {
                    if (name.contains(needle)) {
                        add(strong, "hook_thread", name);
                        break;
                    }
                }
            }
        }

        // Xposed bridge class visible to the system loader or this plugin's loader.
        ClassLoader[] loaders = {ClassLoader.getSystemClassLoader(), RootScanner.class.getClassLoader()};
        for (ClassLoader cl : loaders) {
            // The class is looked up by name in each loader, and LinkageError is caught as well so
            // a class that is present but fails to link does not abort the scan.
            if (cl == null) continue;
            try {
                cl.loadClass("de.robv.android.xposed.XposedBridge");
                add(strong, "hook_class", "XposedBridge");
            } catch (ClassNotFoundException | LinkageError ignored) {
                // Not present in this loader.
            }
        }

        // Frida default ports, with a 150 ms connect timeout.
        for (int port : FRIDA_PORTS) {
            try (Socket s = new Socket()) {
                // A completed connect means something is listening on loopback. Each closed port
                // can cost up to 150 ms, and try-with-resources closes the socket either way.
                s.connect(new InetSocketAddress("127.0.0.1", port), 150);
                add(strong, "frida_port", String.valueOf(port));
            } catch (IOException | RuntimeException e) {
                // Refused / blocked / timed out — not listening.
            }
        }

        // TracerPid / debugger.
        for (String line : readLines("/proc/self/status")) {
            if (line.startsWith("TracerPid:")) {
                String pid = line.substring("TracerPid:".length()).trim();
                // A TracerPid other than 0 names the process tracing this one. The break stops at
                // the first TracerPid line.
                if (!pid.isEmpty() && !"0".equals(pid)) {
                    add(strong, "tracer", pid);
                }
                break;
            }
        }
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            add(strong, "debugger", "");
        }
    }

    // ---- Helpers ---------------------------------------------------------------

    private static Map<String, String> readProps() {
        Map<String, String> out = new HashMap<>();
        Process p = null;
        try {
            // Stderr is merged into stdout so it cannot fill up and block the process, and lines
            // without the bracket format are ignored.
            p = new ProcessBuilder("getprop").redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = r.readLine()) != null) {
                    int i = line.indexOf("]: [");
                    if (line.startsWith("[") && i > 0 && line.endsWith("]")) {
                        // For "[ro.secure]: [1]" i is 10, giving the key substring(1, 10) =
                        // "ro.secure" and the value substring(14, 15) = "1". Lines of multi-line
                        // values that lack the closing bracket are skipped.
                        out.put(line.substring(1, i), line.substring(i + 4, line.length() - 1));
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // getprop blocked — treat as no props.
        } finally {
            // Destroys the child process even after a read error.
            if (p != null) p.destroy();
        }
        return out;
    }

    private static List<String> readLines(String path) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(path))) {
            String line;
            // Stops after 50,000 lines, which bounds memory for very large files such as maps.
            while ((line = r.readLine()) != null && lines.size() < 50_000) {
                lines.add(line);
            }
        } catch (IOException | RuntimeException ignored) {
            // Unreadable — partial is fine.
        }
        // An unreadable or missing file gives an empty list, so callers just loop zero times.
        return lines;
    }

    /** Adds {@code code + ":" + detail} if the per-code cap isn't reached. */
    private static void add(Set<String> sink, String code, String detail) {
        String prefix = code + ":";
        int n = 0;
        for (String s : sink) {
            // With zero, one or two existing entries for the prefix, n never reaches 3 and the
            // entry is added. The third match returns early. Matching on "code:" keeps adb_root
            // separate from any code that only shares its leading letters.
            if (s.startsWith(prefix) && ++n >= MAX_PER_CODE) return;
        }
        sink.add(prefix + detail);
    }
}
