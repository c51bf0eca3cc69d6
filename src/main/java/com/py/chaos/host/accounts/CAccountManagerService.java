/*
 * Implements an account-manager binder service that keeps its own CAccount records, persists them
 * by marshalling a Parcel to the file from AccountFiles, and merges them with the host
 * AccountManager's accounts when listing. Calls that need an authenticator look up an
 * AuthenticatorInfo in the registry, which is filled from host services answering the
 * android.accounts.AccountAuthenticator intent. They then create a Session that registers in
 * sessions, binds the authenticator service, calls run() once connected, and relays the
 * authenticator's reply to the caller's IAccountManagerResponse before closing. PackageObserver
 * callbacks prune registry entries and stored accounts when authenticator packages change, and
 * most account mutations happen under the accounts list's monitor followed by saveToFile.
 */
package com.py.chaos.host.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.accounts.IAccountManagerResponse;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.py.chaos.R;
import com.py.chaos.util.FileRedirector;
import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.host.ipc.ICAccountManager;
import com.py.chaos.host.pm.CPackageManagerService;
import com.py.chaos.host.pm.PackageObserver;
import com.py.chaos.host.service.IBindServiceProxy;
import com.py.chaos.os.AccountFiles;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.CPackageLite;
import com.py.chaos.parcel.StubAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import ref.RefMethod;
import ref.com.android.internal.R_Hide;

/**
 * Singleton reached through get(). The constructor registers a broadcast redirect, loads host
 * authenticators, starts the handler thread, reads the saved accounts and subscribes to package
 * events, in that order. readFromFile checks each stored account against the registry, so the
 * registry must already be filled.
 */
public class CAccountManagerService extends ICAccountManager.Stub implements PackageObserver {

    /**
     * Created lazily by get() while holding the class monitor.
     */
    static CAccountManagerService instance;
    /**
     * Accounts kept by this service. The list object is also the monitor guarding reads and writes
     * of the accounts and of the persisted file, and getAccount takes it again reentrantly.
     */
    public List<CAccount> accounts = new ArrayList<>();
    /**
     * Bound to the AccountThread looper; carries session timeout messages (what 3) to
     * Session.onTimedOut.
     */
    AccountHandler handler;
    /**
     * Wall-clock millis of the last CHECKIN_NOW broadcast. It is stored as the trailing long of
     * the account file and compared against a 43,200,000 ms (12 hour) window in
     * sendBroadcastCheckInNow.
     */
    long lastCheckinTime;
    /**
     * Cached tokens for authenticators that declare customTokens. They are kept in memory only,
     * since saveToFile does not write them, and readFromFile clears them. Entries are matched
     * through AccountToken.equals, and expired ones are pruned lazily during lookup.
     */
    private LinkedList<AccountToken> customTokens = new LinkedList<AccountToken>();
    /**
     * Maps an account type to every AuthenticatorInfo that declares it. Several packages may
     * declare the same type, so each type holds a list.
     */
    private AuthenticatorRegistry registry = new AuthenticatorRegistry();

    /**
     * Open sessions keyed by Session.toString(). close() uses removal from this map to tell
     * whether a session has already been closed.
     */
    public LinkedHashMap<String, Session> sessions = new LinkedHashMap();
    /**
     * Host AccountManager, used to list system accounts and authenticator types that are merged
     * into this service's answers.
     */
    private AccountManager accountManager = (AccountManager) CRuntime.hostContext.getSystemService("account");
    private NotificationManager notificationManager =
            (NotificationManager) CRuntime.hostContext.getSystemService("notification");

    public CAccountManagerService() {
        // Passes LOGIN_ACCOUNTS_CHANGED to addRedirectAction; notifyAccountChange later broadcasts
        // this same action.
        CActivityManagerService.get().addRedirectAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
        // A null package loads every host service answering the authenticator action, replacing
        // whatever the registry held.
        synchronized (registry) {
            registry.authenticators.clear();
            initSystemAccountAuthenticator(null);
        }
        // The handler must exist before any session schedules or cancels a timeout.
        initMessageHandler();
        // Runs after the registry is filled, because stored accounts whose type has no
        // authenticator accepted by isPlug are dropped while reading.
        readFromFile();
        // Subscribing last means package callbacks cannot act on a half-loaded account list or
        // registry.
        CPackageManagerService.get().addPackageObserver(this);
    }

    /**
     * Builds a tag from user 0, account name and type; for example, name "user1" and type
     * "com.example" give "0_user1_com.example". cancelNotification and notifyNotification pair
     * this tag with notification id 256, so a rename must cancel before the name changes.
     */
    private static final String getNotificationTag(Account account) {
        return String.format("%1$d_%2$s_%3$s", 0, account.name, account.type);
    }

    /**
     * The class monitor ensures a single instance; the first caller pays for the whole
     * constructor, including reading the account file.
     */
    public static CAccountManagerService get() {
        synchronized (CAccountManagerService.class) {
            if (instance == null) {
                instance = new CAccountManagerService();
            }
            return instance;
        }
    }

