package com.calnotro.play_integrity;

import android.content.Context;

import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager.PrepareIntegrityTokenRequest;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenProvider;
import com.google.android.play.core.integrity.StandardIntegrityManager.StandardIntegrityTokenRequest;
import com.google.android.play.core.integrity.model.StandardIntegrityErrorCode;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

/**
 * Pulse Play Integrity — exposes Play Integrity "standard" tokens to Flutter.
 *
 * <p>The flow is two-step:
 * <ol>
 *   <li>{@code prepareIntegrityToken} — prepares a token provider for a given
 *       cloud project; the provider is cached keyed by {@code cloudProjectNumber}.</li>
 *   <li>{@code request} — requests a token from that provider with the per-request
 *       {@code requestHash}.</li>
 * </ol>
 *
 * <p>Error reporting:
 * <ul>
 *   <li>On a request failure whose error code is -19 (the cached provider is no longer
 *       valid), the cache is cleared and the request retried <b>once</b>.</li>
 *   <li>A {@code prepare} failure surfaces as {@code integrity_prepare_failed}.</li>
 * </ul>
 */
public class PlayIntegrityPlugin implements FlutterPlugin, MethodCallHandler {

    private MethodChannel channel;
    private Context context;

    // The prepared provider is cached per cloud project. All access is guarded by
    // LOCK so a request never observes a torn provider/project pair.
    private static final Object LOCK = new Object();
    /**
     * Static, so every plugin instance shares one cached provider. Only the most recently prepared
     * project is kept, so alternating between two projects prepares again on each switch.
     */
    private static StandardIntegrityTokenProvider provider;
    private static long preparedProject;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "pulse/play_integrity");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        if (!"requestToken".equals(call.method)) {
            result.notImplemented();
            return;
        }
        // Read as Number because the channel codec may deliver the project number as an Integer or
        // a Long depending on its size; longValue() covers both.
        Number projectNumber = call.argument("cloudProjectNumber");
        String requestHash = call.argument("requestHash");
        if (projectNumber == null || requestHash == null) {
            result.error("bad_args", "cloudProjectNumber and requestHash are required", null);
            return;
        }
        requestToken(projectNumber.longValue(), requestHash, result, true);
    }

    /**
     * Issues the standard-integrity request and resolves the channel result.
     * One transparent retry is allowed on error code -19 (invalid token provider).
     */
    private void requestToken(long project, String requestHash, Result result, boolean allowRetry) {
        withProvider(project, result, prepared ->
            prepared
                .request(
                    StandardIntegrityTokenRequest.builder().setRequestHash(requestHash).build())
                .addOnSuccessListener(r -> result.success(r.token()))
                .addOnFailureListener(e -> {
                    if (allowRetry && e instanceof StandardIntegrityException) {
                        int code = ((StandardIntegrityException) e).getErrorCode();
                        // -19: the token provider is invalid and must be prepared again.
                        if (code == StandardIntegrityErrorCode.INTEGRITY_TOKEN_PROVIDER_INVALID) {
                            // Clearing provider under LOCK forces the next withProvider to miss
                            // the cache and prepare again. preparedProject is left alone because a
                            // null provider is enough to cause the miss.
                            synchronized (LOCK) {
                                provider = null;
                            }
                            // The retry passes allowRetry=false, so a second -19 is reported as
                            // integrity_failed. At most two requests are made per call.
                            requestToken(project, requestHash, result, false);
                            return;
                        }
                    }
                    // Each path answers result exactly once: success, this error, or handing it to
                    // the retry.
                    result.error("integrity_failed", e.getMessage(), null);
                })
        );
    }

    /**
     * Runs {@code callback} with a prepared provider for {@code project}, reusing a
     * cached one or preparing a new one on a cache miss. Replies with an error and does
     * not invoke the callback if preparation fails. All provider access is serialized
     * by {@link #LOCK}.
     */
    private void withProvider(long project, Result result, ProviderCallback callback) {
        StandardIntegrityTokenProvider cached;
        synchronized (LOCK) {
            // The snapshot is taken under LOCK, but the callback runs outside it. A provider for a
            // different project counts as a miss and is replaced below.
            cached = (provider != null && preparedProject == project) ? provider : null;
        }
        if (cached != null) {
            callback.run(cached);
            return;
        }
        // Two calls that both miss can prepare at the same time. The last success wins the cache,
        // and each callback still gets its own provider.
        IntegrityManagerFactory.createStandard(context)
            .prepareIntegrityToken(
                PrepareIntegrityTokenRequest.builder()
                    .setCloudProjectNumber(project)
                    .build())
            .addOnSuccessListener(created -> {
                synchronized (LOCK) {
                    provider = created;
                    preparedProject = project;
                }
                // Passes created rather than reading the field, so a concurrent clear or replace
                // does not affect this request.
                callback.run(created);
            })
            .addOnFailureListener(
                e -> result.error("integrity_prepare_failed", e.getMessage(), null));
    }

    private interface ProviderCallback {
        void run(StandardIntegrityTokenProvider prepared);
    }
}
