// Stand-in for the iFlytek MSC speech SDK (vendor jar, not served): only the members this app
// calls, the error type of the cloud recogniser with its code and description.
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;
    private final String errorDescription;

    public SpeechError(int errorCode, String errorDescription) {
        super(errorDescription);
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
