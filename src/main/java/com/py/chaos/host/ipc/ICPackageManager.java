/*
 * Defines a Binder contract through which one process asks another for package-manager data:
 * package, application, component, permission and intent-resolution records, plus a few install,
 * cache and component-state operations. Callers turn an IBinder into the interface with
 * Stub.asInterface. That call returns the object itself when it lives in the same process, and
 * otherwise wraps the binder in Proxy. Each Proxy method writes the interface token and its
 * arguments into a Parcel, sends a numbered transaction and reads the reply. Stub.onTransact on
 * the serving side reads the same fields in the same order, calls the subclass's implementation
 * and writes an exception header before any result. Transaction numbers 1 to 29 and each method's
 * field order are a shared protocol, so both sides must change together; when a code comes back
 * unhandled, Proxy can fall back to a process-wide default, and Default offers an inert one.
 */
package com.py.chaos.host.ipc;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.py.chaos.parcel.CPackageLite;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method is bound to a fixed transaction number in both Stub.onTransact and Proxy. The order
 * of the declarations here does not set those numbers, so a new method needs an unused code
 * written into both places.
 */
abstract public interface ICPackageManager extends IInterface {

    /**
     * Transaction 8. It returns an int and also fills out: the server builds a fresh list, writes
     * the int and then the list, and the proxy reads both back in that order into the caller's
     * list. On the remote path out is therefore an output parameter and must be a non-null list.
     */
    public int getInstalledPackages(int flags, List<CPackageLite> out) throws RemoteException;

    /**
     * Transaction 9. Only the name is sent, and the result is null when the server writes a 0
     * marker in place of a PermissionInfo.
     */
    public PermissionInfo getPluginPermissionInfo(String name) throws RemoteException;

    /**
     * Transaction 10. It has the same reply form as the single-permission lookup, with a
     * PermissionGroupInfo behind a presence marker.
     */
    public PermissionGroupInfo getPluginPermissionGroupInfo(String name) throws RemoteException;

    /**
     * Transaction 11. The result travels as a typed list, so a null list from the server arrives
     * as null rather than as an empty list.
     */
    public List<PermissionInfo> queryPluginPermissionsByGroup(String group) throws RemoteException;

    /**
     * Transaction 12. Nothing but the interface token is sent.
     */
    public List<PermissionGroupInfo> getAllPluginPermissionGroups() throws RemoteException;

    /**
     * Transaction 13. The array is written before flags with writeStringArray, so a null array
     * reaches the server as null.
     */
    public List<PackageInfo> getPluginPackagesHoldingPermissions(String[] permissions, int flags) throws RemoteException;

    /**
     * Transaction 14. The package name is written before flags, and the server reads them in that
     * order.
     */
    public ApplicationInfo getPluginApplicationInfo(String packageName, int flags) throws RemoteException;

    /**
     * Transaction 15. The component is sent behind a 1/0 presence marker, so null is accepted and
     * reaches the implementation as null.
     */
    public ActivityInfo getPluginActivityInfo(ComponentName component, int flags) throws RemoteException;

    /**
     * Transaction 16. It returns ActivityInfo, the type Android also uses for receivers, and has
     * the same component-then-flags layout as the activity lookup.
     */
    public ActivityInfo getPluginReceiverInfo(ComponentName component, int flags) throws RemoteException;

    /**
     * Transaction 17. The request is laid out as component then flags, and the reply carries a
     * ServiceInfo behind a presence marker.
     */
    public ServiceInfo getPluginServiceInfo(ComponentName component, int flags) throws RemoteException;

    /**
     * Transaction 18. The layout matches the other component lookups, with a ProviderInfo reply.
     */
    public ProviderInfo getPluginProviderInfo(ComponentName component, int flags) throws RemoteException;

    /**
     * Transaction 19. Three strings are sent in the order permName, pkgName, callingPackage, and
     * the server's int is returned unchanged.
     */
    public int checkPermission(String permName, String pkgName, String callingPackage) throws RemoteException;

    /**
     * Transaction 20. Only flags are sent.
     */
    public List<ApplicationInfo> getPluginInstalledApplications(int flags) throws RemoteException;

    /**
     * Transaction 21. The lookup is by a string name plus flags, and the reply is a ProviderInfo
     * or null.
     */
    public ProviderInfo resolvePluginContentProvider(String name, int flags) throws RemoteException;

    /**
     * Transaction 22. processName is sent before flags, and the reply is a typed ProviderInfo
     * list.
     */
    public List<ProviderInfo> queryPluginContentProviders(String processName, int flags) throws RemoteException;