    /**
     * Returns false for a null account or when the name/type pair is already stored. Only
     * String-valued extras are copied into userData; other value types are ignored. After adding,
     * it saves, broadcasts the change and tells CActivityManagerService about the new type.
     */
    private boolean addAccountExplicitlyWithVisibilityLocked(Account account, String password, Bundle extras,
                                                             Map<String, Integer> visibility) {
        if (account == null) {
            return false;
        }
        synchronized (accounts) {
            if (getAccount(account.name, account.type) != null) {
                return false;
            }
            CAccount cAccount = new CAccount(account);
            cAccount.password = password;
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value instanceof String) {
                        cAccount.userData.put(key, (String) value);
                    }
                }
            }
            // Visibility is applied before the account joins the list, so the saved file already
            // contains it.
            setAccountVisibility(cAccount, visibility);
            accounts.add(cAccount);
            saveToFile();
            notifyAccountChange();
            CActivityManagerService.get().onNewAccountAdded(cAccount.type);
            return true;
        }
    }

    /**
     * Reads the account-authenticator attributes through R_Hide's styleable ids. Missing resource
     * ids default to 0 and customTokens to false. The result is null when accountType is empty, so
     * such entries never reach the registry, and the TypedArray is recycled in finally even on
     * that early return.
     */
    private AuthenticatorDescription createAuthenticatorDescription(Resources resources, String packageName,
                                                                    AttributeSet attributeSet) {
        TypedArray attributes = resources.obtainAttributes(attributeSet,
                R_Hide.styleable.AccountAuthenticator.get());
        try {
            String typeName = attributes
                    .getString(R_Hide.styleable.AccountAuthenticator_accountType.get());
            int labelId = attributes
                    .getResourceId(R_Hide.styleable.AccountAuthenticator_label.get(), 0);
            int iconId = attributes
                    .getResourceId(R_Hide.styleable.AccountAuthenticator_icon.get(), 0);
            int smallIconId = attributes
                    .getResourceId(R_Hide.styleable.AccountAuthenticator_smallIcon.get(), 0);
            int prefId = attributes
                    .getResourceId(R_Hide.styleable.AccountAuthenticator_accountPreferences.get(), 0);
            boolean customTokens = attributes
                    .getBoolean(R_Hide.styleable.AccountAuthenticator_customTokens.get(), false);
            if (TextUtils.isEmpty(typeName)) {
                return null;
            }
            return new AuthenticatorDescription(typeName, packageName, labelId, iconId, smallIconId,
                    prefId, customTokens);
        } finally {
            attributes.recycle();
        }
    }

    /**
     * Dereferences name and type, so a null account throws NullPointerException.
     */
    private CAccount getAccount(Account account) {
        return getAccount(account.name, account.type);
    }

    /**
     * Returns the first registered AuthenticatorInfo for the type whose package passes isPlug, or
     * null. isManagedAccount and every authenticator-backed call depend on it, so a type
     * registered only by packages failing isPlug is treated as unknown and reported as
     * "account.type does not exist".
     */
    private AuthenticatorInfo getAuthenticatorConfiguration(String type) {
        synchronized (registry) {
            List<AuthenticatorInfo> list = registry.authenticators.get(type);
            CPackageManagerService packageManagerService = CPackageManagerService.get();
            if (list == null) {
                return null;
            }
            for (AuthenticatorInfo authenticatorInfo : list) {
                if (packageManagerService.isPlug(authenticatorInfo.description.packageName)) {
                    return authenticatorInfo;
                }
            }
            return null;
        }
    }

    /**
     * Linear scan that also prunes. A token with a positive expiry earlier than now is removed
     * when reached, while an expiry of 0 or less never expires. Example: with now=1000, a token
     * with expiry 500 is removed and one with expiry 0 is kept. Tokens after the first match are
     * not examined.
     */
    private String getCustomAuthtoken(Account account, String type, String pkgname) {
        long currentTimeMillis = System.currentTimeMillis();
        AccountToken wanted = new AccountToken(account, type, pkgname);
        synchronized (customTokens) {
            Iterator<AccountToken> it = customTokens.iterator();
            while (true) {
                if (it.hasNext()) {
                    AccountToken token = it.next();
                    if (token.expiry > 0 && token.expiry < currentTimeMillis) {
                        it.remove();
                        continue;
                    }
                    if (token.equals(wanted)) {
                        return token.token;
                    }
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * The thread is started before getLooper, which waits until the thread's looper exists.
     */
    private void initMessageHandler() {
        HandlerThread handlerThread = new HandlerThread("AccountThread");
        handlerThread.start();
        handler = new AccountHandler(handlerThread.getLooper());
    }

    /**
     * Appends the parsed host authenticators to the registry, optionally limited to one package.
     * Because entries are appended, callers reloading a package first remove its old entries. Any
     * exception from the query is swallowed, which can leave the registry without that package's
     * entries.
     */
    private void initSystemAccountAuthenticator(String packageName) {
        Intent intent = new Intent("android.accounts.AccountAuthenticator");
        if (!TextUtils.isEmpty(packageName)) {
            intent.setPackage(packageName);
        }
        try {
            loadAuthenticatorConfigurations(CRuntime.hostContext.getPackageManager()
                            .queryIntentServices(intent, 640),
                    registry.authenticators, new DefaultResourceLoader());
        } catch (Exception e) {
        }
    }

    /**
     * Scans the stored accounts; the caller must hold the accounts monitor, since accounts are
     * removed through the iterator. The scan acts only when isIndependentPackage(packageName)
     * equals independent. An account whose type has no list or an empty list is removed. When
     * replaced is false, entries of the package are also stripped from the type's list, and the
     * account goes if the list empties. Example: independent=false, non-independent package P,
     * account of type T with list [P], replaced=false: P's entry is removed, the list empties and
     * the account is dropped.
     */
    private boolean isAccountRemoveByAuthenticatorChange(String packageName, boolean independent, boolean replaced) {
        boolean changed = false;
        Iterator<CAccount> it = accounts.iterator();
        while (true) {
            if (!it.hasNext()) {
                return changed;
            }
            CAccount account = it.next();
            if (independent == CPackageManagerService.get().isIndependentPackage(packageName)) {
                synchronized (registry) {
                    List<AuthenticatorInfo> list = registry.authenticators.get(account.type);
                    if (list == null || list.isEmpty()) {
                        it.remove();
                    } else {
                        if (!replaced) {
                            synchronized (list) {
                                Iterator<AuthenticatorInfo> it2 = list.iterator();
                                while (it2.hasNext()) {
                                    if (it2.next().serviceInfo.packageName.equals(packageName)) {
                                        it2.remove();
                                    }
                                }
                            }
                            if (list.isEmpty()) {
                                it.remove();
                            }
                        }
                    }
                    // Set for every account visited while the package flag matches, whether or not
                    // anything was removed, so the caller then rewrites the file.
                    changed = true;
                }
            }
        }

    }

    /**
     * These two legacy keys are accepted as visibility keys even though they are not package
     * names.
     */
    private boolean isAccountVisibleKeyLegacy(String key) {
        return "android:accounts:key_legacy_visible".equals(key) || "android:accounts:key_legacy_not_visible"
                .equals(key);
    }

    /**
     * Yes/no form of the authenticator lookup, checked on serviceInfo.packageName. readFromFile
     * keeps only accounts whose type has at least one authenticator passing isPlug.
     */
    private boolean isAuthenticatorContainsPlugin(CAccount cAccount) {
        synchronized (registry.authenticators) {
            List<AuthenticatorInfo> list = registry.authenticators.get(cAccount.type);
            if (list == null) {
                return false;
            }
            synchronized (list) {
                for (AuthenticatorInfo info : list) {
                    if (CPackageManagerService.get().isPlug(info.serviceInfo.packageName)) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    /**
     * For each resolved service, loads its android.accounts.AccountAuthenticator meta-data XML and
     * handles only a root element named account-authenticator. Parsed descriptions are appended to
     * their type's list, which is created on first use; entries for the same service are not
     * de-duplicated. A failure on one service is printed and the loop moves on to the next.
     */
    private void loadAuthenticatorConfigurations(List<ResolveInfo> list, Map<String, List<AuthenticatorInfo>> map,
                                                 ResourceLoader resourceLoader) {
        AuthenticatorDescription description;
        if (list != null) {
            for (ResolveInfo info : list) {
                try {
                    XmlResourceParser parser = resourceLoader.loadXmlMetaData(CRuntime.hostContext, info.serviceInfo,
                            "android.accounts.AccountAuthenticator");
                    if (parser != null) {
                        AttributeSet attributeSet = Xml.asAttributeSet(parser);
                        int next = 0;
                        // Advances to the first START_TAG, or stops at END_DOCUMENT. In that case
                        // getName is null, so the root name check below fails and nothing is
                        // added.
                        do {
                            next = parser.next();
                            if (next == XmlPullParser.END_DOCUMENT) {
                                break;
                            }
                        } while (next != XmlPullParser.START_TAG);
                        if ("account-authenticator".equals(parser.getName())) {
                            description = createAuthenticatorDescription(resourceLoader
                                    .getResources(CRuntime.hostContext, info.serviceInfo.applicationInfo), info.serviceInfo.packageName,
                                    attributeSet);
                            if (description != null) {
                                // Lists are created lazily per type, so the map only holds types
                                // that have at least one parsed authenticator, until entries are
                                // removed.
                                List<AuthenticatorInfo> infos = map.get(description.type);
                                if (infos == null) {
                                    ArrayList arrayList = new ArrayList();
                                    map.put(description.type, arrayList);
                                    infos = arrayList;
                                }
                                infos.add(new AuthenticatorInfo(description, info.serviceInfo));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each account-set change broadcasts LOGIN_ACCOUNTS_CHANGED and forces a CHECKIN_NOW
     * broadcast, which also rewrites the file to store the new lastCheckinTime.
     */
    private void notifyAccountChange() {
        CActivityManagerService.get().sendBroadcastAsUser(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        sendBroadcastCheckInNow(true);
    }

    /**
     * Hands a ready bundle straight to the caller without a session; a RemoteException from a dead
     * caller is ignored.
     */
    private void onResult(String tag, IAccountManagerResponse accountManagerResponse, Bundle bundle) {
        if (bundle == null) {
            Exception exception = new Exception();
        }
        try {
            accountManagerResponse.onResult(bundle);
        } catch (RemoteException remoteException) {
        }
    }

    /**
     * Reads the file saved by saveToFile: a leading int, the account count, each CAccount, then
     * lastCheckinTime. Nothing happens if the file is absent. If fewer bytes are read than the
     * file length, the lists stay empty. Accounts whose type has no authenticator passing isPlug
     * are dropped, and the file is rewritten at once so they are not read again. Errors are
     * printed, and whatever was read so far is kept.
     */
    private void readFromFile() {
        File accountFile = AccountFiles.getAccountFile();
        if (accountFile.exists()) {
            // Clearing here means a present file fully replaces the in-memory state, custom tokens
            // included.
            accounts.clear();
            customTokens.clear();
            Parcel obtain = Parcel.obtain();
            FileInputStream fileInputStream = null;
            try {
                fileInputStream = new FileInputStream(accountFile);
                byte[] bytes = new byte[(int) accountFile.length()];
                if (fileInputStream.read(bytes) == bytes.length) {
                    obtain.unmarshall(bytes, 0, bytes.length);
                    obtain.setDataPosition(0);
                    // Skips the leading int that saveToFile writes before the count.
                    obtain.readInt();
                    int count = obtain.readInt();
                    boolean dropped = false;
                    for (int i = 0; i < count; i++) {
                        CAccount account = CAccount.CREATOR.createFromParcel(obtain);
                        if (!isAuthenticatorContainsPlugin(account)) {
                            dropped = true;
                        } else {
                            accounts.add(account);
                        }
                    }
                    // The trailing long must be read after every account, matching saveToFile's
                    // write order.
                    lastCheckinTime = obtain.readLong();
                    if (dropped) {
                        saveToFile();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                obtain.recycle();
                FileRedirector.closeQuietly(fileInputStream);
            }
        }
    }

    /**
     * Drops every registry entry whose service belongs to the package. Emptied lists stay under
     * their type keys, and isAccountRemoveByAuthenticatorChange treats an empty list like a
     * missing one.
     */
    private void removeSystemConfig(String packageName) {
        synchronized (registry.authenticators) {
            for (Map.Entry<String, List<AuthenticatorInfo>> entry : registry.authenticators.entrySet()) {
                List<AuthenticatorInfo> value = entry.getValue();
                if (value != null) {
                    Iterator<AuthenticatorInfo> it = value.iterator();
                    while (it.hasNext()) {
                        if (it.next().serviceInfo.packageName.equals(packageName)) {
                            it.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the stored account matching name and type and returns true; returns false when none
     * is stored, so host-only accounts are untouched. Called by removeAccountExplicitly and by
     * RemoveAccountSession once the authenticator allows removal.
     */
    public boolean removeAccountInternal(Account account) {
        synchronized (accounts) {
            boolean removed;
            CAccount cAccount = getAccount(account);
            if (cAccount != null) {
                removed = true;
                accounts.remove(cAccount);
                notifyAccountChange();
                saveToFile();
            } else {
                removed = false;
            }
            return removed;
        }
    }

    /**
     * Cancels the old notification first, because its tag embeds the old name. It keeps the old
     * name in previousName, saves, and points cached custom tokens at the new Account so they stay
     * usable. Returns null when the account is not stored.
     */
    private Account renameAccountLocked(Account account, String newName) {
        cancelNotification(account);
        synchronized (accounts) {
            CAccount cAccount = getAccount(account);
            if (cAccount != null) {
                cAccount.previousName = cAccount.name;
                cAccount.name = newName;
                saveToFile();
                Account renamed = new Account(cAccount.name, cAccount.type);
                synchronized (customTokens) {
                    for (AccountToken accountToken : customTokens) {
                        if (accountToken.account.equals(account)) {
                            accountToken.account = renamed;
                        }
                    }
                }
                notifyAccountChange();
                return renamed;
            }
            return null;
        }
    }

    /**
     * Sends CHECKIN_NOW when forced, or when now and lastCheckinTime differ by more than 12 hours
     * in either direction, since Math.abs also catches a clock set backwards. Example: last=0 and
     * now=43,200,001 sends; now=43,200,000 does not. The new time is saved before the broadcast.
     */
    private void sendBroadcastCheckInNow(boolean force) {
        long currentTimeMillis = System.currentTimeMillis();
        if (force || Math.abs(currentTimeMillis - lastCheckinTime) > 43200000L) {
            lastCheckinTime = currentTimeMillis;
            saveToFile();
            CActivityManagerService.get().sendBroadcastAsUser(new Intent("android.server.checkin.CHECKIN_NOW"));
        }
    }

    /**
     * Merges requested visibilities into the account; a null map changes nothing. An entry applies
     * only when its key is non-empty and is either a legacy key or passes isPlug or
     * isIndependentPackage; entries with null values are skipped. Returns true for any accepted
     * non-null value, even when it equals the stored one.
     */
    private boolean setAccountVisibility(CAccount cAccount, Map<String, Integer> map) {
        boolean changed = false;
        if (map != null) {
            // An existing but empty map is replaced by a fresh one, so an empty map and null end
            // in the same state.
            if (cAccount.visibility == null || cAccount.visibility.size() <= 0) {
                cAccount.visibility = new HashMap();
            }
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                if (!(entry.getKey() == null || entry.getKey().length() == 0
                        || !(isAccountVisibleKeyLegacy(entry.getKey()) || CPackageManagerService.get().isPlug(
                        entry
                                .getKey())
                        || CPackageManagerService.get().isIndependentPackage(entry.getKey())))) {
                    Integer visibility = entry.getValue();
                    Integer oldVisibility = cAccount.visibility.get(entry.getKey());
                    if (visibility != null) {
                        if (oldVisibility == null) {
                            cAccount.visibility.put(entry.getKey(), visibility);
                        } else if (visibility.intValue() != oldVisibility.intValue()) {
                            cAccount.visibility.put(entry.getKey(), visibility);
                        }
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Rejects packages failing both isPlug and isIndependentPackage. Returns false when the
     * account is not stored. Otherwise it returns true whether or not the value changed, and saves
     * and broadcasts only on a real change. A missing map is created and stored back only on that
     * change path.
     */
    private boolean setAccountVisibilityLocked(Account account, String packageName, int visibility) {
        if (!CPackageManagerService.get().isPlug(packageName) && !CPackageManagerService.get().isIndependentPackage(packageName)) {
            return false;
        }
        synchronized (accounts) {
            CAccount cAccount = getAccount(account);
            if (cAccount == null) {
                account.toString();
                return false;
            }
            Map<String, Integer> map = cAccount.visibility;
            if (map == null) {
                map = new HashMap<String, Integer>();
            }
            Integer oldVisibility = map.get(packageName);
            if (oldVisibility == null || oldVisibility.intValue() != visibility) {
                map.put(packageName, Integer.valueOf(visibility));
                cAccount.visibility = map;
                saveToFile();
                notifyAccountChange();
                return true;
            }
            return true;
        }
    }

    /**
     * Setting or clearing the password also drops every cached token of the account: the stored
     * authTokens and the in-memory custom tokens. After that, getAuthToken cannot serve tokens
     * issued under the old credentials. Unknown accounts are ignored, and the two locks are taken
     * one after the other rather than nested.
     */
    private void setPasswordInternal(Account account, String password) {
        if (account != null) {
            CAccount cAccount;
            synchronized (accounts) {
                cAccount = getAccount(account.name, account.type);
                if (cAccount != null) {
                    cAccount.authTokens.clear();
                    cAccount.password = password;
                    saveToFile();
                }
            }
            if (cAccount != null) {
                synchronized (customTokens) {
                    Iterator<AccountToken> it = customTokens.iterator();
                    while (it.hasNext()) {
                        if (account.equals(it.next().account)) {
                            it.remove();
                        }
                    }
                }
                synchronized (accounts) {
                    notifyAccountChange();
                }
            }
        }

    }

    public void cancelNotification(Account account) {
        // Tag plus id 256 identify the sign-in error notification posted by notifyNotification.
        notificationManager.cancel(getNotificationTag(account), 256);
    }

    @Override
    public Account[] getAccounts(String accountType) {
        // Converts the merged host-plus-stored list into an Account array.
        List accounts = getAccounts(accountType, false);
        return (Account[]) accounts.toArray(new Account[accounts.size()]);
    }

    /**
     * Host accounts come first, then stored ones. With an empty type every host account and every
     * stored account is returned. With a type, host accounts of that type are included only when
     * isManagedAccount is false. stubType builds StubAccount objects and flags host ones isSystem
     * and outside. Example: with type T managed here, one host T account and one stored T account,
     * only the stored one is returned.
     */
    public List<Object> getAccounts(String accountType, boolean stubType) {
        Account[] accounts;
        ArrayList<Object> arrayList = new ArrayList<Object>();
        if (TextUtils.isEmpty(accountType)) {
            accounts = accountManager.getAccounts();
        } else {
            accounts = accountManager.getAccountsByType(accountType);
        }
        if (accounts != null) {
            int length = accounts.length;
            int i = 0;
            while (true) {
                if (i >= length) {
                    break;
                }
                Account account = accounts[i];
                if (TextUtils.isEmpty(accountType) || TextUtils.equals(accountType, account.type)) {
                    // Host accounts of a type managed here are left to the stored accounts below
                    if (TextUtils.isEmpty(accountType) || !isManagedAccount(account.type)) {
                        if (stubType) {
                            StubAccount stubAccount = new StubAccount(account.name, account.type);
                            stubAccount.isSystem = true;
                            stubAccount.outside = true;
                            arrayList.add(stubAccount);
                        } else {
                            arrayList.add(account);
                        }
                    }
                }
                i++;
            }
        }
        // Stored accounts are copied into new Account or StubAccount objects under the lock, so
        // callers never hold CAccount references.
        synchronized (this.accounts) {
            for (CAccount cAccount : this.accounts) {
                if (TextUtils.isEmpty(accountType) || TextUtils.equals(accountType, cAccount.type)) {
                    if (stubType) {
                        arrayList.add(new StubAccount(cAccount.name, cAccount.type));
                    } else {
                        arrayList.add(new Account(cAccount.name, cAccount.type));
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Posts a sign-in error notification for the account. The tag is added as an intent category,
     * which makes intents for different accounts compare unequal for PendingIntent matching.
     * FLAG_CANCEL_CURRENT therefore replaces only the same account's pending intent. The intent is
     * wrapped by StubIntents.createPendingIntent before PendingIntent.getActivity.
     */
    public void notifyNotification(Account account, String message, Intent intent, String packageName) {
        String notificationTag = getNotificationTag(account);
        intent.addCategory(notificationTag);
        String format = String.format("Signin error for %1$s", account.name);
        PendingIntent activity = PendingIntent.getActivity(CRuntime.hostContext, 0,
                StubIntents.createPendingIntent(2, intent, packageName, 0), PendingIntent.FLAG_CANCEL_CURRENT);
        Notification notification = new Notification(R.mipmap.ic_launcher, null, 0L);
        RefMethod<Void> setLatestEventInfo = ref.android.app.Notification.setLatestEventInfo;
        // setLatestEventInfo is reached through a RefMethod. When it does not resolve, the
        // notification is posted with only the icon and no title, text or tap action.
        if (setLatestEventInfo != null) {
            setLatestEventInfo.invoke(notification, CRuntime.hostContext, format, message, activity);
        }
        notificationManager.notify(notificationTag, 256, notification);
    }

    /**
     * Appends the package's host authenticators to the registry; stored accounts are not touched.
     */
    public void onSystemPackageAdded(String packageName) {
        initSystemAccountAuthenticator(packageName);
    }

    /**
     * Registry entries of the package go first, so the scan then sees emptied lists and drops
     * accounts of types that only this package served. With independent=false the scan runs only
     * when the package fails isIndependentPackage.
     */
    public void onSystemPackageRemoved(String packageName) {
        removeSystemConfig(packageName);
        synchronized (accounts) {
            if (isAccountRemoveByAuthenticatorChange(packageName, false, false)) {
                saveToFile();
            }
        }
    }

    /**
     * Reloads the package's authenticators before scanning with replaced=true, which removes only
     * accounts whose type has no authenticator left after the reload.
     */
    public void onSystemPackageReplaced(String packageName) {
        removeSystemConfig(packageName);
        initSystemAccountAuthenticator(packageName);
        synchronized (accounts) {
            if (isAccountRemoveByAuthenticatorChange(packageName, false, true)) {
                saveToFile();
            }
        }
    }

    public void onVirtualPackageAdded(String packageName) {
    }

    /**
     * The registry is not pruned first here. With replaced=false, the scan itself strips the
     * package's entries from the lists of stored account types and drops accounts left without
     * one.
     */
    public void onVirtualPackageRemoved(String packageName) {
        synchronized (accounts) {
            if (isAccountRemoveByAuthenticatorChange(packageName, false, false)) {
                saveToFile();
            }
        }
    }

    public void reInitInner() {
    }

    /**
     * Replaces any equal entry with the new one at the end of the list. expiry is absolute
     * milliseconds compared with System.currentTimeMillis in getCustomAuthtoken; 0 or less keeps
     * the token until it is invalidated or the password changes.
     */
    public void refreshCustomAuthtoken(Account account, String type, String pkgname, String token, long expiry) {
        AccountToken accountToken = new AccountToken(account, type, pkgname, token, expiry);
        synchronized (customTokens) {
            customTokens.remove(accountToken);
            customTokens.add(accountToken);
        }
    }

    /**
     * Writes the int 1, the count, each account and lastCheckinTime, then overwrites the whole
     * file with one write. It copies the list but takes no lock itself; mutating callers hold the
     * accounts monitor. Custom tokens are not written. Errors are printed, and the Parcel and
     * stream are released in finally.
     */
    public void saveToFile() {
        File accountFile = AccountFiles.getAccountFile();
        Parcel obtain = Parcel.obtain();
        FileOutputStream fileOutputStream = null;
        try {
            obtain.writeInt(1);
            List<CAccount> arrayList = new ArrayList<CAccount>();
            arrayList.addAll(accounts);
            obtain.writeInt(arrayList.size());
            for (int i = 0; i < arrayList.size(); i++) {
                arrayList.get(i).writeToParcel(obtain, 0);
            }
            obtain.writeLong(lastCheckinTime);
            fileOutputStream = new FileOutputStream(accountFile);
            fileOutputStream.write(obtain.marshall());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            obtain.recycle();
            FileRedirector.closeQuietly(fileOutputStream);
        }
    }
    /**
     * Asks the authenticator whether the account may be removed, and removes it from the store on
     * a true booleanResult.
     */
    private class RemoveAccountSession extends Session {
       final Account account;

        public RemoveAccountSession(String tag, IAccountManagerResponse accountManagerResponse, Account account,
                                    AuthenticatorInfo authenticatorInfo, boolean expectActivityLaunch) {
            // Tokens are stripped from forwarded results; the last-authenticated handling of the
            // base class stays off.
            super(tag, accountManagerResponse, authenticatorInfo, expectActivityLaunch, true, account.name, false);
            this.account = account;
        }

        @Override
        public void onResult(Bundle bundle) {
            // Called through a RefMethod only when it resolves, before any key of the bundle is
            // read.
            RefMethod<Void> setDefusable = ref.android.os.Bundle.setDefusable;
            if (setDefusable != null) {
                setDefusable.invoke(bundle, true);
            }
            // A bundle with booleanResult and no intent is final. The account is removed if
            // allowed, and the caller receives the bundle through getResponseAndClose.
            if (bundle != null && bundle.containsKey("booleanResult") && !bundle.containsKey("intent")) {
                if (bundle.getBoolean("booleanResult")) {
                    removeAccountInternal(this.account);
                }
                IAccountManagerResponse responseAndClose = getResponseAndClose();
                if (responseAndClose != null) {
                    getLogPrefix();
                    try {
                        responseAndClose.onResult(bundle);
                    } catch (RemoteException remoteException) {
                        getLogPrefix();
                    }
                }
            }
            // Always runs. After the branch above the session is closed and response is null, so
            // the base returns without a second delivery. Other bundles, such as one carrying an
            // intent, are delivered by the base.
            super.onResult(bundle);
        }

        @Override
        public void run() throws RemoteException {
            IAccountAuthenticator iAccountAuthenticator = authenticator;
            if (iAccountAuthenticator != null) {
                getLogPrefix();
                // This session is passed as the authenticator's response, so the answer comes back
                // through onResult.
                iAccountAuthenticator.getAccountRemovalAllowed(this, this.account);
                return;
            }
            getLogPrefix();
        }
    }

    /**
     * Base of each authenticator round trip. It is the IAccountAuthenticatorResponse the
     * authenticator calls back, the ServiceConnection used for binding, and a death recipient on
     * the caller's response binder. The constructor registers it and links to death, bind() binds
     * the service, and onServiceConnected calls run(). A result, error, disconnect, timeout or
     * caller death ends in close().
     */
    abstract class Session extends IAccountAuthenticatorResponse.Stub implements IBinder.DeathRecipient,
            ServiceConnection {
        /**
         * Operation name, read only by getLogPrefix.
         */
        String TAG;
        final AuthenticatorInfo configuration;
        /**
         * Name looked up together with configuration's type when lastAuthenticated is updated or
         * reported; null for sessions not tied to one account.
         */
        final String accountName;
        /**
         * Set in onServiceConnected and cleared by unbind and onServiceDisconnected; run()
         * implementations check it for null before calling.
         */
        IAccountAuthenticator authenticator = null;
        /**
         * When true, onResult adds lastAuthenticatedTime to each non-null reply, or -1 if the
         * account is not stored.
         */
        final boolean includeLastAuthenticatedTime;
        /**
         * When true, a reply carrying an intent is forwarded without closing, so the response
         * stays available for the final reply after the activity.
         */
        final boolean keepResponseForIntent;
        /**
         * Caller callback. It is nulled on close, on caller death or on a failed link, after which
         * deliveries become no-ops.
         */
        IAccountManagerResponse response;
        public int resultCount = 0;
        /**
         * When true, authtoken is removed from every forwarded reply.
         */
        final private boolean stripAuthToken;
        private int continuedCount = 0;
        private int errorCount = 0;
        /**
         * When true, a confirming or account-naming reply stamps the stored account's
         * lastAuthenticated.
         */
        final boolean updateLastAuthenticated;

        public Session(String tag, IAccountManagerResponse accountManagerResponse, AuthenticatorInfo authenticatorInfo, boolean expectActivityLaunch,
                       boolean stripAuthTokenFromResult, String accountName, boolean authDetailsRequired) {
            // Defaults updateLastAuthenticatedTime to false.
            this(tag, accountManagerResponse, authenticatorInfo, expectActivityLaunch, stripAuthTokenFromResult, accountName, authDetailsRequired, false);
        }

        public Session(String tag, IAccountManagerResponse accountManagerResponse, AuthenticatorInfo authenticatorInfo, boolean expectActivityLaunch,
                       boolean stripAuthTokenFromResult, String accountName, boolean authDetailsRequired, boolean updateLastAuthenticatedTime) {
            TAG = tag;
            // A null authenticator info throws before the session is registered, so no half-built
            // session stays in sessions.
            if (authenticatorInfo == null) {
                getLogPrefix();
                throw new IllegalArgumentException("accountType is null");
            }
            stripAuthToken = stripAuthTokenFromResult;
            response = accountManagerResponse;
            configuration = authenticatorInfo;
            keepResponseForIntent = expectActivityLaunch;
            SystemClock.elapsedRealtime();
            this.accountName = accountName;
            includeLastAuthenticatedTime = authDetailsRequired;
            updateLastAuthenticated = updateLastAuthenticatedTime;
            // Registered before linking to death, so if the caller is already dead binderDied can
            // close and unregister it at once.
            synchronized (sessions) {
                sessions.put(toString(), this);
            }
            if (accountManagerResponse != null) {
                try {
                    accountManagerResponse.asBinder().linkToDeath(this, 0);
                } catch (RemoteException remoteException) {
                    // The caller is unreachable: response is dropped first so close does not try
                    // to unlink it.
                    response = null;
                    binderDied();
                }
            }
        }

        /**
         * Binds the service named by configuration through CActivityManagerService.bindService. It
         * uses a ServiceInfo copy whose applicationInfo is passed to
         * AppInfoPatcher.fixApplicationInfo with the package from getCPackage. Returns false when
         * there is no configuration or bindService refuses.
         */
        private boolean bindToAuthenticator() {
            if (configuration == null) {
                getLogPrefix();
                return false;
            }
            Intent intent = new Intent();
            intent.setAction("android.accounts.AccountAuthenticator");
            intent.setComponent(new ComponentName(configuration.serviceInfo.packageName, configuration.serviceInfo.name));
            CPackageLite cPackage = CPackageManagerService.get().getCPackage(configuration.serviceInfo.packageName);
            ServiceInfo serviceInfo = new ServiceInfo(configuration.serviceInfo);
            com.py.chaos.compat.AppInfoPatcher.fixApplicationInfo(serviceInfo.applicationInfo, cPackage);
            getLogPrefix();
            if (CActivityManagerService.get().bindService(serviceInfo, intent, this, 1, 1)) {
                return true;
            }
            getLogPrefix();
            return false;
        }

        /**
         * Idempotent: only the call that actually removes the session from sessions goes on, so
         * repeated endings do not unlink, cancel or unbind twice.
         */
        private void close() {
            getLogPrefix();
            synchronized (sessions) {
                if (sessions.remove(toString()) == null) {
                    return;
                }
            }
            if (response != null) {
                response.asBinder().unlinkToDeath(this, 0);
                response = null;
            }
            cancelTimeout();
            unbind();
        }

        private void unbind() {
            getLogPrefix();
            // authenticator is cleared before unbinding, so this check also keeps a second call
            // from unbinding again.
            if (authenticator != null) {
                authenticator = null;
                CRuntime.hostContext.unbindService(this);
            }
        }

        /**
         * Starts the round trip. A refused bind is reported as ERROR_CODE_REMOTE_EXCEPTION "bind
         * failure", which also closes the session.
         */
        public void bind() {
            if (!bindToAuthenticator()) {
                getLogPrefix();
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "bind failure");
            }
        }

        @Override
        public void binderDied() {
            // response is nulled before close so close skips unlinking a binder that is already
            // dead.
            response = null;
            getLogPrefix();
            close();
        }

        public void cancelTimeout() {
            getLogPrefix();
            // Removes only this session's timeout messages, matched on what 3 and this object.
            handler.removeMessages(3, this);
        }

        /**
         * Builds a prefix from a fixed label followed by TAG.
         */
        public String getLogPrefix() {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Account\u8c03\u8bd5 ");
            stringBuilder.append(TAG);
            stringBuilder.append(" ");
            return stringBuilder.toString();
        }

        /**
         * Takes the response and closes in one step. It returns null if the caller died or the
         * session was already closed, which keeps each terminal path from notifying the caller
         * twice.
         */
        public IAccountManagerResponse getResponseAndClose() {
            getLogPrefix();
            if (response == null) {
                close();
                return null;
            }
            IAccountManagerResponse accountManagerResponse = response;
            close();
            return accountManagerResponse;
        }

        /**
         * Counts the error and forwards it to the caller once, closing the session; a
         * RemoteException from a dead caller is ignored.
         */
        @Override
        public void onError(int errorCode, String errorMessage) {
            errorCount++;
            IAccountManagerResponse responseAndClose = getResponseAndClose();
            if (responseAndClose != null) {
                getLogPrefix();
                try {
                    responseAndClose.onError(errorCode, errorMessage);
                } catch (RemoteException e) {
                    getLogPrefix();
                }
            } else {
                getLogPrefix();
            }
        }

        @Override
        public void onRequestContinued() {
            // Only counts continuations.
            continuedCount++;
        }

        @Override
        public void onResult(Bundle bundle) {
            IAccountManagerResponse accountManagerResponse;
            boolean needUpdate;
            getLogPrefix();
            resultCount++;
            if (bundle != null) {
                boolean hasAccount;
                // booleanResult defaults to false, and an account is named only when both
                // authAccount and accountType are present.
                boolean confirmed = bundle.getBoolean("booleanResult", false);
                if (bundle.containsKey("authAccount") && bundle.containsKey("accountType")) {
                    hasAccount = true;
                } else {
                    hasAccount = false;
                }
                // Example: confirmCredentialsAsUser sets updateLastAuthenticated and
                // includeLastAuthenticatedTime. A reply with booleanResult=true stamps the stored
                // account named accountName with now, saves, and puts that time into the reply as
                // lastAuthenticatedTime.
                if (updateLastAuthenticated && (confirmed || hasAccount)) {
                    needUpdate = true;
                } else {
                    needUpdate = false;
                }
                if (needUpdate || includeLastAuthenticatedTime) {
                    synchronized (accounts) {
                        // Looked up by the session's accountName, not by the names in the reply;
                        // sessions with a null accountName match only an account whose name is
                        // null.
                        CAccount account = getAccount(accountName, configuration.description.type);
                        if (!(!needUpdate || account == null)) {
                            account.lastAuthenticated = System.currentTimeMillis();
                            getLogPrefix();
                            saveToFile();
                        }
                        if (includeLastAuthenticatedTime) {
                            bundle.putLong("lastAuthenticatedTime", account != null ? account.lastAuthenticated : -1);
                        }
                    }
                }
            }
            // The session stays open only when keepResponseForIntent is set and the reply carries
            // an intent; every other reply ends it.
            if (!keepResponseForIntent || bundle == null || !bundle.containsKey("intent")) {
                accountManagerResponse = getResponseAndClose();
            } else {
                accountManagerResponse = response;
            }
            if (accountManagerResponse == null) {
                getLogPrefix();
                return;
            }
            try {
                // A null reply becomes ERROR_CODE_INVALID_RESPONSE for the caller.
                if (bundle == null) {
                    getLogPrefix();
                    accountManagerResponse.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle returned");
                    return;
                }
                if (stripAuthToken) {
                    getLogPrefix();
                    bundle.remove("authtoken");
                }
                Intent intent = bundle.getParcelable("intent");
                // Forwarded as a result when errorCode is absent (default -1) or not positive, or
                // when an intent is present. Otherwise it is turned into onError with the reply's
                // own code and message; for example, errorCode=5 with no intent gives onError(5,
                // errorMessage).
                if (bundle.getInt("errorCode", -1) <= 0 || intent != null) {
                    getLogPrefix();
                    accountManagerResponse.onResult(bundle);
                    return;
                }
                getLogPrefix();
                bundle.getInt("errorCode");
                bundle.getString("errorMessage");
                accountManagerResponse.onError(bundle.getInt("errorCode"), bundle.getString("errorMessage"));
            } catch (Exception remoteException) {
                getLogPrefix();
            }
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            try {
                authenticator = IAccountAuthenticator.Stub.asInterface(IBindServiceProxy.Stub.asInterface
                        (iBinder).getServiceInterface());
                getLogPrefix();
                run();
            } catch (RemoteException e) {
                getLogPrefix();
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "remote exception");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            getLogPrefix();
            // Cleared first, so the unbind inside close does not call unbindService for a
            // connection that is already lost.
            authenticator = null;
            IAccountManagerResponse responseAndClose = getResponseAndClose();
            if (responseAndClose != null) {
                try {
                    responseAndClose.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "disconnected");
                } catch (RemoteException e) {
                    getLogPrefix();
                }
            } else {
                getLogPrefix();
            }
        }

        /**
         * Reached from AccountHandler after scheduleTimeout's delay; reports "timeout" to the
         * caller if it is still waiting.
         */
        public void onTimedOut() {
            getLogPrefix();
            IAccountManagerResponse responseAndClose = getResponseAndClose();
            if (responseAndClose != null) {
                try {
                    responseAndClose.onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "timeout");
                } catch (RemoteException e) {
                    getLogPrefix();
                }
            } else {
                getLogPrefix();
            }
        }

        /**
         * Called once the authenticator is connected; implementations issue one authenticator call
         * with this session as its response.
         */
        public abstract void run() throws RemoteException;

        public void scheduleTimeout() {
            getLogPrefix();
            // Message 3 carries this session and arrives after 60,000 ms (one minute) at
            // AccountHandler, which calls onTimedOut; close removes it through cancelTimeout.
            handler.sendMessageDelayed(handler.obtainMessage(3, this), 60000);
        }
    }

    /**
     * Asks the authenticator whether one account has all the given features and answers only
     * booleanResult.
     */
    private class TestFeaturesSession extends Session {
        private final Account account;
        private final String[] features;

        public TestFeaturesSession(String tag, IAccountManagerResponse accountManagerResponse, Account account,
                                   AuthenticatorInfo cAuthenticatorInfo, String[] features) {
            // No activity launch is expected and tokens are stripped; the session is tied to the
            // account's name.
            super(tag, accountManagerResponse, cAuthenticatorInfo, false, true, account.name, false);
            this.features = features;
            this.account = account;
        }

        @Override
        public void onResult(Bundle bundle) {
            IAccountManagerResponse responseAndClose = getResponseAndClose();
            if (responseAndClose != null) {
                if (bundle == null) {
                    try {
                        getLogPrefix();
                        Arrays.toString(this.features);
                        responseAndClose.onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle");
                        return;
                    } catch (RemoteException e) {
                        getLogPrefix();
                        Arrays.toString(this.features);
                        return;
                    }
                }
                Bundle bundle2 = new Bundle();
                bundle2.putBoolean("booleanResult", bundle.getBoolean("booleanResult", false));
                getLogPrefix();
                try {
                    responseAndClose.onResult(bundle2);
                } catch (RemoteException remoteException) {
                    getLogPrefix();
                }
            }
        }

        @Override
        public void run() {
            // With no authenticator nothing is sent and the session stays open until another
            // ending closes it.
            try {
                if (authenticator != null) {
                    getLogPrefix();
                    Arrays.toString(features);
                    authenticator.hasFeatures(this, account, features);
                }
            } catch (RemoteException remoteException) {
                getLogPrefix();
                Arrays.toString(features);
                onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "remote exception");
            }
        }
    }

    /**
     * Filters the accounts of a type by asking the authenticator about one account at a time. Each
     * reply advances index and triggers the next hasFeatures call; once all are checked, the
     * matches are sent under "accounts".
     */
    private class GetAccountsByTypeAndFeatureSession extends Session {
        private final String[] features;
        /**
         * Fields are volatile because successive replies may arrive on different binder threads,
         * and each step must see the previous step's values.
         */
        private volatile ArrayList<Account> matchedAccounts = null;
        private volatile int index = 0;
        private volatile Account[] accounts = null;

        public GetAccountsByTypeAndFeatureSession(String tag, IAccountManagerResponse accountManagerResponse,
                                                  AuthenticatorInfo authenticatorInfo, String[] features) {
            // Not tied to one account, so accountName is null and no last-authenticated handling
            // applies.
            super(tag, accountManagerResponse, authenticatorInfo, false, true, null, false);
            this.features = features;
        }

        /**
         * When index reaches the end it sends the result; an empty type has length 0, so the
         * result goes out immediately. Without an authenticator it does nothing and the session
         * stays open.
         */
        public void checkAccount() {
            if (index >= accounts.length) {
                sendResult();
            } else if (authenticator == null) {
                getLogPrefix();
            } else {
                try {
                    getLogPrefix();
                    Arrays.toString(features);
                    authenticator.hasFeatures(this, accounts[index], features);
                } catch (RemoteException remoteException) {
                    onError(AccountManager.ERROR_CODE_REMOTE_EXCEPTION, "remote exception");
                }
            }
        }

        @Override
        public void onResult(Bundle bundle) {
            RefMethod<Void> setDefusable = ref.android.os.Bundle.setDefusable;
            if (setDefusable != null) {
                setDefusable.invoke(bundle, true);
            }
            resultCount += 1;
            if (bundle == null) {
                getLogPrefix();
                onError(AccountManager.ERROR_CODE_INVALID_RESPONSE, "null bundle");
                return;
            }
            if (bundle.getBoolean("booleanResult", false)) {
                matchedAccounts.add(accounts[index]);
            }
            index += 1;
            checkAccount();
        }

        @Override
        public void run() {
            // Takes a snapshot through getAccounts(String), so host accounts of unmanaged types
            // and stored accounts are both checked.
            accounts = getAccounts(configuration.description.type);
            matchedAccounts = new ArrayList<Account>(accounts.length);
            getLogPrefix();
            Arrays.toString(features);
            index = 0;
            checkAccount();
        }

        /**
         * Copies the matches into an array in check order and delivers it once through
         * getResponseAndClose; a dead caller is ignored.
         */
        public void sendResult() {
            IAccountManagerResponse responseAndClose = getResponseAndClose();
            if (responseAndClose != null) {
                try {
                    Account[] accountArr = new Account[matchedAccounts.size()];
                    for (int i = 0; i < accountArr.length; i++) {
                        accountArr[i] = matchedAccounts.get(i);
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArray("accounts", accountArr);
                    getLogPrefix();
                    responseAndClose.onResult(bundle);
                } catch (RemoteException remoteException) {
                    getLogPrefix();
                }
            } else {
                getLogPrefix();
            }
        }
    }

    /**
     * Runs on AccountThread. Message 3 carries a Session and triggers its onTimedOut, and any
     * other what throws IllegalStateException on that thread.
     */
    class AccountHandler extends Handler {
        AccountHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case 3:
                    ((Session) message.obj).onTimedOut();
                    return;
                default:
                    throw new IllegalStateException("unhandled message: " + message.what);
            }
        }
    }

    private void onAccountVisibleVisit(Account account) {
    }

    @Override
    public boolean accountAuthenticated(Account account) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        synchronized (accounts) {
            CAccount cAccount = getAccount(account);
            if (cAccount == null) {
                return false;
            }
            cAccount.lastAuthenticated = System.currentTimeMillis();
            saveToFile();
            return true;
        }
    }

    @Override
    public void addAccount(IAccountManagerResponse accountManagerResponse, String accountType, String authTokenType, String[] requiredFeatures,
                           boolean expectActivityLaunch, Bundle bundle) {
        if (accountManagerResponse == null) {
            throw new IllegalArgumentException("response is null");
        } else if (accountType == null) {
            throw new IllegalArgumentException("accountType is null");
        } else {
            bundle.putInt("callerUid", Binder.getCallingUid());
            bundle.putInt("callerPid", Binder.getCallingPid());
            AuthenticatorInfo authenticatorConfiguration = getAuthenticatorConfiguration(accountType);
            bundle.getInt("callerUid");
            bundle.get("callerPid");
            if (authenticatorConfiguration == null) {
                try {
                    accountManagerResponse.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                    return;
                } catch (RemoteException remoteException) {
                    return;
                }
            }
            // Calling identity is cleared while binding so the bind runs as this process, and
            // restored in finally even if bind throws.
            long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                new Session("addAccount", accountManagerResponse, authenticatorConfiguration, expectActivityLaunch, true, null, false, true) {
                    @Override
                    public void run() throws RemoteException {
                        if (authenticator != null) {
                            getLogPrefix();
                            authenticator.addAccount(this, configuration.description.type, authTokenType, requiredFeatures, bundle);
                        }
                    }
                }.bind();
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
        }
    }

    @Override
    public boolean addAccountExplicitly(Account account, String password, Bundle bundle) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        onAccountVisibleVisit(account);
        if (account == null) {
            return false;
        }
        synchronized (accounts) {
            if (getAccount(account.name, account.type) != null) {
                return false;
            }
            CAccount cAccount = new CAccount(account);
            cAccount.password = password;
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value instanceof String) {
                        cAccount.userData.put(key, (String) value);
                    }
                }
            }
            accounts.add(cAccount);
            saveToFile();
            notifyAccountChange();
            CActivityManagerService.get().onNewAccountAdded(cAccount.type);
            return true;
        }
    }

    @Override
    public boolean addAccountExplicitlyWithVisibility(Account account, String password, Bundle bundle,
                                                      Map map) {
        if (account != null) {
            onAccountVisibleVisit(account);
            return addAccountExplicitlyWithVisibilityLocked(account, password, bundle, map);
        }
        throw new IllegalArgumentException("account is null");
    }

    @Override
    public void clearPassword(Account account) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        setPasswordInternal(account, null);
    }

    @Override
    public void confirmCredentialsAsUser(IAccountManagerResponse accountManagerResponse, Account account, Bundle bundle,
                                         boolean expectActivityLaunch) {
        if (accountManagerResponse == null) {
            throw new IllegalArgumentException("response is null");
        } else if (account == null) {
            throw new IllegalArgumentException("account is null");
        } else {
            AuthenticatorInfo authenticatorConfiguration = getAuthenticatorConfiguration(account.type);
            if (authenticatorConfiguration == null) {
                try {
                    accountManagerResponse.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                    return;
                } catch (RemoteException remoteException) {
                    return;
                }
            }
            long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                new Session("confirmCredentialsAsUser", accountManagerResponse, authenticatorConfiguration, expectActivityLaunch, true, account.name, true, true) {
                    @Override
                    public void run() throws RemoteException {
                        if (authenticator != null) {
                            getLogPrefix();
                            authenticator.confirmCredentials(this, account, bundle);
                        }
                    }
                }.bind();
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
        }
    }

    @Override
    public void editProperties(IAccountManagerResponse accountManagerResponse, String accountType, boolean expectActivityLaunch) {
        if (accountManagerResponse == null) {
            throw new IllegalArgumentException("response is null");
        } else if (accountType == null) {
            throw new IllegalArgumentException("accountType is null");
        } else {
            AuthenticatorInfo authenticatorConfiguration = getAuthenticatorConfiguration(accountType);
            if (authenticatorConfiguration == null) {
                try {
                    accountManagerResponse.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                    return;
                } catch (RemoteException remoteException) {
                    return;
                }
            }
            long clearCallingIdentity = Binder.clearCallingIdentity();


            try {
                new Session("editProperties", accountManagerResponse, authenticatorConfiguration, expectActivityLaunch, true, null, false, false) {
                    @Override
                    public void run() throws RemoteException {
                        if (authenticator != null) {
                            getLogPrefix();
                            authenticator.editProperties(this, configuration.description.type);
                        }
                    }
                }.bind();
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
        }
    }

    @Override
    public int getAccountVisibility(Account account, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("packageName cannot be null");
        }
        if (account == null) {
            throw new IllegalArgumentException("account cannot be null");
        }
        if (CPackageManagerService.get().isPlug(packageName)) {
            CAccount cAccount = getAccount(account);
            if (cAccount != null) {
                if (cAccount.visibility != null) {
                    Integer num = cAccount.visibility.get(packageName);
                    if (num != null) {
                        return num.intValue();
                    }
                }
                return AccountManager.VISIBILITY_VISIBLE;
            }
            return AccountManager.VISIBILITY_UNDEFINED;
        }
        return AccountManager.VISIBILITY_NOT_VISIBLE;
    }

    @Override
    public Map getAccountsAndVisibilityForPackage(String packageName, String type) {
        if (packageName == null) {
            throw new NullPointerException("packageName cannot be null");
        } else if (type == null) {
            throw new NullPointerException("accountType cannot be null");
        } else {
            LinkedHashMap hashMap = new LinkedHashMap();
            Account[] accounts = getAccounts(type);
            if (accounts != null && accounts.length > 0) {
                for (Account account : accounts) {
                    CAccount cAccount = getAccount(account);
                    if (cAccount == null) {
                        continue;
                    }
                    Map<String, Integer> map = cAccount.visibility;
                    if (map != null) {
                        Integer num = map.get(packageName);
                        if (num != null) {
                            hashMap.put(account, num);
                        } else {
                            hashMap.put(account, Integer.valueOf(AccountManager.VISIBILITY_VISIBLE));
                        }
                    }
                }
            }
            return hashMap;
        }
    }

    @Override
    public void getAccountsByFeatures(IAccountManagerResponse accountManagerResponse, String accountType, String[] features) {
        if (accountManagerResponse == null) {
            throw new IllegalArgumentException("response is null");
        } else if (accountType == null) {
            throw new IllegalArgumentException("accountType is null");
        } else {
            AuthenticatorInfo authenticatorConfiguration = getAuthenticatorConfiguration(accountType);
            if (authenticatorConfiguration == null) {
                Bundle bundle = new Bundle();
                bundle.putParcelableArray("accounts", new Account[0]);
                try {
                    accountManagerResponse.onResult(bundle);
                } catch (RemoteException remoteException) {
                }
            } else if (features == null || features.length == 0) {
                Bundle bundle2 = new Bundle();
                bundle2.putParcelableArray("accounts", getAccounts(accountType));
                onResult("getAccountsByFeatures", accountManagerResponse, bundle2);
            } else {
                new GetAccountsByTypeAndFeatureSession("getAccountsByFeatures", accountManagerResponse, authenticatorConfiguration, features).bind();
            }
        }
    }

    @Override
    public StubAccount[] getAccountsDetail(String accountType) {
        List accounts = getAccounts(accountType, true);
        return (StubAccount[]) accounts.toArray(new StubAccount[accounts.size()]);
    }

    @Override
    public void getAuthToken(int callingPid, IAccountManagerResponse accountManagerResponse, Account account, String authTokenType,
                             boolean notifyOnAuthFailure, boolean expectActivityLaunch, Bundle bundle) {
        if (accountManagerResponse == null) {
            throw new IllegalArgumentException("response is null");
        } else if (account == null) {
            try {
                accountManagerResponse.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account is null");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (authTokenType == null) {
            try {
                accountManagerResponse.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "authTokenType is null");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            AuthenticatorInfo authenticatorConfiguration = getAuthenticatorConfiguration(account.type);
            if (authenticatorConfiguration == null) {
                try {
                    accountManagerResponse.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                } catch (RemoteException e) {
                }
            } else {
                String callingPackage = bundle.getString("androidPackageName");
                bundle.putInt("callerUid", Binder.getCallingUid());
                bundle.putInt("callerPid", Binder.getCallingPid());
                if (notifyOnAuthFailure) {
                    bundle.putBoolean("notifyOnAuthFailure", true);
                }
                long clearCallingIdentity = Binder.clearCallingIdentity();
                try {
                    CAccount cAccount;
                    String authToken;
                    if (!authenticatorConfiguration.description.customTokens) {
                        synchronized (accounts) {
                            cAccount = getAccount(account.name, account.type);
                        }
                        // A host-only account has no stored entry, so it always falls through to
                        // the authenticator.
                        authToken = cAccount == null ? null : cAccount.authTokens.get(authTokenType);
                        if (authToken != null) {
                            Bundle bundle2 = new Bundle();
                            bundle2.putString("authtoken", authToken);
                            bundle2.putString("authAccount", account.name);
                            bundle2.putString("accountType", account.type);
                            onResult("getAuthToken", accountManagerResponse, bundle2);
                            return;
                        }
                    }
                    if (authenticatorConfiguration.description.customTokens) {
                        authToken = getCustomAuthtoken(account, authTokenType, callingPackage);
                        if (authToken != null) {
                            Bundle bundle3 = new Bundle();
                            bundle3.putString("authtoken", authToken);
                            bundle3.putString("authAccount", account.name);
                            bundle3.putString("accountType", account.type);
                            onResult("getAuthToken", accountManagerResponse, bundle3);
                            return;
                        }
                    }
                   // Reached only on a cache miss: a GetAuthTokenSession is bound to ask the
                   // authenticator for the token.
                   new GetAuthTokenSession(this, "getAuthToken",
                            accountManagerResponse, authenticatorConfiguration, expectActivityLaunch, false, account.name, false, account, authTokenType,
                            bundle, authenticatorConfiguration, callingPackage, notifyOnAuthFailure).bind();
                } finally {
                    Binder.restoreCallingIdentity(clearCallingIdentity);
                }
            }
        }
    }

    @Override
    public void getAuthTokenLabel(IAccountManagerResponse accountManagerResponse, String accountType, String authTokenType) {
        if (accountType == null) {
            throw new IllegalArgumentException("accountType is null");
        } else if (authTokenType == null) {
            throw new IllegalArgumentException("authTokenType is null");
        } else {
            AuthenticatorInfo authenticatorConfiguration = getAuthenticatorConfiguration(accountType);
            if (authenticatorConfiguration == null) {
                try {
                    accountManagerResponse.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                    return;
                } catch (RemoteException remoteException) {
                    return;
                }
            }
            new Session("getAuthTokenLabel", accountManagerResponse, authenticatorConfiguration, false, false, null, false,
                    false) {
                @Override
                public void onResult(Bundle bundle) {
                    if (bundle != null) {
                        Bundle bundle2 = new Bundle();
                        bundle2.putString("authTokenLabelKey", bundle.getString
                                ("authTokenLabelKey"));
                        getLogPrefix();
                        super.onResult(bundle2);
                        return;
                    }
                    super.onResult(bundle);
                }

                @Override
                public void run() throws RemoteException {
                    if (authenticator != null) {
                        getLogPrefix();
                        authenticator.getAuthTokenLabel(this, authTokenType);
                    }
                }
            }.bind();
        }
    }

    @Override
    public AuthenticatorDescription[] getManagedAuthenticatorTypesAsUser() {
        AuthenticatorDescription[] authenticatorTypes = accountManager.getAuthenticatorTypes();
        List arrayList = new ArrayList();
        for (AuthenticatorDescription authenticatorDescription : authenticatorTypes) {
            if (isManagedAccount(authenticatorDescription.type)) {
                arrayList.add(authenticatorDescription);
            }
        }
        return (AuthenticatorDescription[]) arrayList.toArray(new AuthenticatorDescription[0]);
    }

    @Override
    public Map getPackagesAndVisibilityForAccount(Account account) {
        if (account != null) {
            onAccountVisibleVisit(account);
            synchronized (accounts) {
                CAccount cAccount = getAccount(account);
                if (cAccount == null || cAccount.visibility == null) {
                    return new HashMap();
                }
                return cAccount.visibility;
            }
        }
        throw new NullPointerException("account cannot be null");
    }

    @Override
    public String getPassword(Account account) {
        synchronized (accounts) {
            CAccount cAccount = getAccount(account);
            if (cAccount == null) {
                return null;
            }
            return cAccount.password;
        }
    }

    @Override
    public String getPreviousName(Account account) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        synchronized (accounts) {
            CAccount cAccount = getAccount(account);
            if (cAccount == null) {
                return null;
            }
            return cAccount.previousName;
        }
    }

    @Override
    public String getUserData(Account account, String key) {
        synchronized (accounts) {
            CAccount cAccount = getAccount(account);
            if (cAccount == null) {
                return null;
            }
            return cAccount.userData.get(key);
        }
    }

    /**
     * Linear search matching both fields with TextUtils.equals, so a null name matches only a null
     * name. The monitor is reentrant, so callers already holding it can use this freely.
     */
    public CAccount getAccount(String name, String type) {
        synchronized (accounts) {
            Iterator<CAccount> it = accounts.iterator();
            while (it.hasNext()) {
                CAccount next = it.next();
                if (TextUtils.equals(next.name, name) && TextUtils.equals(next.type, type)) {
                    return next;
                }
            }
            return null;
        }
    }

    @Override
    public void hasFeatures(IAccountManagerResponse accountManagerResponse, Account account, String[] features) {
        Binder.getCallingUid();
        if (accountManagerResponse == null) {
            throw new IllegalArgumentException("response is null");
        } else if (account == null) {
            throw new IllegalArgumentException("account is null");
        } else if (features == null) {
            throw new IllegalArgumentException("features is null");
        } else {
            AuthenticatorInfo authenticatorConfiguration = getAuthenticatorConfiguration(account.type);
            if (authenticatorConfiguration == null) {
                try {
                    accountManagerResponse.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                    return;
                } catch (RemoteException remoteException) {
                    return;
                }
            }
            new TestFeaturesSession("hasFeatures", accountManagerResponse, account, authenticatorConfiguration, features).bind();
        }
    }

    @Override
    public void invalidateAuthToken(String accountType, String authToken) {
        if (accountType == null) {
            throw new IllegalArgumentException("accountType is null");
        } else if (authToken == null) {
            throw new IllegalArgumentException("authToken is null");
        } else {
            synchronized (accounts) {
                boolean changed = false;
                for (CAccount cAccount : accounts) {
                    if (cAccount.type.equals(accountType)) {
                        changed |= cAccount.authTokens.values().remove(authToken);
                    }
                }
                if (changed) {
                    saveToFile();
                }
            }
            synchronized (customTokens) {
                Iterator<AccountToken> it = customTokens.iterator();
                while (it.hasNext()) {
                    AccountToken next = it.next();
                    if (TextUtils.equals(next.account.type, accountType) && TextUtils.equals(next.token, authToken)) {
                        it.remove();
                    }
                }
            }
        }
    }

    @Override
    public boolean isManagedAccount(String type) {
        return this.getAuthenticatorConfiguration(type) != null;
    }

    @Override
    public void onPluginPackageAdded(String packageName, boolean z) {
    }

    @Override
    public void onPluginPackageReplaced(String packageName) {
        removePlugConfig(packageName);
        synchronized (accounts) {
            if (isAccountRemoveByAuthenticatorChange(packageName, true, true)) {
                saveToFile();
            }
        }
    }

    @Override
    public void onPluginPackageRemoved(String packageName, boolean dataRemoved) {
        if (dataRemoved) {
            removePlugConfig(packageName);
        }
        synchronized (accounts) {
            if (isAccountRemoveByAuthenticatorChange(packageName, true, false)) {
                saveToFile();
            }
        }
    }

    @Override
    public void onPluginAutoUpgradeSystemPackage(String packageName, boolean z) {
        removePlugConfig(packageName);
        if (!z) {
            synchronized (accounts) {
                if (isAccountRemoveByAuthenticatorChange(packageName, false, true)) {
                    saveToFile();
                }
            }
        }
    }

    public void onUserAdded(int userId) {
    }

    /**
     * Drops every stored account and rewrites the file, without a change broadcast.
     */
    public void onUserRemoved(int userId) {
        synchronized (accounts) {
            this.accounts.clear();
            this.saveToFile();
        }
    }

    private void removePlugConfig(String packageName) {
    }

    @Override
    public String peekAuthToken(Account account, String authTokenType) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        } else if (authTokenType == null) {
            throw new IllegalArgumentException("authTokenType is null");
        } else {
            synchronized (accounts) {
                CAccount cAccount = getAccount(account);
                if (cAccount == null) {
                    return null;
                }
                return cAccount.authTokens.get(authTokenType);
            }
        }
    }

    @Override
    public void removeAccountAsUser(IAccountManagerResponse accountManagerResponse, Account account, boolean expectActivityLaunch) {
        if (accountManagerResponse == null) {
            throw new IllegalArgumentException("response is null");
        } else if (account == null) {
            throw new IllegalArgumentException("account is null");
        } else {
            AuthenticatorInfo authenticatorConfiguration = getAuthenticatorConfiguration(account.type);
            if (authenticatorConfiguration == null) {
                try {
                    accountManagerResponse.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                    return;
                } catch (RemoteException remoteException) {
                    return;
                }
            }
            long clearCallingIdentity = Binder.clearCallingIdentity();
            try {
                cancelNotification(account);
                new RemoveAccountSession("removeAccountAsUser", accountManagerResponse, account, authenticatorConfiguration, expectActivityLaunch).bind();
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
        }
    }

    @Override
    public boolean removeAccountExplicitly(Account account) {
        if (account == null) {
            return false;
        }
        return removeAccountInternal(account);
    }

    @Override
    public void renameAccount(IAccountManagerResponse accountManagerResponse, Account account, String newName) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        Account renameAccountLocked = renameAccountLocked(account, newName);
        if (renameAccountLocked == null) {
            try {
                accountManagerResponse.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account does not exist");
            } catch (RemoteException e) {
                Log.w("AccountMS", e.getMessage());
            }
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("authAccount", renameAccountLocked.name);
        bundle.putString("accountType", renameAccountLocked.type);
        try {
            accountManagerResponse.onResult(bundle);
        } catch (RemoteException e) {
            Log.w("AccountMS", e.getMessage());
        }
    }

    @Override
    public void setAuthToken(Account account, String authTokenType, String authToken) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        } else if (authTokenType == null) {
            throw new IllegalArgumentException("authTokenType is null");
        } else {
            synchronized (accounts) {
                CAccount cAccount = getAccount(account);
                if (cAccount != null) {
                    cancelNotification(account);
                    cAccount.authTokens.put(authTokenType, authToken);
                    saveToFile();
                }
            }
        }
    }

    @Override
    public void setPassword(Account account, String password) {
        if (account == null) {
            throw new IllegalArgumentException("account is null");
        }
        setPasswordInternal(account, password);
    }

    @Override
    public void setUserData(Account account, String key, String value) {
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        } else if (account == null) {
            throw new IllegalArgumentException("account is null");
        } else {
            synchronized (accounts) {
                CAccount cAccount = getAccount(account);
                if (cAccount != null) {
                    cAccount.userData.put(key, value);
                    saveToFile();
                }
            }
        }
    }

    @Override
    public boolean setAccountVisibility(Account account, String packageName, int visibility) {
        if (account == null) {
            throw new NullPointerException("account cannot be null");
        } else if (packageName == null) {
            throw new NullPointerException("packageName cannot be null");
        } else {
            onAccountVisibleVisit(account);
            return setAccountVisibilityLocked(account, packageName, visibility);
        }
    }

    @Override
    public void updateCredentials(IAccountManagerResponse accountManagerResponse, Account account, String authTokenType,
                                  boolean expectActivityLaunch, Bundle bundle) {
        if (accountManagerResponse == null) {
            throw new IllegalArgumentException("response is null");
        } else if (account == null) {
            throw new IllegalArgumentException("account is null");
        } else if (authTokenType == null) {
            throw new IllegalArgumentException("authTokenType is null");
        } else {
            AuthenticatorInfo authenticatorConfiguration = getAuthenticatorConfiguration(account.type);
            if (authenticatorConfiguration == null) {
                try {
                    accountManagerResponse.onError(AccountManager.ERROR_CODE_BAD_ARGUMENTS, "account.type does not exist");
                    return;
                } catch (RemoteException remoteException) {
                    return;
                }
            }
            long clearCallingIdentity = Binder.clearCallingIdentity();


            try {
                new Session("updateCredentials", accountManagerResponse, authenticatorConfiguration, expectActivityLaunch, true, account.name, false,
                        true) {
                    @Override
                    public void run() throws RemoteException {
                        if (authenticator != null) {
                            getLogPrefix();
                            authenticator.updateCredentials(this, account, authTokenType, bundle);
                        }
                    }
                }.bind();
            } finally {
                Binder.restoreCallingIdentity(clearCallingIdentity);
            }
        }
    }

    /**
     * Holds the type-to-authenticators map. loadAuthenticatorConfigurations fills it, and package
     * removal or replacement prunes it.
     */
    private static class AuthenticatorRegistry {
        Map<String, List<AuthenticatorInfo>> authenticators = new HashMap();
    }


}
