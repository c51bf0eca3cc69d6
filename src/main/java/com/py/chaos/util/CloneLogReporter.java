/*
 * Posts the plugin ID as form field cl to reportUrl, asynchronously through OkHttp.
 */
package com.py.chaos.util;

import com.py.chaos.os.CRuntime;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CloneLogReporter {
    /** where clone reports are posted */
    public static String reportUrl = "https://reports.example/Server?fn=clonelog";

    public static void reportCloneLog(){
        // A new client is built on every call.
        OkHttpClient client = new OkHttpClient.Builder()
                .build();

        Request request = new Request.Builder()
                .url(reportUrl)
                .post(new FormBody.Builder().add("cl", CRuntime.PLUGIN_ID).build())
                .build();
        // enqueue returns at once; a failure is dropped silently, and a response is only closed to
        // release its connection.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
