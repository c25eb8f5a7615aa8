/*
 * Serves the pulse/root_check channel. A "scan" call is queued onto one shared background thread
 * that runs RootScanner.scan with the application context. The report map, or a scan_failed error
 * carrying the exception message, is then posted back to the main looper for the reply. Any other
 * method name gets notImplemented.
 */
package com.calnotro.root_check;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** {@code pulse/root_check} — runs {@link RootScanner} off the channel thread and returns the result on the main thread. */
public class RootCheckPlugin implements FlutterPlugin, MethodCallHandler {

    /**
     * Static and single-threaded, so scan calls from every plugin instance run one after another.
     * The daemon flag keeps this idle thread from holding the process open.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pulse-root-check");
        t.setDaemon(true);
        return t;
    });

    private MethodChannel channel;
    private Context context;
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "pulse/root_check");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (!"scan".equals(call.method)) {
            result.notImplemented();
            return;
        }
        // A scan reads files, spawns getprop and waits on socket connect timeouts, so it runs here
        // rather than on the thread that delivered the call.
        EXECUTOR.execute(() -> {
            Map<String, Object> report;
            try {
                report = RootScanner.scan(context);
            } catch (RuntimeException e) {
                // Both replies go through the main-looper handler because Flutter expects channel
                // results on the platform main thread.
                mainThread.post(() -> result.error("scan_failed", e.getMessage(), null));
                return;
            }
            mainThread.post(() -> result.success(report));
        });
    }
}
