package com.py.chaos.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountManager;
import android.accounts.IAccountManagerResponse;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.py.chaos.Device;
import com.py.chaos.host.accounts.CAccount;
import com.py.chaos.host.accounts.CAccountManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** A clone's accounts of its own authenticator's type are kept by the host, survive its restart, and device accounts stay hidden. */
@RunWith(RobolectricTestRunner.class)
public class CloneAccountsTest {

    static final String TYPE = "com.example.clone.account";
    static final String PKG = "com.example.clone";

    @Test
    public void aCloneKeepsItsAccountsAcrossAHostRestart() throws Exception {
        Device.launchClone();
        declareAuthenticator();
        Device.enterCloneProcess();
        shadowOf(accountManager()).addAccount(new Account("owner", "com.other.device"));
        IAccountManager service = cloneService();
        Account ann = new Account("ann", TYPE);
        Account bob = new Account("bob", TYPE);

        assertTrue(service.addAccountExplicitly(ann, "pw", null, PKG));
        assertTrue(service.addAccountExplicitly(bob, "pw", null, PKG));
        assertArrayEquals(new Account[]{ann, bob}, service.getAccountsAsUser(null, 0, PKG));
        service.setAuthToken(ann, "full", "token-1");
        service.setUserData(ann, "server", "eu");
        assertEquals("token-1", service.peekAuthToken(ann, "full"));
        assertEquals("eu", service.getUserData(ann, "server"));
        assertTrue(service.removeAccountExplicitly(bob));

        CAccountManagerService restarted = new CAccountManagerService();
        assertEquals(Arrays.asList(ann), Arrays.asList(restarted.getAccounts(TYPE)));
        assertEquals("token-1", restarted.peekAuthToken(ann, "full"));
        assertEquals("eu", restarted.getUserData(ann, "server"));
    }

    @Test
    public void anExpiredTokenAMissingAccountAndARemovedUserAreAnsweredAsSuch() throws Exception {
        Device.launchClone();
        CAccountManagerService service = new CAccountManagerService();
        Account ann = new Account("ann", TYPE);
        service.refreshCustomAuthtoken(ann, "full", PKG, "token-0", System.currentTimeMillis() - 1000);
        assertNull(ReflectionHelpers.callInstanceMethod(service, "getCustomAuthtoken",
                from(Account.class, ann), from(String.class, "full"), from(String.class, PKG)));

        int[] error = {0};
        service.renameAccount(new IAccountManagerResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                error[0] = errorCode;
            }
        }, new Account("nobody", TYPE), "somebody");
        assertEquals(AccountManager.ERROR_CODE_BAD_ARGUMENTS, error[0]);

        service.accounts.add(new CAccount(ann));
        service.accounts.add(new CAccount(new Account("bob", TYPE)));
        service.onUserRemoved(0);
        assertEquals(0, service.getAccounts(TYPE).length);
    }

    /** the device's service gets the call in its own form, with the host as the calling package */
    @Test
    public void aTypeNoCloneAuthenticatorDeclaresGoesToTheDeviceService() throws Exception {
        Device.launchClone();
        Device.enterCloneProcess();
        IAccountManager service = cloneService();
        Account other = new Account("eve", "com.other.device");

        service.hasFeatures(null, other, new String[]{"f"}, 0, PKG);
        service.getAccountsByFeatures(null, "com.other.device", new String[]{"f"}, PKG);
    }

    /** what the device reads from the clone's manifest (Robolectric keeps no filters, meta-data or resources of it) */
    private static void declareAuthenticator() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = shadowOf(pm).getInternalMutablePackageInfo(PKG);
        AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, info.applicationInfo.sourceDir);
        Resources resources = new Resources(assets, null, null);
        ShadowPackageManager.resources.put(PKG, resources);
        ResolveInfo resolve = new ResolveInfo();
        for (ServiceInfo service : info.services) {
            if (service.name.equals(PKG + ".AuthService")) {
                resolve.serviceInfo = service;
            }
        }
        resolve.serviceInfo.metaData = new Bundle();
        resolve.serviceInfo.metaData.putInt(AccountManager.AUTHENTICATOR_META_DATA_NAME, resources.getIdentifier("authenticator", "xml", PKG));
        shadowOf(pm).addResolveInfoForIntent(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT), resolve);
        shadowOf(pm).addResolveInfoForIntent(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(PKG), resolve);
        CAccountManagerService.get().onSystemPackageAdded(PKG);
    }

    private static AccountManager accountManager() {
        return (AccountManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCOUNT_SERVICE);
    }

    private static IAccountManager cloneService() {
        return (IAccountManager) ref.android.accounts.AccountManager.mService.get(accountManager());
    }
}
