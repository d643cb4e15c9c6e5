// Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves:
// GET requests on OkHttp, answered on the main thread.
package com.androidnetworking;

import android.content.Context;

import okhttp3.OkHttpClient;

public class AndroidNetworking {
    static OkHttpClient client = new OkHttpClient();

    /**
     * Lets the caller hand in its own client; every later request goes through it.
     */
    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url);
    }
}
