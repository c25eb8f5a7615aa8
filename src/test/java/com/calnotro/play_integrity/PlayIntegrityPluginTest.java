package com.calnotro.play_integrity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calnotro.PluginStart;
import com.calnotro.PluginStart.Reply;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider cache is static, so each test asks for projects of its own and counts from its start. */
@RunWith(RobolectricTestRunner.class)
public class PlayIntegrityPluginTest {

    /**
     * Each test gets a fresh messenger, but the plugin's provider cache carries over between
     * tests.
     */
    private final BinaryMessenger messenger = new BinaryMessenger();

    @Before
    public void attach() {
        new PlayIntegrityPlugin().onAttachedToEngine(
            new FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger));
    }

    /**
     * Sends requestToken with the given arguments; a null argument is left out of the map rather
     * than sent as null.
     */
    private Reply requestToken(Number project, String hash) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("cloudProjectNumber", project);
        arguments.put("requestHash", hash);
        arguments.values().removeIf(Objects::isNull);
        return PluginStart.send(messenger, "pulse/play_integrity", "requestToken", arguments);
    }

    /**
     * The token is unpadded URL-safe Base64, which the URL decoder accepts as it stands.
     */
    private static String decode(Reply reply) {
        return new String(Base64.getUrlDecoder().decode((String) reply.value), StandardCharsets.UTF_8);
    }

    @Test
    public void requestTokenAnswersATokenForTheProjectAndHashSent() {
        Reply reply = requestToken(1001L, "hash-a");

        assertNull(reply.errorCode);
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ":1001:hash-a", decode(reply));
    }

    @Test
    public void missingArgumentsAreBadArgsAndARefusedProjectIsPrepareFailed() {
        assertEquals("bad_args", requestToken(null, "hash").errorCode);
        assertEquals("bad_args", requestToken(2001L, null).errorCode);
        assertEquals("integrity_prepare_failed", requestToken(0L, "hash").errorCode);
    }

    @Test
    public void theProviderIsReusedForTheSameProjectAndPreparedAgainForAnother() {
        // An Integer is sent here and a Long next. They must reach the same cached provider, or
        // the preparation count would rise at the next call.
        requestToken(3001, "a");
        int preparations = StandardIntegrityManager.preparations;

        assertTrue(decode(requestToken(3001L, "b")).endsWith(":3001:b"));
        assertEquals(preparations, StandardIntegrityManager.preparations);
        assertTrue(decode(requestToken(3002L, "c")).endsWith(":3002:c"));
        assertEquals(preparations + 1, StandardIntegrityManager.preparations);
    }

    @Test
    public void anInvalidProviderIsPreparedAgainAndRetriedOnce() {
        requestToken(4001L, "a");
        int preparations = StandardIntegrityManager.preparations;
        int requests = StandardIntegrityManager.requests;

        // The first request fails with -19. The plugin prepares again and retries, giving one more
        // preparation and two requests in all.
        StandardIntegrityManager.invalidateNextRequests(1);
        assertTrue(decode(requestToken(4001L, "b")).endsWith(":4001:b"));
        assertEquals(preparations + 1, StandardIntegrityManager.preparations);
        assertEquals(requests + 2, StandardIntegrityManager.requests);

        // Both the request and its single retry fail, so the reply is an error after two more
        // requests, four since the count was taken.
        StandardIntegrityManager.invalidateNextRequests(2);
        assertEquals("integrity_failed", requestToken(4001L, "c").errorCode);
        assertEquals(requests + 4, StandardIntegrityManager.requests);
    }

    @Test
    public void otherMethodsAreNotImplemented() {
        assertTrue(PluginStart.send(messenger, "pulse/play_integrity", "prepare", null).notImplemented);
    }
}
