/*
 * Gives access to binders in host-side processes through two connections: a bound daemon service
 * and a fetcher binder obtained from a content provider call. getService asks getFetcher, which
 * reconnects lazily whenever the cached fetcher is null or its binder is dead, under the class
 * lock. When the fetcher binder dies, the death recipient clears the cached fetcher and
 * ServiceCache, then notifies each registered listener. init starts the daemon binding; the
 * fetcher needs no prior call.
 */
package com.py.chaos.os;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.BundleCompat;

import com.py.chaos.filter.ActionNames;
import com.py.chaos.compat.ProviderClientHelper;
import com.py.chaos.host.ipc.ICServiceFetcher;
import com.py.chaos.host.ipc.IDaemon;
import com.py.chaos.host.service.DeamonService;

import java.util.ArrayList;
import java.util.List;

public class FetcherConnector {

  public interface ServiceDeathListener {

    void onBinderDied();
  }
  /**
   * Listeners are called in registration order on every fetcher death; the shown code never
   * removes entries.
   */
  static List<ServiceDeathListener> listeners = new ArrayList<>();
  static IBinder daemonBinder;
  static ICServiceFetcher fetcher;

  public static void addListener(ServiceDeathListener listener) {
    listeners.add(listener);
  }

  public static void init() {
    bindDaemon();
  }

  // 绑定链接
  private static void bindDaemon() {
    // daemonBinder is only assigned inside onServiceConnected, so it stays null until the bind
    // actually completes.
    if (daemonBinder == null) {
      Context context = CRuntime.hostContext;
      context.bindService(new Intent(context, DeamonService.class), new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
          daemonBinder = service;
          int pid = -1;
          try {
            // pid stays -1 when the remote call throws.
            pid = IDaemon.Stub.asInterface(service).getProcessId();
          } catch (RemoteException e) {
            e.printStackTrace();
          }
          String msg = "Chaos服务启动 连接DeamonService pid = " + pid + " " + daemonBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // Clearing the reference lets a later init bind again.
          daemonBinder = null;
          String msg = "Chaos服务启动 断开DeamonService = " + name;
        }
      }, Context.BIND_AUTO_CREATE);



    }
  }

  static IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
    @Override
    public void binderDied() {
      // Uses the same lock as getFetcher so the reset cannot interleave with a reconnect in
      // progress.
      synchronized (FetcherConnector.class) {
        fetcher = null;
      }
      ServiceCache.clearServices();
      Log.e("测试", "ContentProvider service binderDied isDied " + ServiceCache.services.size());
      for (ServiceDeathListener listener : listeners) {
        // Each listener's Throwable is swallowed so one failing listener does not stop the rest
        // from being notified.
        try {
          listener.onBinderDied();
        } catch (Throwable e) {
        }
      }
    }
  };

  private static ICServiceFetcher getFetcher() {
    long startTime = System.currentTimeMillis();
    try {
      synchronized (FetcherConnector.class) {
        // Reconnects both on first use and after the previous fetcher process has died.
        if (fetcher == null || !fetcher.asBinder().isBinderAlive()) {
          try {
            // The provider's "init" method returns a Bundle carrying the fetcher binder under
            // StubIntents.FETCHER_SERVICE.
            Bundle bundle = ProviderClientHelper.callByAuthority(CRuntime.hostContext, ActionNames.FETCHER_AUTHORITY, "init", null, null, true);
            if (bundle != null) {
              IBinder fetcherBinder = BundleCompat.getBinder(bundle, StubIntents.FETCHER_SERVICE);
              try {
                // Registered before caching so a later death clears the fetcher and fires the
                // listeners.
                fetcherBinder.linkToDeath(deathRecipient, 0);
              } catch (RemoteException e) {
                e.printStackTrace();
              }
              fetcher = ICServiceFetcher.Stub.asInterface(fetcherBinder);
            }
          } catch (IllegalAccessException ignore) {
          }
        }
        // May still be null when the provider call returned no bundle or threw
        // IllegalAccessException.
        return fetcher;
      }
    } finally {
      String msg = "getICServiceFetcher 耗时 " + (System.currentTimeMillis() - startTime);
    }
  }

  public static IBinder getService(String service) {
    try {
      // A null fetcher raises an exception here that the catch absorbs, so callers receive null.
      return getFetcher().getService(service);
    } catch (Exception e) {
      String msg = "getService " + service + " err";
    }
    return null;
  }

}