    /**
     * Transaction 23. Nothing is returned, but the proxy still waits for the reply, so an
     * exception on the server is rethrown to the caller.
     */
    public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) throws RemoteException;

    /**
     * Transaction 3. The boolean crosses as an int, and any nonzero value means true.
     */
    public boolean isPlug(String packageName) throws RemoteException;

    /**
     * Transactions 4 to 7 share one layout: the intent behind a presence marker, then
     * resolvedType, then flags. This one is 4.
     */
    public List<ResolveInfo> queryPluginIntentActivities(Intent intent, String resolvedType, int flags) throws RemoteException;

    /**
     * Transaction 5, with the same intent/resolvedType/flags layout as the activity query.
     */
    public List<ResolveInfo> queryPluginIntentReceivers(Intent intent, String resolvedType, int flags) throws RemoteException;

    /**
     * Transaction 6, with the same three-field request and a typed ResolveInfo list in reply.
     */
    public List<ResolveInfo> queryPluginIntentServices(Intent intent, String resolvedType, int flags) throws RemoteException;

    /**
     * Transaction 7, the last of the four intent queries, with the same layout.
     */
    public List<ResolveInfo> queryPluginIntentProviders(Intent intent, String resolvedType, int flags) throws RemoteException;

    /**
     * Transaction 1. The int the server writes is returned unchanged.
     */
    public int installPlug(String packageName) throws RemoteException;

    /**
     * Transaction 2. The name is sent before flags, and the reply is a PackageInfo behind a
     * presence marker.
     */
    public PackageInfo getIndependPackageInfo(String packageName, int flags) throws RemoteException;

    /**
     * Transaction 24. It returns the server's int.
     */
    public int deleteApplicationCacheFiles(String packageName) throws RemoteException;

    /**
     * Transaction 25. Results do not come back in the reply: the observer crosses as a binder, so
     * the server can call back into the caller's process through it.
     */
    public void getPackageSizeInfo(String packageName, IPackageStatsObserver observer) throws RemoteException;

    /**
     * Transaction 26. The reply is a typed PackageInfo list, or null if the server wrote a null
     * list.
     */
    public List<PackageInfo> getPluginInstalledPackages(int flags) throws RemoteException;

    /**
     * Transaction 27. The two names are read back in the order they are written, and the boolean
     * crosses as a nonzero int.
     */
    public boolean hasSameShareUid(String packageName1, String packageName2) throws RemoteException;

    /**
     * Transaction 28. A filter goes out and a filter or null comes back, each behind its own
     * presence marker.
     */
    public IntentFilter checkForProtectedActions(IntentFilter intentFilter) throws RemoteException;

    /**
     * Transaction 29, the highest code in use. The name is sent before flags, and the reply is an
     * ApplicationInfo or null.
     */
    public ApplicationInfo proxyGetApplicationInfo(String pkgName, int flags) throws RemoteException;


    /**
     * Server-side base class: a subclass supplies the interface methods, and this class unpacks
     * each incoming transaction into a call to them. Because it is itself a Binder, an instance
     * can be handed to another process, which then reaches it through Proxy.
     */
    public static abstract class Stub extends Binder implements ICPackageManager {

        public Stub() {
            // Registering this object under the descriptor makes queryLocalInterface on it return
            // the object itself. That is how asInterface recognises a caller in the same process
            // and skips marshalling.
            this.attachInterface(this, "com.py.chaos.host.ipc.ICPackageManager");
        }

        /**
         * Turns a raw binder into the interface. null gives null, a binder from this process that
         * registered the descriptor is returned as itself, and any other binder is wrapped in a
         * Proxy.
         */
        public static ICPackageManager asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface iInterface = binder.queryLocalInterface("com.py.chaos.host.ipc.ICPackageManager");
            // queryLocalInterface returns non-null only for a Binder in this process that attached
            // this descriptor, so the cast yields the caller's own Stub and calls on it are plain
            // method calls.
            if (iInterface != null && iInterface instanceof ICPackageManager) {
                return (ICPackageManager) iInterface;
            } else {
                // A new Proxy is built on each call for a binder from another process. Proxies
                // over the same binder share nothing except the static defaultImpl.
                return new ICPackageManager.Stub.Proxy(binder);
            }
        }

        /**
         * Returns the fallback that every Proxy consults when a transaction goes unhandled, or
         * null if none has been registered.
         */
        public static ICPackageManager getDefaultImpl() {
            return ICPackageManager.Stub.Proxy.defaultImpl;
        }

        /**
         * Registration happens once. The method returns false and changes nothing if a fallback is
         * already set or the argument is null, so the first non-null registration stays for the
         * life of the process.
         */
        public static boolean setDefaultImpl(ICPackageManager packageManager) {
            if (Proxy.defaultImpl == null && packageManager != null) {
                ICPackageManager.Stub.Proxy.defaultImpl = packageManager;
                return true;
            } else {
                return false;
            }
        }

        @Override
        public IBinder asBinder() {
            // A Stub is its own binder, so passing one to another process passes this object.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    // enforceInterface reads the token that writeInterfaceToken put at the front.
                    // It throws SecurityException if the token names another interface, so a
                    // transaction of the same number meant for a different interface is rejected
                    // before any argument is read.
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    int res = this.installPlug(data.readString());
                    reply.writeNoException();
                    // The int is the only payload; the proxy reads it right after readException.
                    reply.writeInt(res);
                    return true;
                case 2:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    PackageInfo info = this.getIndependPackageInfo(data.readString(), data.readInt());
                    reply.writeNoException();
                    // A nullable result is sent as a 1 followed by the object, or as a lone 0. The
                    // proxy branches on this int before calling PackageInfo.CREATOR, so the two
                    // sides must agree.
                    if (info != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, which marks the
                        // object as a return value.
                        info.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 3:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    boolean result3 = this.isPlug(data.readString());
                    reply.writeNoException();
                    // The boolean becomes 1 or 0, and the proxy treats any nonzero as true.
                    reply.writeInt(result3 ? 1 : 0);
                    return true;
                case 4:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    Intent intent;
                    // The proxy writes 1 before an Intent that is present and 0 for null. Reading
                    // the marker first lets a null intent through without touching Intent.CREATOR.
                    if (data.readInt() != 0) {
                        intent = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent = null;
                    }

                    // After the Intent, resolvedType and then flags are consumed, matching the
                    // proxy's write order.
                    List<ResolveInfo> activityInfos = this.queryPluginIntentActivities(intent, data.readString(), data.readInt());
                    reply.writeNoException();
                    // writeTypedList writes -1 for a null list and otherwise a count followed by
                    // the items, so null and empty stay distinct on the proxy side.
                    reply.writeTypedList(activityInfos);
                    return true;
                case 5:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    Intent intent2;
                    // This is the same presence-marker read as in the activity query; only the
                    // target method differs.
                    if (data.readInt() != 0) {
                        intent2 = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent2 = null;
                    }

                    // The receiver query takes the same three values in the same order.
                    List<ResolveInfo> receiverInfos = this.queryPluginIntentReceivers(intent2, data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(receiverInfos);
                    return true;
                case 6:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    Intent intent1;
                    // The service query reads the Intent marker the same way.
                    if (data.readInt() != 0) {
                        intent1 = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent1 = null;
                    }

                    // After the Intent, resolvedType and flags are read in the proxy's order.
                    List<ResolveInfo> serviceInfos = this.queryPluginIntentServices(intent1, data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(serviceInfos);
                    return true;
                case 7:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    Intent intent3;
                    // The provider query follows the same Intent marker protocol.
                    if (data.readInt() != 0) {
                        intent3 = Intent.CREATOR.createFromParcel(data);
                    } else {
                        intent3 = null;
                    }
                    // Arguments are read in send order before the provider query runs.
                    List<ResolveInfo> providerInfos = this.queryPluginIntentProviders(intent3, data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(providerInfos);
                    return true;
                case 8:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    // Flags are the only argument read here; the list is not part of the request.
                    int packageFlags = data.readInt();
                    // The proxy sends no list, so a fresh empty one is made here for the
                    // implementation to fill. The caller's own list never crosses the boundary.
                    List<CPackageLite> list = new ArrayList<>();
                    int res8 = this.getInstalledPackages(packageFlags, list);
                    reply.writeNoException();
                    // The int goes before the list, and the proxy reads them in this order.
                    // Swapping these two writes would misparse the reply.
                    reply.writeInt(res8);
                    reply.writeTypedList(list);
                    return true;
                case 9:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    PermissionInfo permissionInfo = this.getPluginPermissionInfo(data.readString());
                    reply.writeNoException();
                    // A missing PermissionInfo is sent as a lone 0.
                    if (permissionInfo != null) {
                        reply.writeInt(1);
                        permissionInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 10:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    PermissionGroupInfo permissionGroupInfo = this.getPluginPermissionGroupInfo(data.readString());
                    reply.writeNoException();
                    // The same 1/0 presence marker wraps the group info.
                    if (permissionGroupInfo != null) {
                        reply.writeInt(1);
                        permissionGroupInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 11:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    // A null group sent by the proxy arrives here as null, because readString
                    // returns null for a null written with writeString.
                    List<PermissionInfo> permissionInfos = this.queryPluginPermissionsByGroup(data.readString());
                    reply.writeNoException();
                    reply.writeTypedList(permissionInfos);
                    return true;
                case 12:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    List<PermissionGroupInfo> permissionGroupInfos = this.getAllPluginPermissionGroups();
                    reply.writeNoException();
                    reply.writeTypedList(permissionGroupInfos);
                    return true;
                case 13:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    // createStringArray rebuilds what writeStringArray wrote, giving null when the
                    // proxy sent null. Flags follow the array.
                    List<PackageInfo> holdingPackages = this.getPluginPackagesHoldingPermissions(data.createStringArray(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(holdingPackages);
                    return true;
                case 14:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    // The package name is read before flags, matching
                    // Proxy.getPluginApplicationInfo.
                    ApplicationInfo appInfo = this.getPluginApplicationInfo(data.readString(), data.readInt());
                    reply.writeNoException();
                    if (appInfo != null) {
                        reply.writeInt(1);
                        appInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 15:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    ComponentName componentName3;
                    // ComponentName uses the same 1/0 presence marker as Intent, so a null
                    // component from the caller reaches the implementation as null.
                    if (data.readInt() != 0) {
                        componentName3 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName3 = null;
                    }

                    // The component has already been read, so the next int is flags.
                    ActivityInfo activityInfo = this.getPluginActivityInfo(componentName3, data.readInt());
                    reply.writeNoException();
                    if (activityInfo != null) {
                        reply.writeInt(1);
                        activityInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 16:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    ComponentName componentName1;
                    if (data.readInt() != 0) {
                        componentName1 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName1 = null;
                    }

                    // Receiver lookups reuse ActivityInfo, with the same component-then-flags
                    // read.
                    ActivityInfo receiverInfo = this.getPluginReceiverInfo(componentName1, data.readInt());
                    reply.writeNoException();
                    if (receiverInfo != null) {
                        reply.writeInt(1);
                        receiverInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 17:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    ComponentName componentName4;
                    if (data.readInt() != 0) {
                        componentName4 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName4 = null;
                    }

                    // The service lookup reads the component first, then flags.
                    ServiceInfo serviceInfo = this.getPluginServiceInfo(componentName4, data.readInt());
                    reply.writeNoException();
                    if (serviceInfo != null) {
                        reply.writeInt(1);
                        serviceInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 18:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    ComponentName componentName5;
                    if (data.readInt() != 0) {
                        componentName5 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName5 = null;
                    }

                    // The provider lookup reads the component first, then flags.
                    ProviderInfo providerInfo = this.getPluginProviderInfo(componentName5, data.readInt());
                    reply.writeNoException();
                    if (providerInfo != null) {
                        reply.writeInt(1);
                        providerInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 19:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    // Three strings are read in send order: permission name, package name, calling
                    // package. Their position is the only thing that tells them apart on the wire.
                    int result19 = this.checkPermission(data.readString(), data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result19);
                    return true;
                case 20:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    // Only flags arrive for the installed-applications list.
                    List<ApplicationInfo> applicationInfoList = this.getPluginInstalledApplications(data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(applicationInfoList);
                    return true;
                case 21:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    // The name is read before flags, matching the proxy.
                    ProviderInfo result21 = this.resolvePluginContentProvider(data.readString(), data.readInt());
                    reply.writeNoException();
                    if (result21 != null) {
                        reply.writeInt(1);
                        result21.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case 22:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    // processName is read before flags.
                    List<ProviderInfo> result22 = this.queryPluginContentProviders(data.readString(), data.readInt());
                    reply.writeNoException();
                    reply.writeTypedList(result22);
                    return true;
                case 23:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    ComponentName componentName6;
                    if (data.readInt() != 0) {
                        componentName6 = ComponentName.CREATOR.createFromParcel(data);
                    } else {
                        componentName6 = null;
                    }
                    // newState is read before flags because the left argument is evaluated first,
                    // which matches the proxy's write order.
                    this.setComponentEnabledSetting(componentName6, data.readInt(), data.readInt());
                    // There is no result, but the header is still written so that the waiting
                    // proxy can tell success from failure.
                    reply.writeNoException();
                    return true;
                case 24:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    int result24 = this.deleteApplicationCacheFiles(data.readString());
                    reply.writeNoException();
                    // The int result from the cache deletion follows the header.
                    reply.writeInt(result24);
                    return true;
                case 25:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    // readStrongBinder returns the observer binder the caller sent, and
                    // IPackageStatsObserver.Stub.asInterface wraps it, giving null when the caller
                    // sent null. The implementation reports through this observer, not through the
                    // reply.
                    this.getPackageSizeInfo(data.readString(), IPackageStatsObserver.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case 26:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    List<PackageInfo> packageInfoList = this.getPluginInstalledPackages(data.readInt());
                    reply.writeNoException();
                    // The PackageInfo list uses the same null-versus-empty typed-list form as the
                    // other list replies.
                    reply.writeTypedList(packageInfoList);
                    return true;
                case 27:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    // The two package names are read in the order the proxy wrote them.
                    boolean result = this.hasSameShareUid(data.readString(), data.readString());
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                case 28:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    IntentFilter intentFilter;
                    // The filter uses the same presence-marker form as Intent and ComponentName.
                    if (data.readInt() != 0) {
                        intentFilter = IntentFilter.CREATOR.createFromParcel(data);
                    } else {
                        intentFilter = null;
                    }
                    IntentFilter checkedFilter = this.checkForProtectedActions(intentFilter);
                    reply.writeNoException();
                    // The returned filter may be null, and gets its own marker in the reply.
                    if (checkedFilter != null) {
                        reply.writeInt(1);
                        checkedFilter.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                case 29:
                    data.enforceInterface("com.py.chaos.host.ipc.ICPackageManager");
                    ApplicationInfo applicationInfo = this.proxyGetApplicationInfo(data.readString(), data.readInt());
                    reply.writeNoException();
                    // The ApplicationInfo reply uses the 1/0 presence marker.
                    if (applicationInfo != null) {
                        reply.writeInt(1);
                        applicationInfo.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                // This answers the framework's descriptor query. No token check is done, since the
                // caller only asks which interface this binder implements.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.py.chaos.host.ipc.ICPackageManager");
                    return true;
                default:
                    // Codes outside 1 to 29 go to Binder, which handles its own system codes and
                    // returns false for unknown ones. The proxy sees that false from transact and
                    // may then fall back to the default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client side. Every method follows one pattern: obtain two parcels, write the token and
         * arguments, call transact with flags 0 so the call blocks for a reply, then either read
         * the reply or, if the code went unhandled and a default is registered, call the default.
         * Both parcels are recycled in finally, so they return to the pool on every path,
         * including a thrown exception.
         */
        private static class Proxy implements ICPackageManager {
            /**
             * Fallback shared by every Proxy in the process. It is set through
             * Stub.setDefaultImpl, read through Stub.getDefaultImpl, and null until then.
             */
            public static ICPackageManager defaultImpl;
            /**
             * The binder passed to asInterface. Every transaction goes through it, and asBinder
             * returns it.
             */
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy, so passing the proxy back over IPC
                // sends the original binder.
                return this.remote;
            }

            @Override
            public int installPlug(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    data.writeString(packageName);
                    // Flag 0 makes this a two-way call: transact blocks until the server's reply
                    // is in reply. It returns false when the receiving side did not handle code 1.
                    boolean r = this.remote.transact(1, data, reply, 0);
                    // The test reads "handled or no default"; the other methods' "unhandled and
                    // default present" form is the same test inverted. If the code went unhandled
                    // and no default is set, the reply is read anyway: an empty reply reads as no
                    // exception and then 0, so the caller gets 0.
                    if (r || ICPackageManager.Stub.getDefaultImpl() == null) {
                        // readException rethrows any exception the server recorded. It must come
                        // before readInt because the server writes the header first.
                        reply.readException();
                        res = reply.readInt();
                        // Returning inside try still runs finally, so both parcels are recycled
                        // before the value leaves.
                        return res;
                    }

                    // On the fallback path the default receives the original argument; nothing
                    // from the reply is used.
                    res = ICPackageManager.Stub.getDefaultImpl().installPlug(packageName);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public PackageInfo getIndependPackageInfo(String pkgName, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                PackageInfo res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    data.writeString(pkgName);
                    data.writeInt(flags);
                    boolean r = this.remote.transact(2, data, reply, 0);
                    // Here the fallback test is written as unhandled with a default present. Every
                    // other case parses the reply, including an unhandled code with no default.
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().getIndependPackageInfo(pkgName, flags);
                    } else {
                        reply.readException();
                        // The presence marker decides between parsing a PackageInfo and returning
                        // null, mirroring the 1/0 the server wrote.
                        if (reply.readInt() != 0) {
                            res = PackageInfo.CREATOR.createFromParcel(reply);
                        } else {
                            res = null;
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public boolean isPlug(String packageName) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                // Starting at false means a 0 in the reply yields false without a second
                // assignment.
                boolean res = false;
                try {
                    _data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    _data.writeString(packageName);
                    boolean r = this.remote.transact(3, _data, _reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().isPlug(packageName);
                    } else {
                        _reply.readException();
                        // Any nonzero int counts as true, although the server writes only 1 or 0.
                        if (_reply.readInt() != 0) {
                            res = true;
                        }
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return res;
            }

            @Override
            public List<ResolveInfo> queryPluginIntentActivities(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                // Declared as a raw List; it only ever holds the ArrayList from
                // createTypedArrayList or the default's List<ResolveInfo>, both of which fit the
                // declared return type.
                List res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    // The Intent goes out behind a 1/0 marker with writeToParcel flags 0, matching
                    // the marker the server reads for code 4.
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // resolvedType may be null; writeString encodes null, and readString on the
                    // server restores it.
                    data.writeString(resolvedType);
                    data.writeInt(flags);
                    boolean r = this.remote.transact(4, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().queryPluginIntentActivities(intent, resolvedType, flags);
                    } else {
                        reply.readException();
                        // createTypedArrayList returns null when the server wrote a null list
                        // (count -1) and a new ArrayList otherwise.
                        res = reply.createTypedArrayList(ResolveInfo.CREATOR);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public List<ResolveInfo> queryPluginIntentReceivers(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(resolvedType);
                    data.writeInt(flags);
                    // Code 5 is what routes this to queryPluginIntentReceivers on the server.
                    // Sending 4 here would run the activity query with the same arguments.
                    boolean r = this.remote.transact(5, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().queryPluginIntentReceivers(intent, resolvedType, flags);
                    } else {
                        reply.readException();
                        // The receiver list is rebuilt the same way as the activity list.
                        res = reply.createTypedArrayList(ResolveInfo.CREATOR);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public List<ResolveInfo> queryPluginIntentServices(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(resolvedType);
                    data.writeInt(flags);
                    // Code 6 selects the service query on the server.
                    boolean r = this.remote.transact(6, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().queryPluginIntentServices(intent, resolvedType, flags);
                    } else {
                        reply.readException();
                        // A null reply list stays null here.
                        res = reply.createTypedArrayList(ResolveInfo.CREATOR);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public List<ResolveInfo> queryPluginIntentProviders(Intent intent, String resolvedType, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    if (intent != null) {
                        data.writeInt(1);
                        intent.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeString(resolvedType);
                    data.writeInt(flags);
                    // Code 7 selects the provider-by-intent query on the server.
                    boolean r = this.remote.transact(7, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().queryPluginIntentProviders(intent, resolvedType, flags);
                    } else {
                        reply.readException();
                        // A null reply list stays null here as well.
                        res = reply.createTypedArrayList(ResolveInfo.CREATOR);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public int getInstalledPackages(int flags, List<CPackageLite> out) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    // Only flags are sent. The contents of out are never written, so anything
                    // already in it is not seen by the server.
                    data.writeInt(flags);
                    boolean r = this.remote.transact(8, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        // On fallback the caller's list goes to the default directly, so filling
                        // it is that implementation's job.
                        res = ICPackageManager.Stub.getDefaultImpl().getInstalledPackages(flags, out);
                    } else {
                        reply.readException();
                        // The result int comes before the list, matching the server's write order
                        // for code 8.
                        res = reply.readInt();
                        // readTypedList writes the received items into the caller's list in place,
                        // resizing it to the received count. out must therefore be non-null, and
                        // its earlier contents are replaced.
                        reply.readTypedList(out, CPackageLite.CREATOR);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public PermissionInfo getPluginPermissionInfo(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                PermissionInfo res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    data.writeString(name);
                    // Code 9 selects the permission lookup.
                    boolean r = this.remote.transact(9, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().getPluginPermissionInfo(name);
                    } else {
                        reply.readException();
                        // A 0 marker means the server found nothing, and null is returned.
                        if (reply.readInt() != 0) {
                            res = PermissionInfo.CREATOR.createFromParcel(reply);
                        } else {
                            res = null;
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public PermissionGroupInfo getPluginPermissionGroupInfo(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                PermissionGroupInfo res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    data.writeString(name);
                    // Code 10 selects the permission-group lookup.
                    boolean r = this.remote.transact(10, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().getPluginPermissionGroupInfo(name);
                    } else {
                        reply.readException();
                        // The same 1/0 marker guards the PermissionGroupInfo parse.
                        if (reply.readInt() != 0) {
                            res = PermissionGroupInfo.CREATOR.createFromParcel(reply);
                        } else {
                            res = null;
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public List<PermissionInfo> queryPluginPermissionsByGroup(String group) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    // A null group is written as null and read back as null on the server.
                    data.writeString(group);
                    boolean r = this.remote.transact(11, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().queryPluginPermissionsByGroup(group);
                    } else {
                        reply.readException();
                        // The PermissionInfo list comes back as null or a new ArrayList.
                        res = reply.createTypedArrayList(PermissionInfo.CREATOR);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public List<PermissionGroupInfo> getAllPluginPermissionGroups() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List res;
                try {
                    // Only the token is written; the server's handler for code 12 reads no
                    // arguments.
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    boolean r = this.remote.transact(12, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().getAllPluginPermissionGroups();
                    } else {
                        reply.readException();
                        // Returns null when the server wrote a null list.
                        res = reply.createTypedArrayList(PermissionGroupInfo.CREATOR);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public List<PackageInfo> getPluginPackagesHoldingPermissions(String[] permissions, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                List res;

                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    // writeStringArray writes the length (or -1 for null) and then each element,
                    // and createStringArray on the server reverses this.
                    data.writeStringArray(permissions);
                    data.writeInt(flags);
                    boolean r = this.remote.transact(13, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().getPluginPackagesHoldingPermissions(permissions, flags);
                    } else {
                        reply.readException();
                        // The PackageInfo list is rebuilt with PackageInfo.CREATOR.
                        res = reply.createTypedArrayList(PackageInfo.CREATOR);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public ApplicationInfo getPluginApplicationInfo(String packageName, int flags) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                ApplicationInfo res;
                try {
                    _data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    _data.writeString(packageName);
                    _data.writeInt(flags);
                    // Code 14 selects the application-info lookup.
                    boolean r = this.remote.transact(14, _data, _reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().getPluginApplicationInfo(packageName, flags);
                    } else {
                        _reply.readException();
                        // A 0 marker gives null instead of an ApplicationInfo.
                        if (_reply.readInt() != 0) {
                            res = ApplicationInfo.CREATOR.createFromParcel(_reply);
                        } else {
                            res = null;
                        }
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return res;
            }

            @Override
            public ActivityInfo getPluginActivityInfo(ComponentName component, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                ActivityInfo res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    // The component goes out behind a presence marker, so null is allowed.
                    if (component != null) {
                        data.writeInt(1);
                        component.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(flags);
                    // Code 15 selects the activity lookup.
                    boolean r = this.remote.transact(15, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().getPluginActivityInfo(component, flags);
                    } else {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            res = ActivityInfo.CREATOR.createFromParcel(reply);
                        } else {
                            res = null;
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public ActivityInfo getPluginReceiverInfo(ComponentName component, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                ActivityInfo res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    // The receiver lookup sends its component with the same marker.
                    if (component != null) {
                        data.writeInt(1);
                        component.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(flags);
                    // Code 16 selects the receiver lookup, whose reply is still an ActivityInfo.
                    boolean r = this.remote.transact(16, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().getPluginReceiverInfo(component, flags);
                    } else {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            res = ActivityInfo.CREATOR.createFromParcel(reply);
                        } else {
                            res = null;
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public ServiceInfo getPluginServiceInfo(ComponentName component, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                ServiceInfo res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    // The service lookup uses the same component marker.
                    if (component != null) {
                        data.writeInt(1);
                        component.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(flags);
                    // Code 17 selects the service lookup.
                    boolean r = this.remote.transact(17, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().getPluginServiceInfo(component, flags);
                    } else {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            res = ServiceInfo.CREATOR.createFromParcel(reply);
                        } else {
                            res = null;
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public ProviderInfo getPluginProviderInfo(ComponentName component, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                ProviderInfo res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    // The provider lookup uses the same component marker.
                    if (component != null) {
                        data.writeInt(1);
                        component.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    data.writeInt(flags);
                    // Code 18 selects the provider lookup by component.
                    boolean r = this.remote.transact(18, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().getPluginProviderInfo(component, flags);
                    } else {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            res = ProviderInfo.CREATOR.createFromParcel(reply);
                        } else {
                            res = null;
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public int checkPermission(String permName, String pkgName, String callingPackage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    // The three strings must go out in this order, since the server tells them
                    // apart only by position.
                    data.writeString(permName);
                    data.writeString(pkgName);
                    data.writeString(callingPackage);
                    boolean r = this.remote.transact(19, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().checkPermission(permName, pkgName, callingPackage);
                    } else {
                        reply.readException();
                        // The int is passed back as-is; this class gives it no meaning beyond what
                        // the server returns.
                        res = reply.readInt();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public List<ApplicationInfo> getPluginInstalledApplications(int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    data.writeInt(flags);
                    // Code 20 selects the installed-applications list.
                    boolean r = this.remote.transact(20, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().getPluginInstalledApplications(flags);
                    } else {
                        reply.readException();
                        res = reply.createTypedArrayList(ApplicationInfo.CREATOR);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public ProviderInfo resolvePluginContentProvider(String name, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                ProviderInfo res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    data.writeString(name);
                    data.writeInt(flags);
                    // Code 21 selects the provider lookup by name.
                    boolean r = this.remote.transact(21, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().resolvePluginContentProvider(name, flags);
                    } else {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            res = ProviderInfo.CREATOR.createFromParcel(reply);
                        } else {
                            res = null;
                        }
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public List<ProviderInfo> queryPluginContentProviders(String processName, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    data.writeString(processName);
                    data.writeInt(flags);
                    // Code 22 selects the provider query by process name.
                    boolean r = this.remote.transact(22, data, reply, 0);
                    if (!r && ICPackageManager.Stub.getDefaultImpl() != null) {
                        res = ICPackageManager.Stub.getDefaultImpl().queryPluginContentProviders(processName, flags);
                    } else {
                        reply.readException();
                        res = reply.createTypedArrayList(ProviderInfo.CREATOR);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    if (componentName != null) {
                        data.writeInt(1);
                        componentName.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // newState is written before flags, and the server's handler for code 23 reads
                    // them in this order.
                    data.writeInt(newState);
                    data.writeInt(flags);
                    boolean r = this.remote.transact(23, data, reply, 0);
                    if (r || ICPackageManager.Stub.getDefaultImpl() == null) {
                        // Even with no result, readException is what turns a failure on the server
                        // into an exception here.
                        reply.readException();
                        return;
                    }

                    ICPackageManager.Stub.getDefaultImpl().setComponentEnabledSetting(componentName, newState, flags);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public int deleteApplicationCacheFiles(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    data.writeString(packageName);
                    // Code 24 selects cache deletion.
                    boolean r = this.remote.transact(24, data, reply, 0);
                    if (r || ICPackageManager.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // The int result is read after the exception header.
                        res = reply.readInt();
                        return res;
                    }
                    res = ICPackageManager.Stub.getDefaultImpl().deleteApplicationCacheFiles(packageName);

                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public void getPackageSizeInfo(String packageName, IPackageStatsObserver observer) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    data.writeString(packageName);
                    // A null observer is sent as a null binder. Otherwise its binder crosses, and
                    // the server holds a reference back into this process.
                    data.writeStrongBinder(observer != null ? observer.asBinder() : null);
                    boolean r = this.remote.transact(25, data, reply, 0);
                    // Only the exception header comes back; size results arrive later through the
                    // observer.
                    if (r || ICPackageManager.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        return;
                    }
                    ICPackageManager.Stub.getDefaultImpl().getPackageSizeInfo(packageName, observer);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }


            @Override
            public List<PackageInfo> getPluginInstalledPackages(int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                List res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    data.writeInt(flags);
                    // Code 26 selects the installed-packages list.
                    boolean r = this.remote.transact(26, data, reply, 0);
                    if (r || ICPackageManager.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // A null list from the server stays null.
                        res = reply.createTypedArrayList(PackageInfo.CREATOR);
                        return res;
                    }
                    res  = ICPackageManager.Stub.getDefaultImpl().getPluginInstalledPackages(flags);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public boolean hasSameShareUid(String packageName1, String packageName2) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    data.writeString(packageName1);
                    data.writeString(packageName2);
                    // Code 27 selects the shared-UID comparison.
                    boolean r = this.remote.transact(27, data, reply, 0);
                    if (r || ICPackageManager.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // Any nonzero int means the server answered true.
                        res = reply.readInt() != 0;
                        return res;
                    }
                    res  = ICPackageManager.Stub.getDefaultImpl().hasSameShareUid(packageName1, packageName2);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public IntentFilter checkForProtectedActions(IntentFilter intentFilter) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                IntentFilter res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    // The filter goes out behind a 1/0 marker, so null is sent as a lone 0.
                    if (intentFilter != null) {
                        data.writeInt(1);
                        intentFilter.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Code 28 takes no flags; the filter alone makes up the request.
                    boolean r = this.remote.transact(28, data, reply, 0);
                    if (r || ICPackageManager.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // The returned filter has its own marker and may be null even when a
                        // filter was sent.
                        if (reply.readInt() != 0) {
                            res = IntentFilter.CREATOR.createFromParcel(reply);
                        } else {
                            res = null;
                        }
                        return res;
                    }

                    res = ICPackageManager.Stub.getDefaultImpl().checkForProtectedActions(intentFilter);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            @Override
            public ApplicationInfo proxyGetApplicationInfo(String pkgName, int flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                ApplicationInfo res;
                try {
                    data.writeInterfaceToken("com.py.chaos.host.ipc.ICPackageManager");
                    data.writeString(pkgName);
                    data.writeInt(flags);
                    // Code 29 selects this application-info lookup, separate from code 14 although
                    // the arguments are the same.
                    boolean r = this.remote.transact(29, data, reply, 0);
                    if (r || ICPackageManager.Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // A 0 marker yields null.
                        if (reply.readInt() != 0) {
                            res = ApplicationInfo.CREATOR.createFromParcel(reply);
                        } else {
                            res = null;
                        }
                        return res;
                    }

                    res = ICPackageManager.Stub.getDefaultImpl().proxyGetApplicationInfo(pkgName, flags);
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return res;
            }

            /**
             * Same string every method writes as its token. It is not part of ICPackageManager, so
             * it can be reached only through a Proxy reference.
             */
            public String getInterfaceDescriptor() {
                return "com.py.chaos.host.ipc.ICPackageManager";
            }
        }

    }

    /**
     * Inert implementation: each query returns null, false or 0, and the void methods do nothing.
     * Once passed to Stub.setDefaultImpl, every Proxy in the process returns these values for
     * unhandled transactions.
     */
    public static class Default implements ICPackageManager {

        @Override
        public IntentFilter checkForProtectedActions(IntentFilter intentFilter) {
            // null means no filter, the same value a server reply with a 0 marker produces.
            return null;
        }

        @Override
        public boolean hasSameShareUid(String packageName1, String packageName2) {
            // Always reports that the packages do not share a UID.
            return false;
        }

        @Override
        public List<PackageInfo> getPluginInstalledPackages(int flags) {
            // Returns null, not an empty list, so callers that iterate over list results must
            // check for null.
            return null;
        }

        @Override
        public void getPackageSizeInfo(String packageName, IPackageStatsObserver observer) {

        }

        @Override
        public int deleteApplicationCacheFiles(String packageName) {
            // A 0 here cannot be told apart from a server that returned 0.
            return 0;
        }

        @Override
        public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {

        }

        @Override
        public List<ProviderInfo> queryPluginContentProviders(String processName, int flags) {
            return null;
        }

        @Override
        public ProviderInfo resolvePluginContentProvider(String name, int flags) {
            return null;
        }

        @Override
        public List<ApplicationInfo> getPluginInstalledApplications(int flags) {
            return null;
        }

        @Override
        public int checkPermission(String permName, String pkgName, String callingPackage) {
            // 0 is the value of PackageManager.PERMISSION_GRANTED, so a caller comparing with that
            // constant reads this result as granted.
            return 0;
        }

        @Override
        public ProviderInfo getPluginProviderInfo(ComponentName componentName, int flags) {
            return null;
        }

        @Override
        public ServiceInfo getPluginServiceInfo(ComponentName componentName, int flags) {
            return null;
        }

        @Override
        public ActivityInfo getPluginReceiverInfo(ComponentName componentName, int flags) {
            return null;
        }

        @Override
        public ActivityInfo getPluginActivityInfo(ComponentName componentName, int flags) {
            return null;
        }

        @Override
        public ApplicationInfo getPluginApplicationInfo(String packageName, int flags) {
            return null;
        }

        @Override
        public List<PackageInfo> getPluginPackagesHoldingPermissions(String[] permissions, int flags) {
            return null;
        }

        @Override
        public List<PermissionGroupInfo> getAllPluginPermissionGroups() {
            return null;
        }

        @Override
        public List<PermissionInfo> queryPluginPermissionsByGroup(String permissionGroup) {
            return null;
        }

        @Override
        public PermissionGroupInfo getPluginPermissionGroupInfo(String groupName) {
            return null;
        }

        @Override
        public PermissionInfo getPluginPermissionInfo(String permName) {
            return null;
        }

        @Override
        public int getInstalledPackages(int flags, List<CPackageLite> out) {
            // Leaves out untouched and reports 0.
            return 0;
        }

        @Override
        public List<ResolveInfo> queryPluginIntentProviders(Intent intent, String resolvedType, int flags) {
            return null;
        }

        @Override
        public List<ResolveInfo> queryPluginIntentServices(Intent intent, String resolvedType, int flags) {
            return null;
        }

        @Override
        public List<ResolveInfo> queryPluginIntentReceivers(Intent intent, String resolvedType, int flags) {
            return null;
        }

        @Override
        public List<ResolveInfo> queryPluginIntentActivities(Intent intent, String resolvedType, int flags) {
            // Like the other list queries here, this returns null rather than an empty list.
            return null;
        }

        @Override
        public boolean isPlug(String packageName) {
            // Reports every package as false.
            return false;
        }

        @Override
        public PackageInfo getIndependPackageInfo(String packageName, int flags) {
            return null;
        }

        @Override
        public ApplicationInfo proxyGetApplicationInfo(String pkgName, int flags) {
            return null;
        }

        @Override
        public int installPlug(String packageName) {
            // Returns 0 without doing anything.
            return 0;
        }

        @Override
        public IBinder asBinder() {
            // No binder backs this object, so it cannot be sent to another process.
            return null;
        }
    }
}
