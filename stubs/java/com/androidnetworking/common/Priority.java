/*
 * Replacement for Fast Android Networking's request priority. OkHttp has no priorities, so the
 * value is only kept on the request.
 */
package com.androidnetworking.common;

public enum Priority {
    LOW,
    MEDIUM,
    HIGH
}
