/*
 * Replacement for PRDownloader's Error: why a download failed, either an HTTP status from the
 * server or a connection or file failure.
 */
package com.downloader;

public class Error {

    private final int responseCode;
    private final String message;

    /**
     * responseCode is the HTTP status of a refused download, 0 for a connection or file failure.
     */
    public Error(int responseCode, String message) {
        this.responseCode = responseCode;
        this.message = message;
    }

    @Override
    public String toString() {
        if (responseCode != 0) {
            return "Error{server error, HTTP " + responseCode + ": " + message + "}";
        }
        return "Error{connection error: " + message + "}";
    }
}
