package com.py.chaos.util;

import com.py.chaos.os.CRuntime;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class CloneLogReporter {
    public static void reportCloneLog(){
        c.b.a.a.a.e(new OkHttpClient.Builder()
                .build());

        c.b.a.a.b.a builder = c.b.a.a.a.f();
        builder.a("https://reports.example/Server?fn=clonelog");
        c.b.a.a.b.b_2 request = (c.b.a.a.b.b_2) builder;
        request.b("cl", CRuntime.PLUGIN_ID);
        request.c().b(new c.b.a.a.c.a() {
            @Override
            public Object f(Response arg2, int id) {
                return null;
            }

            @Override
            public void d(Call call, Exception arg2, int id) {

            }

            @Override
            public void e(Object arg1, int id) {
            }
        });
    }
}
