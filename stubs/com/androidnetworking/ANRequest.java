// Stand-in for Fast Android Networking's request (com.androidnetworking): the GET runs on OkHttp's
// threads, and the answer, or an ANError, reaches the listener on the main thread.
package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.util.function.Consumer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ANRequest {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String url;

    ANRequest(String url) {
        this.url = url;
    }

    public void getAsJSONObject(JSONObjectRequestListener listener) {
        fetch(JSONObject::new, listener::onResponse, listener::onError);
    }

    public void getAsString(StringRequestListener listener) {
        fetch(body -> body, listener::onResponse, listener::onError);
    }

    private interface Parser<T> {
        T parse(String body) throws JSONException;
    }

    /**
     * A non-2xx answer or a body the parser can't read gives an ANError holding that body.
     */
    private <T> void fetch(Parser<T> parser, Consumer<T> onResponse, Consumer<ANError> onError) {
        Request request = new Request.Builder().url(url).build();
        AndroidNetworking.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(() -> onError.accept(new ANError(e.toString())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                T result = null;
                try {
                    result = response.isSuccessful() ? parser.parse(body) : null;
                } catch (JSONException ignored) {
                }
                T answer = result;
                main.post(answer != null ? () -> onResponse.accept(answer) : () -> onError.accept(new ANError(body)));
            }
        });
    }

    public static class GetRequestBuilder {
        private final String url;

        GetRequestBuilder(String url) {
            this.url = url;
        }

        /**
         * The priority is ignored in this stub, whereas Fast Android Networking uses it to order
         * queued requests.
         */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url);
        }
    }
}
