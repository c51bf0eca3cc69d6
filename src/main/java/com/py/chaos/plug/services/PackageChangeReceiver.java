/*
 * Wraps a receiver and forwards broadcasts to it after unwrapping stub intents and filtering them.
 * Package-action broadcasts about the host package are dropped. For packages that
 * PluginPackageManager knows, an existing UID extra is replaced with this process's uid.
 * DOWNLOAD_COMPLETE is forwarded only when its download id matches a request listed by
 * DownloadManager. Before delivery, the wrapper's PendingResult is handed to the inner receiver,
 * so the inner receiver can finish or keep an ordered or async result.
 */
package com.py.chaos.plug.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.py.chaos.filter.ActionFilter;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.CDownloadRequest;
import com.py.chaos.plug.manager.DownloadManager;
import com.py.chaos.plug.manager.PluginPackageManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class PackageChangeReceiver extends BroadcastReceiver {
    /**
     * Actions whose data Uri names a package in its scheme-specific part; for example
     * "package:com.example.app" gives "com.example.app".
     */
    final static Set<String> packageActions=new HashSet<>();
    final static Set<String> dataActions=new HashSet<>();
    static {
        packageActions.add( "android.intent.action.PACKAGE_FULLY_REMOVED");
        packageActions.add("android.intent.action.PACKAGE_REMOVED");
        packageActions.add("android.intent.action.PACKAGE_ADDED");
        packageActions.add("android.intent.action.PACKAGE_REPLACED");
        packageActions.add("android.intent.action.PACKAGE_RESTARTED");

        packageActions.add("android.intent.action.PACKAGE_CHANGED");
        packageActions.add("android.intent.action.PACKAGE_DATA_CLEARED");
    }

    private Context hostContext;
    private BroadcastReceiver receiver;
    public PackageChangeReceiver(Context context, BroadcastReceiver receiver) {
        this.hostContext = context;
        this.receiver = receiver;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing is forwarded until the host context, the inner receiver and
        // CRuntime.getCurrent() are all non-null.
        if (hostContext == null || receiver == null ||  CRuntime.getCurrent() == null) {
            return;
        }
        PendingResult myPendingResult;
        // Extras are unmarshalled with the inner receiver's class loader, so parcelable extras
        // whose classes come from that loader can be read.
        intent.setExtrasClassLoader(receiver.getClass().getClassLoader());
        // A null result from unwrapStubIntent means the broadcast is not delivered at all.
        Intent unwrappedIntent = StubIntents.unwrapStubIntent(context.getPackageName(), intent);
        if (unwrappedIntent != null) {
            StubIntents.applyClassLoader(unwrappedIntent, receiver.getClass().getClassLoader());
            String action = unwrappedIntent.getAction();
            // A null action skips the ActionFilter check. A non-null action that ActionFilter
            // filters drops the whole broadcast.
            if (action == null || !ActionFilter.isFiltered(unwrappedIntent.getAction())) {
                if (!TextUtils.isEmpty(action)) {
                    if (packageActions.contains(action)) {
                        if (intent.getData() != null) {

                            // The package name is read from the original intent's data, not the
                            // unwrapped one. A broadcast about the host itself is never forwarded.
                            String appPkg = intent.getData().getSchemeSpecificPart();
                            if (TextUtils.equals(appPkg,hostContext.getPackageName())){
                               return;
                            }
                            // plugin packages report the host uid
                            if (PluginPackageManager.getInstance().hasPackage(appPkg)) {
                                // The uid is only replaced when the extra is already there; it is
                                // never added.
                                if (unwrappedIntent.hasExtra("android.intent.extra.UID")){
                                    unwrappedIntent.putExtra("android.intent.extra.UID", android.os.Process.myUid());
                                }
                            }
                        }
                    }else if(dataActions.contains(action)){
                        if (intent.getData() != null){
                            String appPkg = intent.getData().getSchemeSpecificPart();
                            if (appPkg != null && PluginPackageManager.getInstance().hasPackage(appPkg)){
                                return;
                            }
                        }

                    }else if ("android.intent.action.DOWNLOAD_COMPLETE".equals(action)) {
                        // only the downloads that the clone enqueued
                        ArrayList<CDownloadRequest> requests = new ArrayList<>();
                        // The list is filled with the download requests known to DownloadManager.
                        // A missing EXTRA_DOWNLOAD_ID reads as -1.
                        DownloadManager.getInstance().getDownloadConfig2(0, requests);
                        long downloadId = intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                        boolean own = false;
                        // own becomes true if any listed request has the same id; for example,
                        // with id 42 it matches a request whose downloadId is 42. With no match or
                        // an empty list, the broadcast is dropped.
                        for (CDownloadRequest request : requests) {
                            own |= request.downloadId == downloadId;
                        }
                        if (!own) {
                            return;
                        }
                    }
                }
                // The wrapper's PendingResult is copied into the inner receiver, so calls the
                // inner receiver makes on its result, such as goAsync, act on this broadcast.
                myPendingResult=ref.android.content.BroadcastReceiver.getPendingResult.invoke(this);
                ref.android.content.BroadcastReceiver.setPendingResult.invoke(receiver,myPendingResult);
                receiver.onReceive(hostContext,unwrappedIntent);
                // goAsync clears a receiver's pending result. If the inner receiver did so, this
                // wrapper's result is cleared too, so the framework does not finish the broadcast
                // when this onReceive returns.
                if (ref.android.content.BroadcastReceiver.getPendingResult.invoke(receiver)==null){
                    ref.android.content.BroadcastReceiver.setPendingResult.invoke(this,new Object[]{null});
                }
            }
        }

    }
}
