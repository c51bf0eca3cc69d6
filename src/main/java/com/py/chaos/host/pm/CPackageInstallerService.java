package com.py.chaos.host.pm;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.IPackageInstallerCallback;
import android.content.pm.IPackageInstallerSession;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.py.chaos.host.ipc.ICPackageInstaller;
import com.py.chaos.os.CRuntime;
import com.py.chaos.parcel.packageinstaller.CSessionInfo;
import com.py.chaos.parcel.packageinstaller.CSessionParams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ref.android.content.pm.PackageInstallerSession;

/** The clones' PackageInstaller sessions, kept by the device's own installer on the host's behalf. */
public class CPackageInstallerService extends ICPackageInstaller.Stub {

    static CPackageInstallerService instance;

    public static CPackageInstallerService get() {
        synchronized (CPackageInstallerService.class) {
            if (instance == null) {
                instance = new CPackageInstallerService();
            }
            return instance;
        }
    }

    /** session id -> the clone's installer package name */
    private final Map<Integer, String> installers = new HashMap<>();
    private final Map<IBinder, PackageInstaller.SessionCallback> callbacks = new HashMap<>();

    private static PackageInstaller installer() {
        return CRuntime.hostContext.getPackageManager().getPackageInstaller();
    }

    private CSessionInfo toCSessionInfo(PackageInstaller.SessionInfo info) {
        if (info == null) {
            return null;
        }
        CSessionInfo c = CSessionInfo.create(info);
        synchronized (installers) {
            if (installers.containsKey(info.sessionId)) {
                c.installerPackageName = installers.get(info.sessionId);
            }
        }
        return c;
    }

    @Override
    public int createSession(CSessionParams params, String installerPackageName, int userId) {
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(params.mode);
        p.installFlags = params.installFlags;
        p.installLocation = params.installLocation;
        p.sizeBytes = params.sizeBytes;
        p.appPackageName = params.appPackageName;
        p.appIcon = params.appIcon;
        p.appLabel = params.appLabel;
        p.originatingUri = params.originatingUri;
        p.referrerUri = params.referrerUri;
        p.abiOverride = params.abiOverride;
        try {
            int sessionId = installer().createSession(p);
            synchronized (installers) {
                installers.put(sessionId, installerPackageName);
            }
            return sessionId;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public CSessionInfo getSessionInfo(int sessionId) {
        return toCSessionInfo(installer().getSessionInfo(sessionId));
    }

    @Override
    public IPackageInstallerSession openSession(int sessionId, int userId) {
        try {
            return PackageInstallerSession.mSession.get(installer().openSession(sessionId));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void updateSessionAppLabel(int sessionId, String appLabel, int userId) {
        installer().updateSessionAppLabel(sessionId, appLabel);
    }

    @Override
    public void updateSessionAppIcon(int sessionId, Bitmap appIcon, int userId) {
        installer().updateSessionAppIcon(sessionId, appIcon);
    }

    @Override
    public void abandonSession(int sessionId, int userId) {
        installer().abandonSession(sessionId);
        synchronized (installers) {
            installers.remove(sessionId);
        }
    }

    @Override
    public List<CSessionInfo> getMySessions(String installerPackageName) {
        List<CSessionInfo> list = new ArrayList<>();
        for (PackageInstaller.SessionInfo info : installer().getMySessions()) {
            CSessionInfo c = toCSessionInfo(info);
            if (installerPackageName != null && installerPackageName.equals(c.installerPackageName)) {
                list.add(c);
            }
        }
        return list;
    }

    @Override
    public List<CSessionInfo> getAllSessions() {
        List<CSessionInfo> list = new ArrayList<>();
        for (PackageInstaller.SessionInfo info : installer().getAllSessions()) {
            list.add(toCSessionInfo(info));
        }
        return list;
    }

    @Override
    public void registerCallback(final IPackageInstallerCallback callback, int userId) {
        PackageInstaller.SessionCallback sessionCallback = new PackageInstaller.SessionCallback() {
            @Override
            public void onCreated(int sessionId) {
                try {
                    callback.onSessionCreated(sessionId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onBadgingChanged(int sessionId) {
                try {
                    callback.onSessionBadgingChanged(sessionId);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onActiveChanged(int sessionId, boolean active) {
                try {
                    callback.onSessionActiveChanged(sessionId, active);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onProgressChanged(int sessionId, float progress) {
                try {
                    callback.onSessionProgressChanged(sessionId, progress);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished(int sessionId, boolean success) {
                try {
                    callback.onSessionFinished(sessionId, success);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        synchronized (callbacks) {
            callbacks.put(callback.asBinder(), sessionCallback);
        }
        try {
            callback.asBinder().linkToDeath(() -> unregisterCallback(callback), 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        installer().registerSessionCallback(sessionCallback, new Handler(Looper.getMainLooper()));
    }

    @Override
    public void unregisterCallback(IPackageInstallerCallback callback) {
        PackageInstaller.SessionCallback sessionCallback;
        synchronized (callbacks) {
            sessionCallback = callbacks.remove(callback.asBinder());
        }
        if (sessionCallback != null) {
            installer().unregisterSessionCallback(sessionCallback);
        }
    }

    @Override
    public void uninstall(String packageName, IntentSender statusReceiver) {
        CPackageManagerService pms = CPackageManagerService.get();
        int status = PackageInstaller.STATUS_FAILURE;
        if (pms.getCPackage(packageName) != null && pms.uninstallPackage(packageName) == 0) {
            status = PackageInstaller.STATUS_SUCCESS;
        }
        if (statusReceiver == null) {
            return;
        }
        Intent fillIn = new Intent();
        fillIn.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
        fillIn.putExtra(PackageInstaller.EXTRA_STATUS, status);
        try {
            statusReceiver.sendIntent(CRuntime.hostContext, 0, fillIn, null, null);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPermissionsResult(int sessionId, boolean accepted) {
        installer().setPermissionsResult(sessionId, accepted);
    }
}
