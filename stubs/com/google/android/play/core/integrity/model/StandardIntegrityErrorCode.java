// Stand-in for the Play Integrity client's StandardIntegrityErrorCode (see StandardIntegrityManager):
// the codes that the plugin and the stand-in use.
package com.google.android.play.core.integrity.model;

public final class StandardIntegrityErrorCode {

    private StandardIntegrityErrorCode() {}

    public static final int CLOUD_PROJECT_NUMBER_IS_INVALID = -16;
    public static final int INTEGRITY_TOKEN_PROVIDER_INVALID = -19;
}
