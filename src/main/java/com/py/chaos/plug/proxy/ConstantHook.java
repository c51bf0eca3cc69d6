package com.py.chaos.plug.proxy;

import android.content.Context;

import java.lang.reflect.Method;

/** Answers the call with a fixed value without calling the service. */
public class ConstantHook extends MethodHook {

    private final Object constant;

    public ConstantHook(Object constant) {
        this.constant = constant;
    }

    @Override
    public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
        setResult(constant);
        return true;
    }
}
