// Stand-in for the Play Integrity client's StandardIntegrityException (see StandardIntegrityManager).
package com.google.android.play.core.integrity;

public class StandardIntegrityException extends Exception {

    private final int errorCode;

    public StandardIntegrityException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
