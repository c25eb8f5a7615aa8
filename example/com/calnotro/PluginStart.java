package com.calnotro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calnotro.play_integrity.PlayIntegrityPlugin;
import com.calnotro.root_check.RootCheckPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the Flutter engine's part, and no more, under Robolectric. It attaches both
 * plugins, sends {@code scan} on {@code pulse/root_check} and {@code requestToken} on
 * {@code pulse/play_integrity} with the system properties {@code cloudProjectNumber} and
 * {@code requestHash}, prints each reply, and detaches both.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart {

    @Test
    public void start() {
        BinaryMessenger messenger = new BinaryMessenger();
        FlutterPluginBinding binding =
            new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger);
        FlutterPlugin[] plugins = {new RootCheckPlugin(), new PlayIntegrityPlugin()};
        for (FlutterPlugin plugin : plugins) {
            plugin.onAttachedToEngine(binding);
        }
        System.out.println("pulse/root_check scan: " + send(messenger, "pulse/root_check", "scan", null));
        Map<String, Object> arguments = new HashMap<>();
        String project = System.getProperty("cloudProjectNumber");
        if (project != null) {
            arguments.put("cloudProjectNumber", Long.valueOf(project));
        }
        String hash = System.getProperty("requestHash");
        if (hash != null) {
            arguments.put("requestHash", hash);
        }
        System.out.println("pulse/play_integrity requestToken: "
            + send(messenger, "pulse/play_integrity", "requestToken", arguments));
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
    }

    /** Sends a method call on {@code channel} and lets the main looper run until the reply comes. */
    public static Reply send(
            BinaryMessenger messenger, String channel, String method, Map<String, ?> arguments) {
        Reply reply = new Reply();
        messenger.send(channel, new MethodCall(method, arguments), reply);
        long deadline = System.currentTimeMillis() + 30_000;
        while (reply.thread == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return reply;
    }

    /** One channel reply: a value, an error, or not implemented, and the thread that gave it. */
    public static final class Reply implements Result {
        public Object value;
        public String errorCode;
        public String errorMessage;
        public boolean notImplemented;
        public volatile Thread thread;

        @Override
        public void success(Object result) {
            value = result;
            thread = Thread.currentThread();
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            thread = Thread.currentThread();
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            thread = Thread.currentThread();
        }

        @Override
        public String toString() {
            if (thread == null) {
                return "no reply";
            }
            if (notImplemented) {
                return "not implemented";
            }
            return errorCode == null ? String.valueOf(value) : errorCode + ": " + errorMessage;
        }
    }
}
