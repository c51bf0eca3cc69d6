/*
 * Stands in for a client's IServiceConnection so that service-connected callbacks can be rewritten
 * before the client sees them. When the bound component belongs to the host package, the delivered
 * binder is read as an IBindServiceProxy to fetch the real component and service binder. Other
 * binders are passed through ServiceManager2.wrapBinder. The rewritten pair is then forwarded by
 * reflection to the wrapped connection's connected method, using the one with the same arguments
 * as the callback received. setOriComponentName stores the component that the three-argument path
 * compares against.
 */
package com.py.chaos.host.activity;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.py.chaos.host.service.IBindServiceProxy;
import com.py.chaos.host.service.ServiceManager2;
import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.manager.PluginPackageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 包装 IServiceConnection，在回调前将宿主代理服务替换成插件真实的组件和服务 binder。
 */
public class IServiceConnectionProxy extends IServiceConnection.Stub {

    public IServiceConnection mConn;
    String TAG = "ServiceConnProxy";
    public ComponentName componentName;

    public IServiceConnectionProxy(IServiceConnection conn) {
        this.mConn = conn;
    }

    /**
     * Ignores its first argument; true only when the hard-coded package is installed in the plugin
     * package manager and the second component belongs to that same package.
     */
    private boolean isChrome(ComponentName component, ComponentName chromeComponent) {
        return PluginPackageManager.getInstance().hasPackage("com.android.chrome")
                && chromeComponent != null && TextUtils.equals("com.android.chrome", chromeComponent.getPackageName());
    }

    /**
     * Matches by substring on the component's string form, so any component whose name contains
     * this class name counts.
     */
    private boolean isSandboxedProcessService(ComponentName component) {
        return component.toString().contains("org.chromium.content.app.SandboxedProcessService");
    }

    // 2-arg form is the pre-O IServiceConnection callback; API 26+ calls the 3-arg one below
    public void connected(ComponentName component, IBinder service) throws RemoteException {
        if (service != null && component != null) {
            if (CRuntime.isHostPackage(component.getPackageName())) {
                // 宿主代理服务返回的是 IBindServiceProxy，从中取出真实的组件和服务接口
                IBindServiceProxy serviceProxy = IBindServiceProxy.Stub.asInterface(service);
                try {
                    // If either call returns null the wrapping is skipped and that null component
                    // or binder is what gets forwarded.
                    component = serviceProxy.getServiceComponent();
                    service = serviceProxy.getServiceInterface();
                    if (component != null && service != null) {
                        service = ServiceManager2.getInstance().wrapBinder(this,
                                component, service);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            } else {
                service = ServiceManager2.getInstance().wrapBinder(this, component, service);
            }
        }
        // Reflection failures are swallowed, so in that case the wrapped connection is never told
        // about the connection.
        try {
            mConn.getClass().getMethod("connected", ComponentName.class, IBinder.class).invoke(mConn, component, service);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        }
    }

    public ComponentName getOriComponentName() {
        return componentName;
    }

    public void setOriComponentName(ComponentName componentName) {
        this.componentName = componentName;
    }

    /**
     * 包装服务 binder 后，通过反射转发给原始连接的三参数 connected 方法。
     */
    public void connected(ComponentName component, IBinder service, boolean dead) {
        if (service != null && component != null) {
            // 这里判断一下是否是chrome中的不相关的服务
            if (isSandboxedProcessService(component)
                    && !isChrome(component, componentName)) {
                // 非chrome的不相关的不包装
            } else {
                if (CRuntime.isHostPackage(component.getPackageName())) {
                    IBindServiceProxy serviceProxy = IBindServiceProxy.Stub.asInterface(service);
                    try {
                        component = serviceProxy.getServiceComponent();
                        service = serviceProxy.getServiceInterface();
                        if (component != null && service != null) {
                            service = ServiceManager2.getInstance().wrapBinder(this,
                                    component, service);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    service = ServiceManager2.getInstance().wrapBinder(this, component, service);
                }
            }
        }
        try {
            // getDeclaredMethod searches only the connection object's own class, so a connected
            // method that is only inherited from a superclass is not found and the call is
            // skipped.
            Method connected = mConn.getClass().getDeclaredMethod("connected", ComponentName.class, IBinder.class, boolean.class);
            if (connected != null) {
                connected.invoke(mConn, component, service, dead);
            }
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        }
    }

}
