/*
 * Sends calls made to the content service (observers, sync settings, sync status and change
 * notifications) to the shared SyncManager. install builds the handler and stores its proxy in
 * ContentResolver's static sContentService. installHooks maps each binder method name, including
 * its AsUser form, to a hook class. Most sync hooks first check whether AccountManager2 manages
 * the account's type. If it does, SyncManager does the work, the result is set and true is
 * returned; if not, the base beforeInvoke decides. Status listeners, master sync, current syncs,
 * adapter packages and notifyChange always go to SyncManager. Observer registration and
 * unregistration are copied to SyncManager and still reach the base hook.
 */
package com.py.chaos.plug.services;

import android.accounts.Account;
import android.content.Context;
import android.content.ISyncStatusObserver;
import android.content.SyncRequest;
import android.database.IContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.plug.manager.AccountManager2;
import com.py.chaos.plug.manager.SyncManager;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

import ref.android.content.ContentResolver;
import ref.android.content.IContentService;

public class ContentHook extends ServiceProxyHandler {
    /**
     * The observer is recorded in SyncManager and then handed on to the base hook. On Android 8
     * and later, the fifth argument is first overwritten with LOLLIPOP_MR1, which is 22.
     */
    private static class RegisterObserverHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            if (SdkChecks.isAndroid8OrLater()) {
                args[4]=Build.VERSION_CODES.LOLLIPOP_MR1;
            }
            Uri url=(Uri) args[0];
            boolean notifyForDescendents = (boolean)args[1];
            IContentObserver contentObserver = (IContentObserver)args[2];
            getManager().registerContentObserver2(url,notifyForDescendents,contentObserver);
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * The observer is removed from SyncManager as well, and the call still goes through the base
     * hook.
     */
    private static class UnregisterObserverHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            IContentObserver contentObserver = (IContentObserver)args[0];
            getManager().unregisterContentObserver2(contentObserver);
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * A managed account is handled by requestSync2 with a null result. For a null account or an
     * unmanaged one on Android 10 and later, the fourth argument is replaced with getHostPkg()
     * before the base hook runs.
     */
    private static class RequestSyncHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            Account account=(Account)args[0];
            String authority=(String) args[1];
            Bundle extras=(Bundle)args[2];
            if(account!=null&&AccountManager2.getInstance().isManagedAccount2(account.type)){
                getManager().requestSync2(account,authority,extras);
                setResult(null);
                return  true;
            }else{
                if (SdkChecks.isAndroid10OrLater()) {
                    args[3]=getHostPkg();
                }
                return super.beforeInvoke(who, method, args, hostCtx);
            }
        }
    }
    /**
     * The SyncRequest carries no public account getter here, so the account is read from its
     * mAccountToSync field by reflection. A null account falls through to the base hook.
     */
    private static class SyncHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            SyncRequest syncRequest=(SyncRequest)args[0];
            Account account= ref.android.content.SyncRequest.mAccountToSync.get(syncRequest);
            if(account!=null&&AccountManager2.getInstance().isManagedAccount2(account.type)){
                getManager().sync2(syncRequest);
                setResult(null);
                return  true;
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * Only account and authority are read. A null account skips the managed check and falls
     * through.
     */
    private static class CancelSyncHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            Account account=(Account) args[0];
            String authority = (String)args[1];
            if(account!=null&&AccountManager2.getInstance().isManagedAccount2(account.type)){
                getManager().cancelSync2(account,authority);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * Uses the same reflective account lookup as SyncHook, and passes the whole SyncRequest to
     * cancelRequest2.
     */
    private static class CancelRequestHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            SyncRequest syncRequest=(SyncRequest)args[0];
            Account account=ref.android.content.SyncRequest.mAccountToSync.get(syncRequest);
            if(account!=null&&AccountManager2.getInstance().isManagedAccount2(account.type)){
                getManager().cancelRequest2(syncRequest);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * Also registered for getSyncAutomaticallyAsUser. Only the first two arguments are read, so
     * any further arguments play no part in the managed answer.
     */
    private static class GetSyncAutomaticallyHook extends  MethodHook{

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            Account account=(Account) args[0];
            String providerName=(String)args[1];
            if(AccountManager2.getInstance().isManagedAccount2(account.type)){
                setResult(ContentHook.getManager().getSyncAutomatically2(account,providerName));
                return true;
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * The boolean third argument is unboxed and stored through setSyncAutomatically2 for managed
     * accounts, with a null result.
     */
    private static class SetSyncAutomaticallyHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            Account account=(Account)args[0];
            String providerName=(String)args[1];
            boolean sync=(boolean)args[2];
            if(AccountManager2.getInstance().isManagedAccount2(account.type)){
                ContentHook.getManager().setSyncAutomatically2(account,providerName,sync);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * For a managed account, the result is whatever getPeriodicSyncs2 returns for the account and
     * provider pair.
     */
    private static class GetPeriodicSyncsHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            Account account=(Account)args[0];
            String provider=(String) args[1];
            if(AccountManager2.getInstance().isManagedAccount2(account.type)){
                setResult(getManager().getPeriodicSyncs2(account,provider));
                return true;
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * The fourth argument is unboxed as a long poll frequency and passed on unchanged along with
     * the extras Bundle.
     */
    private static class AddPeriodicSyncHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            Account account=(Account) args[0];
            String provider=(String)args[1];
            Bundle extras=(Bundle)args[2];
            long pollFrequency=(long)args[3];
            if(AccountManager2.getInstance().isManagedAccount2(account.type)){
                getManager().addPeriodicSync2(account,provider,extras,pollFrequency);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * The extras Bundle is passed with the account and provider to removePeriodicSync2.
     */
    private static class RemovePeriodicSyncHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            Account account=(Account) args[0];
            String pkg= (String) args[1];
            Bundle extras=(Bundle)args[2];
            if(AccountManager2.getInstance().isManagedAccount2(account.type)){
                getManager().removePeriodicSync2(account,pkg,extras);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * Serves both getIsSyncable and getIsSyncableAsUser, reading only account and provider.
     */
    private static class GetIsSyncableHook  extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            Account account=(Account)args[0];
            String pkg=(String)args[1];
            if(AccountManager2.getInstance().isManagedAccount2(account.type)){
                setResult(getManager().getIsSyncable2(account,pkg));
                return true;
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * The third argument is unboxed as an int syncable state for managed accounts.
     */
    private static class SetIsSyncableHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            Account account=(Account)args[0];
            String pkg=(String)args[1];
            int isSyncable=(int) args[2];
            if(AccountManager2.getInstance().isManagedAccount2(account.type)){
                getManager().setIsSyncable2(account,pkg,isSyncable);
                setResult(null);
                return true;
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * For a managed account, isSyncActive2 answers for the account and provider pair.
     */
    private static class IsSyncActiveHook  extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {

            Account account=(Account)args[0];
            String provider=(String)args[1];
            if(AccountManager2.getInstance().isManagedAccount2(account.type)){
                setResult(ContentHook.getManager().isSyncActive2(account,provider));
                return true;
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }
    /**
     * Always answered from SyncManager, for both the plain and AsUser forms, whatever the caller
     * or account.
     */
    private static class CurrentSyncsHook  extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {

            setResult(getManager().getCurrentSyncs2());
            return true;


        }
    }
    /**
     * Registered for isSyncPending and isSyncPendingAsUser. For a managed account, isSyncPending2
     * answers.
     */
    private static class IsSyncPendingHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {

            Account account=(Account) args[0];
            String provider=(String)args[1];
            if(AccountManager2.getInstance().isManagedAccount2(account.type)){
                setResult(getManager().isSyncPending2(account,provider));
                return true;
            }
            return super.beforeInvoke(who, method, args, hostCtx);
        }
    }

    /**
     * The mask and callback go only to SyncManager and true is returned. This is why
     * removeStatusChangeListener is mapped too, so a listener can be removed from the same place.
     */
    private static class AddStatusObserverHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            int mask= (int)args[0];
            ISyncStatusObserver callback=(ISyncStatusObserver) args[1];
            getManager().addStatusChangeListener2(mask,callback);
            setResult(null);
            return true;
        }
    }
    private static class RemoveStatusObserverHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            ISyncStatusObserver callback=(ISyncStatusObserver)args[0];
            getManager().removeStatusChangeListener2(callback);
            setResult(null);
            return true;
        }
    }
    /**
     * Stores the flag in SyncManager for both setMasterSyncAutomatically forms, with a null
     * result.
     */
    private static class MasterSyncSetHook  extends MethodHook{

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            boolean flag=(boolean)args[0];
            getManager().setMasterSyncAutomatically2(flag);
            setResult(null);
            return true;
        }
    }
    /**
     * Returns SyncManager's master sync flag for both the plain and AsUser forms.
     */
    private static class MasterSyncGetHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            setResult(getManager().getMasterSyncAutomatically2());
            return true;
        }
    }
    /**
     * Mapped only under getSyncAdapterPackagesForAuthorityAsUser, and reads just the authority
     * argument.
     */
    private static class SyncAdapterPackagesHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            String authority=(String)args[0];
            setResult(getManager().getSyncAdapterPackagesForAuthority2(authority));
            return true;
        }
    }

    private static class ObserverNotifyHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context hostCtx) {
            // The first argument may be a single Uri or a Uri array. A single Uri is wrapped in a
            // one-element array so the loop below handles both.
            Uri[] urls = args[0] instanceof Uri[] ? (Uri[]) args[0] : new Uri[]{(Uri) args[0]};
            IContentObserver contentObserver = (IContentObserver) args[1];
            boolean syncToNetwork = (boolean) args[2];
            // On Android 8 and later the fourth argument is already an int flags value. Earlier it
            // is a boolean: true becomes NOTIFY_SYNC_TO_NETWORK and false leaves flags at 0.
            int flags = 0;
            if (SdkChecks.isAndroid8OrLater()) {
                flags = (int) args[3];
            } else {
                boolean userSyncToNetWork = (boolean) args[3];
                if (userSyncToNetWork) {
                    flags = android.content.ContentResolver.NOTIFY_SYNC_TO_NETWORK;
                }
            }
            // Each Uri is notified on its own with the same observer, syncToNetwork and flags. A
            // two-Uri array therefore gives two notifyChange2 calls.
            for (Uri url : urls) {
                getManager().notifyChange2(url,contentObserver,syncToNetwork,flags);
            }
            setResult(null);
            return true;
        }
    }


    /**
     * Every hook class reaches the SyncManager singleton through this method.
     */
    static SyncManager getManager(){
        return SyncManager.getInstance();
    }
    static ContentHook instance;
    public ContentHook(Context context) {
        super(context, IContentService.Stub.asInterface, "content");
    }
    /**
     * Replacing ContentResolver's static sContentService sends later content service calls from
     * this process through the proxy.
     */
    public static void  install(Context context){
        instance=new ContentHook(context);
        ContentResolver.sContentService.set(instance.getServiceProxy());
    }
    @Override
    public String getServiceName() {
        return "content";
    }

    /**
     * AsUser forms share a hook class with their plain method. getCache and putCache are answered
     * with a constant null through ConstantHook.
     */
    @Override
    public void installHooks() {
        putHook("registerContentObserver",new RegisterObserverHook());
        putHook("unregisterContentObserver",new UnregisterObserverHook());
        putHook("getSyncAutomatically",new GetSyncAutomaticallyHook());
        putHook("getSyncAutomaticallyAsUser",new GetSyncAutomaticallyHook());
        putHook("setSyncAutomatically",new SetSyncAutomaticallyHook());
        putHook("setSyncAutomaticallyAsUser",new SetSyncAutomaticallyHook());
        putHook("getPeriodicSyncs",new GetPeriodicSyncsHook());
        putHook("addPeriodicSync",new AddPeriodicSyncHook());
        putHook("removePeriodicSync",new RemovePeriodicSyncHook());
        putHook("getIsSyncable",new GetIsSyncableHook());
        putHook("getIsSyncableAsUser",new GetIsSyncableHook());
        putHook("setIsSyncable",new SetIsSyncableHook());
        putHook("isSyncActive",new IsSyncActiveHook());
        putHook("getCurrentSyncs",new CurrentSyncsHook());
        putHook("getCurrentSyncsAsUser",new CurrentSyncsHook());
        putHook("isSyncPending",new IsSyncPendingHook());
        putHook("isSyncPendingAsUser",new IsSyncPendingHook());
        putHook("addStatusChangeListener",new AddStatusObserverHook());
        putHook("removeStatusChangeListener",new RemoveStatusObserverHook());
        putHook("setMasterSyncAutomatically",new MasterSyncSetHook());
        putHook("setMasterSyncAutomaticallyAsUser",new MasterSyncSetHook());
        putHook("getMasterSyncAutomatically",new MasterSyncGetHook());
        putHook("getMasterSyncAutomaticallyAsUser",new MasterSyncGetHook());
        putHook("getSyncAdapterPackagesForAuthorityAsUser",new SyncAdapterPackagesHook());
        putHook("getCache",new ConstantHook(null));
        putHook("putCache",new ConstantHook(null));
        putHook("notifyChange",new ObserverNotifyHook());
        putHook("cancelSync",new CancelSyncHook());
        putHook("cancelSyncAsUser",new CancelSyncHook());
        putHook("cancelRequest",new CancelRequestHook());
        putHook("sync", new SyncHook());
        putHook("syncAsUser", new SyncHook());
        putHook("requestSync",new RequestSyncHook());
    }
}
