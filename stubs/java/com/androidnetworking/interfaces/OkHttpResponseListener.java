/*
 * Replacement for Fast Android Networking's listener of a raw OkHttp answer. onResponse gets the
 * answer whatever its HTTP status; onError is called only when no answer came.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

import okhttp3.Response;

public interface OkHttpResponseListener {

    void onResponse(Response response);

    void onError(ANError anError);
}
