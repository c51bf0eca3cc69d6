package com.py.chaos.host.ipc;

import android.content.IntentSender;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageInstallerSession;
import android.graphics.Bitmap;
import com.py.chaos.parcel.packageinstaller.CSessionInfo;
import com.py.chaos.parcel.packageinstaller.CSessionParams;

interface ICPackageInstaller {
    int createSession(in CSessionParams params, String installerPackageName, int userId);
    CSessionInfo getSessionInfo(int sessionId);
    IPackageInstallerSession openSession(int sessionId, int userId);
    void updateSessionAppLabel(int sessionId, String appLabel, int userId);
    void updateSessionAppIcon(int sessionId, in Bitmap appIcon, int userId);
    void abandonSession(int sessionId, int userId);
    List<CSessionInfo> getMySessions(String installerPackageName);
    List<CSessionInfo> getAllSessions();
    void registerCallback(IPackageInstallerCallback callback, int userId);
    void unregisterCallback(IPackageInstallerCallback callback);
    void uninstall(String packageName, in IntentSender statusReceiver);
    void setPermissionsResult(int sessionId, boolean accepted);
}
