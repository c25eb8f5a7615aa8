// Stand-in for the Play Integrity client's StandardIntegrityManager, whose real work is done by the
// Play Store app and Google's servers, which no machine here has. It prepares a provider for any
// positive cloud project number, and a provider's token is computed from the app's package name,
// the project number and the request hash. Only the members that the plugin calls, a record of the
// calls made, and one call for tests alone.
package com.google.android.play.core.integrity;

import static com.google.android.play.core.integrity.model.StandardIntegrityErrorCode.CLOUD_PROJECT_NUMBER_IS_INVALID;
import static com.google.android.play.core.integrity.model.StandardIntegrityErrorCode.INTEGRITY_TOKEN_PROVIDER_INVALID;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class StandardIntegrityManager {

    /** How many preparations and token requests have been made in this process. */
    public static int preparations;
    public static int requests;
    private static int invalidRequests;

    private final String packageName;

    StandardIntegrityManager(String packageName) {
        this.packageName = packageName;
    }

    /** For tests alone: the next {@code count} requests find their provider invalid (-19). */
    public static void invalidateNextRequests(int count) {
        invalidRequests = count;
    }

    public Task<StandardIntegrityTokenProvider> prepareIntegrityToken(
            PrepareIntegrityTokenRequest request) {
        preparations++;
        long project = request.cloudProjectNumber;
        if (project <= 0) {
            return Tasks.forException(new StandardIntegrityException(
                CLOUD_PROJECT_NUMBER_IS_INVALID, "invalid cloud project number " + project));
        }
        return Tasks.forResult(tokenRequest -> request(project, tokenRequest.requestHash));
    }

    private Task<StandardIntegrityToken> request(long project, String requestHash) {
        requests++;
        if (invalidRequests > 0) {
            invalidRequests--;
            return Tasks.forException(new StandardIntegrityException(
                INTEGRITY_TOKEN_PROVIDER_INVALID, "the integrity token provider is invalid"));
        }
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(
            (packageName + ":" + project + ":" + requestHash).getBytes(StandardCharsets.UTF_8));
        return Tasks.forResult(() -> token);
    }

    /** A request that builds itself: {@code builder()} makes it and {@code build()} returns it. */
    public static final class PrepareIntegrityTokenRequest {
        private long cloudProjectNumber;

        public static PrepareIntegrityTokenRequest builder() {
            return new PrepareIntegrityTokenRequest();
        }

        public PrepareIntegrityTokenRequest setCloudProjectNumber(long cloudProjectNumber) {
            this.cloudProjectNumber = cloudProjectNumber;
            return this;
        }

        public PrepareIntegrityTokenRequest build() {
            return this;
        }
    }

    /** A request that builds itself, as {@link PrepareIntegrityTokenRequest} does. */
    public static final class StandardIntegrityTokenRequest {
        private String requestHash;

        public static StandardIntegrityTokenRequest builder() {
            return new StandardIntegrityTokenRequest();
        }

        public StandardIntegrityTokenRequest setRequestHash(String requestHash) {
            this.requestHash = requestHash;
            return this;
        }

        public StandardIntegrityTokenRequest build() {
            return this;
        }
    }

    public interface StandardIntegrityTokenProvider {
        Task<StandardIntegrityToken> request(StandardIntegrityTokenRequest request);
    }

    public interface StandardIntegrityToken {
        String token();
    }
}
