/*
 * Replacement for Fast Android Networking's ANError, on OkHttp 3. The error code is the HTTP
 * status of a non-2xx answer, and 0 when no answer came (failed connection) or the answer could
 * not be parsed.
 */
package com.androidnetworking.error;

public class ANError extends Exception {

    private int errorCode = 0;

    public ANError() {
    }

    public ANError(String message) {
        super(message);
    }

    public ANError(Throwable throwable) {
        super(throwable);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
