/*
 * Replacement for Fast Android Networking's ANRequest and its request builder, on OkHttp 3.
 * Requests run asynchronously on OkHttp's dispatcher. The listener runs on the executor given to
 * setExecutor, else on the main looper. A non-2xx answer reaches onError of the JSON listeners
 * with the HTTP status as error code; a failed connection gives error code 0.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.OkHttpResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest {

    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Request request;
    private final Executor executor;

    private ANRequest(Request request, Executor executor) {
        this.request = request;
        this.executor = executor;
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        getAsJSON(JSONObject::new, listener::onResponse, listener::onError);
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        getAsJSON(JSONArray::new, listener::onResponse, listener::onError);
    }

    /**
     * The answer read by parser reaches onResponse; a failure, or text parser refuses, reaches onError.
     */
    private <T> void getAsJSON(final JSONParser<T> parser, final Consumer<T> onResponse,
                               final Consumer<ANError> onError) {
        CLIENT.newCall(request).enqueue(new TextCallback() {
            @Override
            void onText(String text) {
                final T response;
                try {
                    response = parser.parse(text);
                } catch (JSONException e) {
                    // A body that is not valid JSON gives a plain wrapped exception with error
                    // code 0 here, and no parse-error detail as Fast Android Networking sets.
                    onFailed(new ANError(e));
                    return;
                }
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        onResponse.accept(response);
                    }
                });
            }

            @Override
            void onFailed(final ANError error) {
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        onError.accept(error);
                    }
                });
            }
        });
    }

    /**
     * The listener gets the answer whatever its HTTP status, with its body already read into
     * memory so that it stays readable on the listener's thread.
     */
    public void getAsOkHttpResponse(final OkHttpResponseListener listener) {
        CLIENT.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                final ANError error = new ANError(e);
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(error);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                final Response buffered;
                try {
                    ResponseBody body = response.body();
                    MediaType contentType = body.contentType();
                    byte[] bytes = body.bytes();
                    buffered = response.newBuilder()
                            .body(ResponseBody.create(contentType, bytes))
                            .build();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                deliver(new Runnable() {
                    @Override
                    public void run() {
                        listener.onResponse(buffered);
                    }
                });
            }
        });
    }

    private void deliver(Runnable runnable) {
        if (executor != null) {
            executor.execute(runnable);
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    private interface JSONParser<T> {

        T parse(String text) throws JSONException;
    }

    /**
     * Reads the whole body as text; a non-2xx answer becomes an ANError holding the status.
     */
    private abstract static class TextCallback implements Callback {

        abstract void onText(String text);

        abstract void onFailed(ANError error);

        @Override
        public void onFailure(Call call, IOException e) {
            onFailed(new ANError(e));
        }

        @Override
        public void onResponse(Call call, Response response) {
            String text;
            try {
                text = response.body().string();
            } catch (IOException e) {
                onFailure(call, e);
                return;
            }
            if (response.isSuccessful()) {
                onText(text);
            } else {
                // Fast Android Networking keeps the answer's body in the error's getErrorBody and
                // marks the error detail as a server error. This stub has neither, so the status
                // and the body text only reach the listener through the message, with the status
                // also set as the error code.
                ANError error = new ANError("HTTP " + response.code() + ": " + text);
                error.setErrorCode(response.code());
                onFailed(error);
            }
        }
    }

    public static class Builder {

        private final String method;
        private final HttpUrl.Builder urlBuilder;
        private final Request.Builder requestBuilder = new Request.Builder();
        private FormBody.Builder formBody;
        private JSONObject jsonBody;
        private boolean noStore = false;
        private boolean networkOnly = false;
        private Executor executor;

        public Builder(String method, String url) {
            this.method = method;
            this.urlBuilder = HttpUrl.get(url).newBuilder();
        }

        public Builder setTag(Object tag) {
            requestBuilder.tag(tag);
            return this;
        }

        /**
         * OkHttp has no request priorities: the value is accepted and not used.
         */
        public Builder setPriority(Priority priority) {
            return this;
        }

        public Builder setExecutor(Executor executor) {
            this.executor = executor;
            return this;
        }

        public Builder addHeaders(String key, String value) {
            requestBuilder.addHeader(key, value);
            return this;
        }

        public Builder addQueryParameter(String key, String value) {
            urlBuilder.addQueryParameter(key, value);
            return this;
        }

        public Builder addQueryParameter(Map<String, String> queryParameterMap) {
            if (queryParameterMap != null) {
                for (Map.Entry<String, String> entry : queryParameterMap.entrySet()) {
                    urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
                }
            }
            return this;
        }

        public Builder addBodyParameter(String key, String value) {
            if (formBody == null) {
                formBody = new FormBody.Builder();
            }
            formBody.add(key, value);
            return this;
        }

        public Builder addJSONObjectBody(JSONObject jsonObject) {
            this.jsonBody = jsonObject;
            return this;
        }

        public Builder doNotCacheResponse() {
            noStore = true;
            return this;
        }

        public Builder getResponseOnlyFromNetwork() {
            networkOnly = true;
            return this;
        }

        public ANRequest build() {
            RequestBody body = null;
            if (jsonBody != null) {
                body = RequestBody.create(JSON_TYPE, jsonBody.toString());
            } else if (formBody != null) {
                body = formBody.build();
            } else if (!"GET".equals(method)) {
                body = RequestBody.create(null, new byte[0]);
            }
            requestBuilder.url(urlBuilder.build()).method(method, body);
            if (noStore || networkOnly) {
                CacheControl.Builder cacheControl = new CacheControl.Builder();
                if (noStore) {
                    cacheControl.noStore();
                }
                if (networkOnly) {
                    cacheControl.noCache();
                }
                requestBuilder.cacheControl(cacheControl.build());
            }
            return new ANRequest(requestBuilder.build(), executor);
        }
    }
}
