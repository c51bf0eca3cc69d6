/*
 * Forwards PackageInstaller session calls from hosted apps to a daemon installer service reached
 * through bindDaemon(). Session parameters go out as CSessionParams and come back as CSessionInfo,
 * which is turned into the platform SessionInfo. Most session calls also pass the current user id
 * from PlugManager. RemoteExceptions are logged, and the methods then return -1, null or an empty
 * list instead of throwing.
 */
package com.py.chaos.plug.manager;

import android.content.IntentSender;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.py.chaos.host.ipc.ICPackageInstaller;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.packageinstaller.CSessionInfo;
import com.py.chaos.parcel.packageinstaller.CSessionParams;

import java.util.ArrayList;
import java.util.List;

import ref.android.content.pm.ParceledListSliceJBMR2;

public class PackageInstallerProxy extends ManagerBase<ICPackageInstaller> {

    public PackageInstallerProxy() {
        super(StubIntents.INSTALLER_SERVICE);
    }

    /**
     * volatile so the double-checked creation in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile PackageInstallerProxy instance;

    public static PackageInstallerProxy getInstance() {
        if (instance == null) {
            synchronized (PackageInstallerProxy.class) {
                if (instance == null) {
                    instance = new PackageInstallerProxy();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the daemon's session id, or -1 when the remote call fails.
     */
    public int createSession2(PackageInstaller.SessionParams params, String installerPackageName) {
        try {
            return bindDaemon().createSession(CSessionParams.create(params), installerPackageName, PlugManager.getInstance().getUserId());
        } catch (RemoteException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Null both when the daemon knows no such session and when the call fails.
     */
    public PackageInstaller.SessionInfo getSessionInfo2(int sessionId) {
        try {
            CSessionInfo sessionInfo = bindDaemon().getSessionInfo(sessionId);
            if (sessionInfo != null) {
                return sessionInfo.toSessionInfo();
            }
            return null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public IPackageInstallerSession openSession2(int sessionId) {
        try {
            return bindDaemon().openSession(sessionId, PlugManager.getInstance().getUserId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void updateSessionAppLabel2(int sessionId, String appLabel){
        try {
            bindDaemon().updateSessionAppLabel(sessionId, appLabel, PlugManager.getInstance().getUserId());
        } catch (RemoteException e) { e.printStackTrace(); }
    }

    public void updateSessionAppIcon2(int sessionId, Bitmap appIcon){
        try {
            bindDaemon().updateSessionAppIcon(sessionId, appIcon, PlugManager.getInstance().getUserId());
        } catch (RemoteException e) { e.printStackTrace(); }
    }

    public void abandonSession2(int sessionId){
        try {
            bindDaemon().abandonSession(sessionId, PlugManager.getInstance().getUserId());
        } catch (RemoteException e) { e.printStackTrace(); }
    }


    /**
     * Converts each CSessionInfo and wraps the list in a ParceledListSlice created through its
     * reflected constructor. A RemoteException during iteration returns whatever was converted up
     * to that point.
     */
    public Object getMySessions2(String installerPackageName){
        List<PackageInstaller.SessionInfo> sessions = new ArrayList<>();
        try {
            for(CSessionInfo info: bindDaemon().getMySessions(installerPackageName)){
                sessions.add(info.toSessionInfo());
            }
        }catch (RemoteException e) { e.printStackTrace(); }
        return ParceledListSliceJBMR2.ctor.newInstance(sessions);
    }

    /**
     * Same conversion as getMySessions2, but over every session the daemon reports, with no user
     * id or installer filter passed.
     */
    public Object getAllSessions2(){
        List<PackageInstaller.SessionInfo> sessions = new ArrayList<>();
        try {
            for(CSessionInfo info: bindDaemon().getAllSessions()){
                sessions.add(info.toSessionInfo());
            }
        }catch (RemoteException e) { e.printStackTrace(); }
        return ParceledListSliceJBMR2.ctor.newInstance(sessions);
    }

    public void registerCallback2(IPackageInstallerCallback callback){
        try {
            bindDaemon().registerCallback(callback, PlugManager.getInstance().getUserId());
        } catch (RemoteException e) { e.printStackTrace(); }
    }

    /**
     * Unlike registerCallback2, no user id is passed when unregistering.
     */
    public void unregisterCallback2(IPackageInstallerCallback callback){
        try {
            bindDaemon().unregisterCallback(callback);
        } catch (RemoteException e) { e.printStackTrace(); }
    }

    public void uninstall2(String packageName, IntentSender statusReceiver){
        try {
            bindDaemon().uninstall(packageName, statusReceiver);
        } catch (RemoteException e) { e.printStackTrace(); }
    }

    public void setPermissionsResult2(int sessionId, boolean accepted){
        try {
            bindDaemon().setPermissionsResult(sessionId, accepted);
        } catch (RemoteException e) { e.printStackTrace(); }
    }


}
