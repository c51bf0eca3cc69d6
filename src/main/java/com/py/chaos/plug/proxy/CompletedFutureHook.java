package com.py.chaos.plug.proxy;

import android.content.Context;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.concurrent.CompletableFuture;

import ref.com.android.internal.infra.AndroidFuture;

/**
 * Answers a call that reports through an AndroidFuture without calling the service:
 * returns a completed future, or completes the future passed in, with the value
 * (the one a subclass set with setResult, else the constructor's).
 */
public class CompletedFutureHook extends MethodHook {

    private final Object value;

    public CompletedFutureHook(Object value) {
        this.value = value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
        Object v = getResult() != null ? getResult() : value;
        if (args != null) {
            Type[] types = method.getGenericParameterTypes();
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof CompletableFuture) {
                    // a future typed AndroidFuture<String> carries the value as text, e.g. "true"
                    boolean asText = i < types.length && types[i] instanceof ParameterizedType
                            && ((ParameterizedType) types[i]).getActualTypeArguments()[0] == String.class;
                    ((CompletableFuture<Object>) args[i]).complete(asText && v != null ? String.valueOf(v) : v);
                }
            }
        }
        Class<?> returnType = method.getReturnType();
        if (AndroidFuture.TYPE != null && returnType != Object.class && returnType.isAssignableFrom(AndroidFuture.TYPE)) {
            CompletableFuture<Object> future = (CompletableFuture<Object>) AndroidFuture.ctor.newInstance();
            future.complete(v);
            setResult(future);
        } else {
            setResult(v);
        }
        return true;
    }
}
