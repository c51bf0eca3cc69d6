/*
 * Redirects the PackageInstaller binder interface to PackageInstallerProxy. installHooks maps
 * twelve interface method names to small MethodHook subclasses. Each one casts the raw argument
 * array by position, calls the matching PackageInstallerProxy method, stores its return value (or
 * null for void calls) with setResult, and returns true. The hooks keep no state of their own;
 * session and callback bookkeeping is handled through the PackageInstallerProxy singleton. Five of
 * the six hooks that take a session id treat -1 as invalid and skip the proxy call.
 */
package com.py.chaos.plug.packagemanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.PackageInstaller;
import android.content.pm.VersionedPackage;
import android.graphics.Bitmap;
import android.os.IInterface;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.plug.manager.PackageInstallerProxy;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;

import java.lang.reflect.Method;

public class PackageInstallerHook extends ServiceProxyHandler {

    @Override
    public boolean shouldInstallHooks() {
        return true;
    }

    /**
     * Takes the binder interface to wrap as an argument, unlike the other handlers here, which
     * pass an asInterface reference. It is protected, so only this package or a subclass can
     * create it.
     */
    protected PackageInstallerHook(Context context, IInterface target) {
        super(context, target, "PackageInstaller");
    }

    @Override
    public String getServiceName() {
        return "PackageInstaller";
    }


    /**
     * ==> createSession
     * ==> abandonSession
     * ==> openSession
     * ==> updateSessionAppIcon
     * ==> updateSessionAppLabel
     * ==> registerCallback
     * ==> unregisterCallback
     * ==> setPermissionsResult
     * ==> getSessionInfo
     * ==> getMySessions
     * ==> getAllSessions
     * ==> uninstall
     */

    @Override
    public void installHooks() {
        addHook("createSession", new CreateSessionHook());
        addHook("getSessionInfo", new GetSessionInfoHook());
        addHook("getMySessions", new GetMySessionsHook());
        addHook("openSession", new OpenSessionHook());
        addHook("updateSessionAppIcon", new UpdateSessionIconHook());
        addHook("updateSessionAppLabel", new UpdateSessionLabelHook());
        addHook("abandonSession", new AbandonSessionHook());
        addHook("getAllSessions", new GetAllSessionsHook());
        addHook("registerCallback", new RegisterCallbackHook());
        addHook("unregisterCallback", new UnregisterCallbackHook());
        addHook("setPermissionsResult", new SetPermissionsResultHook());
        addHook("uninstall", new UninstallHook());
    }


    private static class CreateSessionHook extends MethodHook {

        @Override
        @TargetApi(21)
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            /**
             * createSession
             * args:
             * 0. PackageInstaller.SessionParams params
             * 1. String installerPackageName
             */
            int sessionId = -1;
            // Only IllegalArgumentException from this block is caught, and then the caller gets
            // -1. Any other exception, such as a failed cast of params or the installer name,
            // propagates.
            try {
                PackageInstaller.SessionParams params = (PackageInstaller.SessionParams) args[0];
                String packageName = (String) args[1];
                sessionId = PackageInstallerProxy.getInstance().createSession2(params, packageName);
            } catch (IllegalArgumentException e) {

                e.printStackTrace();
            }
            setResult(sessionId);
            return true;
        }
    }

    private static class AbandonSessionHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            /**
             * Abandon a session.
             */
            int sessionId = (int) args[0];
            // Abandoning id -1 does nothing, but the call still completes with a null result.
            if (sessionId != -1) {
                PackageInstallerProxy.getInstance().abandonSession2(sessionId);
            }
            setResult(null);
            return true;
        }
    }

    private static class OpenSessionHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            /**
             * Open a session by its ID.
             */
            int sessionId = (int) args[0];
            // There is no -1 check here: any id, including -1, goes straight to openSession2 and
            // its result is returned as is.
            setResult(PackageInstallerProxy.getInstance().openSession2(sessionId));
            return true;
        }
    }

    private static class UpdateSessionIconHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            /**
             * Update the icon of a session.
             */
            int sessionId = (int) args[0];
            if (sessionId != -1) {
                // The icon is cast only for a valid id, so a call with -1 never reads args[1].
                Bitmap bitmap = (Bitmap) args[1];
                PackageInstallerProxy.getInstance().updateSessionAppIcon2(sessionId, bitmap);
            }
            setResult(null);
            return true;
        }
    }

    private static class UpdateSessionLabelHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            /**
             * Update the label of a session.
             */
            int sessionId = (int) args[0];
            if (sessionId != -1) {
                String label = (String) args[1];
                PackageInstallerProxy.getInstance().updateSessionAppLabel2(sessionId, label);
            }
            setResult(null);
            return true;
        }
    }

    private static class GetSessionInfoHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            /**
             * Session info for a single session, null for an invalid session ID.
             */
            int sessionId = (int) args[0];

            // Id -1 yields null without asking the proxy, matching the invalid-session rule stated
            // above.
            if (sessionId == -1) {
                setResult(null);
            } else {
                setResult(PackageInstallerProxy.getInstance().getSessionInfo2(sessionId));
            }
            return true;
        }
    }

    private static class UninstallHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            /**
             * Request to uninstall an application package.
             */
            IntentSender intentSender = null;
            // Argument positions depend on the SDK level. On Android 8, for example, args[0] is a
            // VersionedPackage and args[3] the IntentSender; below Android 6 the sender is at
            // args[2] and args[0] is a plain String.
            if (SdkChecks.isAndroid6OrLater()) {
                intentSender = (IntentSender) args[3];
            } else {
                intentSender = (IntentSender) args[2];
            }
            String packageName = null;
            // From Android 8 the package name is taken from the VersionedPackage; earlier levels
            // pass it as a String.
            if (SdkChecks.isAndroid8OrLater()) {
                VersionedPackage versionedPackage = (VersionedPackage) args[0];
                packageName = versionedPackage.getPackageName();
            } else {
                packageName = (String) args[0];
            }
            // No outcome is returned from this call; it completes with null after uninstall2.
            PackageInstallerProxy.getInstance().uninstall2(packageName, intentSender);
            setResult(null);
            return true;
        }
    }

    private static class SetPermissionsResultHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            /**
             * Forward the permission result of a session.
             */
            int sessionId = (int) args[0];
            if (sessionId != -1) {
                // The accepted flag is unboxed from the argument only when the id is valid.
                boolean accepted = (boolean) args[1];
                PackageInstallerProxy.getInstance().setPermissionsResult2(sessionId, accepted);
            }
            setResult(null);
            return true;
        }
    }

    private static class UnregisterCallbackHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            /**
             * Unregister an existing session callback.
             */
            IPackageInstallerCallback callback = (IPackageInstallerCallback) args[0];

            // Passes the caller's callback object itself to the proxy; no session id is involved,
            // so there is no -1 check.
            PackageInstallerProxy.getInstance().unregisterCallback2(callback);
            setResult(null);
            return true;
        }
    }

    private static class RegisterCallbackHook extends MethodHook {

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            /**
             * Register a session callback.
             */
            IPackageInstallerCallback callback = (IPackageInstallerCallback) args[0];

            // Same shape as unregistering: the received callback object goes to registerCallback2
            // unchanged.
            PackageInstallerProxy.getInstance().registerCallback2(callback);
            setResult(null);
            return true;
        }
    }


    private static class GetAllSessionsHook extends MethodHook {

        /**
         * Reads no arguments and returns whatever getAllSessions2 produces.
         */
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            /**
             * Returns all the sessions.
             */
            setResult(PackageInstallerProxy.getInstance().getAllSessions2());
            return true;
        }
    }

    private static class GetMySessionsHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context context) {
            /**
             * Returns the sessions of the given package.
             */
            String packageName = (String) args[0];
            // The package argument is passed straight to getMySessions2 without any check.
            setResult(PackageInstallerProxy.getInstance().getMySessions2(packageName));
            return true;
        }
    }
}
