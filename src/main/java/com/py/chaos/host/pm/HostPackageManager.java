/*
 * Presents the host app's PackageManager to code running in the virtual space, with plugin
 * packages layered on top in two places. Nearly every override hands its arguments unchanged to
 * hostPackageManager, which is captured from CRuntime.hostContext at construction.
 * getApplicationInfo asks CPackageManagerService for a plugin entry first, then a static cache
 * shared by all instances under one lock, then the host. queryIntentActivities merges plugin
 * activities into the host's list. A few methods answer fixed values without the host, and
 * checkPermission always checks the host process's own pid and uid.
 */
package com.py.chaos.host.pm;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ChangedPackages;
import android.content.pm.FeatureInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.IPackageDeleteObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.InstantAppInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.IntentFilterVerificationInfo;
import android.content.pm.KeySet;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.SharedLibraryInfo;
import android.content.pm.VerifierDeviceIdentity;
import android.content.pm.VersionedPackage;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.UserHandle;
import android.os.storage.VolumeInfo;
import android.text.TextUtils;

import com.py.chaos.os.CRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class HostPackageManager extends PackageManager {
    /**
     * Static, so one list is shared by every instance. It is read only inside synchronized (lock),
     * and only by getApplicationInfo for flags 0, which matches on each entry's
     * applicationInfo.packageName.
     */
    private static final List<PackageInfo> cachedPackageInfos = new ArrayList<>();
    /**
     * Guards cachedPackageInfos. getApplicationInfo also holds it across the host lookup, so
     * concurrent getApplicationInfo calls that miss the plugin check run one at a time.
     */
    private static final Object lock = new Object();
    /**
     * Fixed-size list from Arrays.asList: contains and get work, but add or remove throw
     * UnsupportedOperationException, so the set is fixed at class load.
     */
    public static final List<String> RUNTIME_PERMISSIONS = Arrays.asList(new String[]{"android.permission.READ_CALENDAR",
            "android.permission.WRITE_CALENDAR", "android.permission.CAMERA", "android.permission.READ_CONTACTS",
            "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS",
            "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_BACKGROUND_LOCATION", "android.permission.RECORD_AUDIO",
            "android.permission.READ_PHONE_STATE", "android.permission.CALL_PHONE",
            "com.android.voicemail.permission.ADD_VOICEMAIL", "android.permission.USE_SIP",
            "android.permission.ANSWER_PHONE_CALLS", "android.permission.READ_PHONE_NUMBERS",
            "android.permission.ACCEPT_HANDOVER", "android.permission.BODY_SENSORS",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.ACCESS_MEDIA_LOCATION"});
    /**
     * Same fixed-size form as RUNTIME_PERMISSIONS, holding two entries kept apart from the runtime
     * list.
     */
    public static final List<String> SPECIAL_PERMISSIONS = Arrays.asList(new String[]{"android.permission.SYSTEM_ALERT_WINDOW",
            "android.permission.REQUEST_INSTALL_PACKAGES"});

    static {
        new ArrayList<>();
    }

    /**
     * The real manager that every forwarding override calls. It is package-private and assigned
     * once in the constructor, so replacing it later redirects all forwarded calls.
     */
    PackageManager hostPackageManager;

    /**
     * Reads CRuntime.hostContext at construction, so it must be set before the first instance is
     * made; a null context throws NullPointerException here.
     */
    public HostPackageManager() {
        this.hostPackageManager = CRuntime.hostContext.getPackageManager();
    }

    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
        // Host-only lookup with no plugin check as in getApplicationInfo; a missing package
        // surfaces as the host's NameNotFoundException.
        return hostPackageManager.getPackageInfo(packageName, flags);
    }

    @Override
    public PackageInfo getPackageInfo(VersionedPackage versionedPackage, int flags) throws NameNotFoundException {
        // Same as the name-based overload: the versioned package is matched by the host alone.
        return hostPackageManager.getPackageInfo(versionedPackage, flags);
    }

    @Override
    public String[] currentToCanonicalPackageNames(String[] names) {
        // Name translation is left entirely to the host; the array goes in as given and the host's
        // array comes back.
        return hostPackageManager.currentToCanonicalPackageNames(names);
    }

    @Override
    public String[] canonicalToCurrentPackageNames(String[] names) {
        return hostPackageManager.canonicalToCurrentPackageNames(names);
    }

    @Override
    public Intent getLaunchIntentForPackage(String packageName) {
        // The launch intent comes from the host's own resolution, not from queryIntentActivities
        // below, so plugin activities merged there do not shape it.
        return hostPackageManager.getLaunchIntentForPackage(packageName);
    }

    @Override
    public Intent getLeanbackLaunchIntentForPackage(String packageName) {
        return hostPackageManager.getLeanbackLaunchIntentForPackage(packageName);
    }

    @Override
    public int[] getPackageGids(String packageName) throws NameNotFoundException {
        // Group ids are reported as the host assigns them; both overloads propagate
        // NameNotFoundException unchanged.
        return hostPackageManager.getPackageGids(packageName);
    }

    @Override
    public int[] getPackageGids(String packageName, int flags) throws NameNotFoundException {
        return hostPackageManager.getPackageGids(packageName, flags);
    }

    @Override
    public int getPackageUid(String packageName, int flags) throws NameNotFoundException {
        // The uid is the host's answer for packageName, with no translation for plugin packages.
        return hostPackageManager.getPackageUid(packageName, flags);
    }

    @Override
    public PermissionInfo getPermissionInfo(String permName, int flags) throws NameNotFoundException {
        // Permission and permission-group lookups below go straight to the host and keep its
        // NameNotFoundException.
        return hostPackageManager.getPermissionInfo(permName, flags);
    }

    @Override
    public List<PermissionInfo> queryPermissionsByGroup(String permissionGroup, int flags) throws NameNotFoundException {
        return hostPackageManager.queryPermissionsByGroup(permissionGroup, flags);
    }

    @Override
    public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) throws NameNotFoundException {
        return hostPackageManager.getPermissionGroupInfo(name, flags);
    }

    @Override
    public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
        return null;
    }

    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
        // Plugin packages take precedence; flags 0 is answered from the local cache first
        ApplicationInfo pluginApplicationInfo = CPackageManagerService.get().getPluginApplicationInfo(packageName, flags);
        // Any non-null plugin answer wins outright, with the caller's flags passed through, and
        // neither the cache nor the host is touched.
        if (pluginApplicationInfo != null) {
            return pluginApplicationInfo;
        }
        ApplicationInfo applicationInfo;
        // The cache scan and the host call share one critical section, so the cache cannot change
        // between a miss and the fallback.
        synchronized (lock) {
            // Only a flags value of exactly 0 scans the cache; a call with, for example,
            // GET_META_DATA goes straight to the host even when the package is cached.
            if (flags == 0) {
                for (PackageInfo info : cachedPackageInfos) {
                    // TextUtils.equals treats two nulls as equal, so a null packageName matches a
                    // cached entry whose name is also null. The cached ApplicationInfo object
                    // itself is returned, so changes a caller makes to it are seen by later cache
                    // hits.
                    if (TextUtils.equals(info.applicationInfo.packageName, packageName)) {
                        return info.applicationInfo;
                    }
                }
            }
            // Reached on a cache miss or for any nonzero flags. A NameNotFoundException from the
            // host leaves the synchronized block, releasing the lock, and propagates to the
            // caller.
            applicationInfo = hostPackageManager.getApplicationInfo(packageName, flags);
        }
        return applicationInfo;
    }

    @Override
    public ActivityInfo getActivityInfo(ComponentName component, int flags) throws NameNotFoundException {
        // Component lookups go to the host only; no plugin lookup happens here, unlike
        // getApplicationInfo.
        return hostPackageManager.getActivityInfo(component, flags);
    }

    @Override
    public ActivityInfo getReceiverInfo(ComponentName component, int flags) throws NameNotFoundException {
        return hostPackageManager.getReceiverInfo(component, flags);
    }

    @Override
    public ServiceInfo getServiceInfo(ComponentName component, int flags) throws NameNotFoundException {
        return hostPackageManager.getServiceInfo(component, flags);
    }

    @Override
    public ProviderInfo getProviderInfo(ComponentName component, int flags) throws NameNotFoundException {
        // Same host-only path as the activity, receiver and service lookups above.
        return hostPackageManager.getProviderInfo(component, flags);
    }

    @Override
    public List<PackageInfo> getInstalledPackages(int flags) {
        // Returns the host's list only; plugin packages are not merged in as they are in
        // queryIntentActivities.
        return hostPackageManager.getInstalledPackages(flags);
    }

    @Override
    public List<PackageInfo> getPackagesHoldingPermissions(String[] permissions, int flags) {
        return hostPackageManager.getPackagesHoldingPermissions(permissions, flags);
    }

    @Override
    public List<ApplicationInfo> getInstalledApplications(int flags) {
        // Host list only, the same as getInstalledPackages.
        return hostPackageManager.getInstalledApplications(flags);
    }

    @Override
    public String[] getPackagesForUid(int uid) {
        // Answered by the host for any uid, with no translation between plugin and host uids.
        return hostPackageManager.getPackagesForUid(uid);
    }

    @Override
    public String getNameForUid(int uid) {
        return hostPackageManager.getNameForUid(uid);
    }

    @Override
    public int checkSignatures(String packageName1, String packageName2) {
        // Signature comparison is the host's; both overloads return its signature-match code as
        // is.
        return hostPackageManager.checkSignatures(packageName1, packageName2);
    }

    @Override
    public int checkSignatures(int uid1, int uid2) {
        return hostPackageManager.checkSignatures(uid1, uid2);
    }

    @Override
    public boolean hasSystemFeature(String name, int version) {
        // Feature queries, with or without a version, reflect the host device.
        return hostPackageManager.hasSystemFeature(name, version);
    }

    @Override
    public int getPreferredActivities(List<IntentFilter> outFilters, List<ComponentName> outActivities, String packageName) {
        // The host fills outFilters and outActivities, and its returned count is passed back.
        return hostPackageManager.getPreferredActivities(outFilters, outActivities, packageName);
    }

    @Override
    public void setInstallerPackageName(String targetPackage, String installerPackageName) {
        // Changes host state directly; no local record is kept.
        hostPackageManager.setInstallerPackageName(targetPackage, installerPackageName);
    }

    @Override
    public void setApplicationCategoryHint(String packageName, int categoryHint) {
        hostPackageManager.setApplicationCategoryHint(packageName, categoryHint);
    }

    @Override
    public String getInstallerPackageName(String packageName) {
        return hostPackageManager.getInstallerPackageName(packageName);
    }

    @Override
    public void addPackageToPreferred(String packageName) {
        hostPackageManager.addPackageToPreferred(packageName);
    }

    @Override
    public void removePackageFromPreferred(String packageName) {
        hostPackageManager.removePackageFromPreferred(packageName);
    }

    @Override
    public List<PackageInfo> getPreferredPackages(int flags) {
        return hostPackageManager.getPreferredPackages(flags);
    }

    @Override
    public void addPreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
        // Preferred-activity changes are written to the host's settings only.
        hostPackageManager.addPreferredActivity(filter, match, set, activity);
    }

    @Override
    public void clearPackagePreferredActivities(String packageName) {
        hostPackageManager.clearPackagePreferredActivities(packageName);
    }

    @Override
    public ResolveInfo resolveActivity(Intent intent, int flags) {
        // Single-best resolution is the host's alone; plugin activities that queryIntentActivities
        // appends are not considered here.
        return hostPackageManager.resolveActivity(intent, flags);
    }

    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
        // Starts from the host's result. A null list becomes a new empty ArrayList, so the merge
        // below and the return value never deal with null.
        List<ResolveInfo> hostResult = hostPackageManager.queryIntentActivities(intent, flags);
        if (hostResult == null) {
            hostResult = new ArrayList<>();
        }
        // Plugin activities replace host entries of the same packages
        List<ResolveInfo> pluginResult = CPackageManagerService.get().queryPluginIntentActivities(intent, "", flags);
        // A null or empty plugin result leaves the host list exactly as returned, order included.
        if (pluginResult != null && pluginResult.size() > 0) {
            // Collects plugin package names once, so each host entry costs one set lookup. For
            // example, plugin hits in com.a against host hits in com.a and com.b remove only the
            // com.a host rows.
            HashSet<String> pluginPackages = new HashSet<>();
            for (ResolveInfo r : pluginResult) {
                pluginPackages.add(r.activityInfo.packageName);
            }
            // Removing through the Iterator avoids the ConcurrentModificationException that
            // List.remove would raise inside a for-each loop; this requires the host list to
            // support removal.
            Iterator<ResolveInfo> hostResults = hostResult.iterator();
            while (hostResults.hasNext()) {
                ResolveInfo resolveInfo = hostResults.next();
                if (pluginPackages.contains(resolveInfo.activityInfo.packageName)) {
                    hostResults.remove();
                }
            }
            // Plugin entries go after the surviving host entries, so the example above yields the
            // com.b host rows followed by the com.a plugin rows.
            hostResult.addAll(pluginResult);
        }
        return hostResult;
    }

    @Override
    public List<ResolveInfo> queryIntentActivityOptions(ComponentName caller, Intent[] specifics, Intent intent, int flags) {
        // Options queries skip the plugin merge done by queryIntentActivities.
        return hostPackageManager.queryIntentActivityOptions(caller, specifics, intent, flags);
    }

    @Override
    public List<ResolveInfo> queryBroadcastReceivers(Intent intent, int flags) {
        // Receivers, services and providers below are resolved by the host alone; only
        // queryIntentActivities merges plugin results.
        return hostPackageManager.queryBroadcastReceivers(intent, flags);
    }

    @Override
    public ResolveInfo resolveService(Intent intent, int flags) {
        return hostPackageManager.resolveService(intent, flags);
    }

    @Override
    public List<ResolveInfo> queryIntentServices(Intent intent, int flags) {
        return hostPackageManager.queryIntentServices(intent, flags);
    }

    @Override
    public List<ResolveInfo> queryIntentContentProviders(Intent intent, int flags) {
        return hostPackageManager.queryIntentContentProviders(intent, flags);
    }

    @Override
    public ProviderInfo resolveContentProvider(String name, int flags) {
        // Authority lookup is the host's, with no plugin provider check.
        return hostPackageManager.resolveContentProvider(name, flags);
    }

    @Override
    public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        return hostPackageManager.queryContentProviders(processName, uid, flags);
    }

    @Override
    public InstrumentationInfo getInstrumentationInfo(ComponentName className, int flags) throws NameNotFoundException {
        // Instrumentation lookups go to the host, and its NameNotFoundException propagates.
        return hostPackageManager.getInstrumentationInfo(className, flags);
    }

    @Override
    public List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
        return hostPackageManager.queryInstrumentation(targetPackage, flags);
    }

    @Override
    public Drawable getDrawable(String packageName, int resid, ApplicationInfo appInfo) {
        // Drawable, text and XML loads below all go to the host, which resolves resources from the
        // given package name or appInfo.
        return hostPackageManager.getDrawable(packageName, resid, appInfo);
    }

    @Override
    public Drawable getActivityIcon(ComponentName activityName) throws NameNotFoundException {
        return hostPackageManager.getActivityIcon(activityName);
    }

    @Override
    public Drawable getActivityIcon(Intent intent) throws NameNotFoundException {
        return hostPackageManager.getActivityIcon(intent);
    }

    @Override
    public Drawable getDefaultActivityIcon() {
        return hostPackageManager.getDefaultActivityIcon();
    }

    @Override
    public Drawable getApplicationIcon(ApplicationInfo info) {
        // An ApplicationInfo from getApplicationInfo's plugin branch is handed to the host as is.
        return hostPackageManager.getApplicationIcon(info);
    }

    @Override
    public Drawable getApplicationIcon(String packageName) throws NameNotFoundException {
        return hostPackageManager.getApplicationIcon(packageName);
    }

    @Override
    public Drawable getActivityBanner(ComponentName activityName) throws NameNotFoundException {
        return hostPackageManager.getActivityBanner(activityName);
    }

    @Override
    public Drawable getActivityBanner(Intent intent) throws NameNotFoundException {
        return hostPackageManager.getActivityBanner(intent);
    }

    @Override
    public Drawable getApplicationBanner(ApplicationInfo info) {
        return hostPackageManager.getApplicationBanner(info);
    }

    @Override
    public Drawable getApplicationBanner(String packageName) throws NameNotFoundException {
        return hostPackageManager.getApplicationBanner(packageName);
    }

    @Override
    public Drawable getActivityLogo(ComponentName activityName) throws NameNotFoundException {
        return hostPackageManager.getActivityLogo(activityName);
    }

    @Override
    public Drawable getActivityLogo(Intent intent) throws NameNotFoundException {
        return hostPackageManager.getActivityLogo(intent);
    }

    @Override
    public Drawable getApplicationLogo(ApplicationInfo info) {
        return hostPackageManager.getApplicationLogo(info);
    }

    @Override
    public Drawable getApplicationLogo(String packageName) throws NameNotFoundException {
        return hostPackageManager.getApplicationLogo(packageName);
    }

    @Override
    public Drawable getUserBadgedIcon(Drawable drawable, UserHandle user) {
        // Badging for a user is done entirely by the host.
        return hostPackageManager.getUserBadgedIcon(drawable, user);
    }

    @Override
    public Drawable getUserBadgedDrawableForDensity(Drawable drawable, UserHandle user, Rect badgeLocation, int badgeDensity) {
        return hostPackageManager.getUserBadgedDrawableForDensity(drawable, user, badgeLocation, badgeDensity);
    }

    @Override
    public CharSequence getUserBadgedLabel(CharSequence label, UserHandle user) {
        return hostPackageManager.getUserBadgedLabel(label, user);
    }

    @Override
    public CharSequence getText(String packageName, int resid, ApplicationInfo appInfo) {
        return hostPackageManager.getText(packageName, resid, appInfo);
    }

    @Override
    public XmlResourceParser getXml(String packageName, int resid, ApplicationInfo appInfo) {
        return hostPackageManager.getXml(packageName, resid, appInfo);
    }

    @Override
    public CharSequence getApplicationLabel(ApplicationInfo info) {
        // The label comes from the host using the fields of the given ApplicationInfo.
        return hostPackageManager.getApplicationLabel(info);
    }

    @Override
    public Resources getResourcesForActivity(ComponentName activityName) throws NameNotFoundException {
        return hostPackageManager.getResourcesForActivity(activityName);
    }

    @Override
    public Resources getResourcesForApplication(ApplicationInfo app) throws NameNotFoundException {
        // Accepts any ApplicationInfo, including one from the plugin branch of getApplicationInfo,
        // and lets the host build Resources from it.
        return hostPackageManager.getResourcesForApplication(app);
    }

    @Override
    public Resources getResourcesForApplication(String appPackageName) throws NameNotFoundException {
        return hostPackageManager.getResourcesForApplication(appPackageName);
    }

    @Override
    public boolean isSafeMode() {
        // Reports safe mode as off on every call, without asking the host.
        return false;
    }

    @Override
    public boolean addPermissionAsync(PermissionInfo info) {
        // Permission additions and removals act on the host's permission table.
        return hostPackageManager.addPermissionAsync(info);
    }

    @Override
    public boolean addPermission(PermissionInfo info) {
        return hostPackageManager.addPermission(info);
    }

    @Override
    public void removePermission(String name) {
        hostPackageManager.removePermission(name);
    }

    /**
     * pkgName is never read, so every package gets the same answer for a given permName. The
     * result is PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1) for the calling process.
     */
    @Override
    public int checkPermission(String permName, String pkgName) {
        // the packages of the virtual space run under the host's uid: the host's own grant answers
        return CRuntime.hostContext.checkPermission(permName, android.os.Process.myPid(), android.os.Process.myUid());
    }

    @Override
    public String[] getSystemSharedLibraryNames() {
        // Shared-library queries describe the host device.
        return hostPackageManager.getSystemSharedLibraryNames();
    }

    @Override
    public List<SharedLibraryInfo> getSharedLibraries(int flags) {
        return hostPackageManager.getSharedLibraries(flags);
    }

    @Override
    public ChangedPackages getChangedPackages(int sequenceNumber) {
        // sequenceNumber is passed through, and the host decides which packages changed since it.
        return hostPackageManager.getChangedPackages(sequenceNumber);
    }

    @Override
    public FeatureInfo[] getSystemAvailableFeatures() {
        // The feature list is the host device's.
        return hostPackageManager.getSystemAvailableFeatures();
    }

    @Override
    public boolean hasSystemFeature(String name) {
        return hostPackageManager.hasSystemFeature(name);
    }

    @Override
    public boolean isPermissionRevokedByPolicy(String permission, String packageName) {
        return hostPackageManager.isPermissionRevokedByPolicy(permission, packageName);
    }

    @Override
    public PackageInstaller getPackageInstaller() {
        // The host's installer object is returned as is; nothing here wraps it.
        return hostPackageManager.getPackageInstaller();
    }

    @Override
    public boolean isInstantApp() {
        // Instant-app state and cookies below are read and written through the host.
        return hostPackageManager.isInstantApp();
    }

    @Override
    public boolean isInstantApp(String packageName) {
        return hostPackageManager.isInstantApp(packageName);
    }

    @Override
    public int getInstantAppCookieMaxBytes() {
        return hostPackageManager.getInstantAppCookieMaxBytes();
    }

    @Override
    public byte[] getInstantAppCookie() {
        return hostPackageManager.getInstantAppCookie();
    }

    @Override
    public void clearInstantAppCookie() {
        hostPackageManager.clearInstantAppCookie();
    }

    @Override
    public void updateInstantAppCookie(byte[] cookie) {
        hostPackageManager.updateInstantAppCookie(cookie);
    }

    @Override
    public void setComponentEnabledSetting(ComponentName componentName, int newState, int flags) {
        // Writes the enabled state through the host.
        hostPackageManager.setComponentEnabledSetting(componentName, newState, flags);
    }

    @Override
    public int getComponentEnabledSetting(ComponentName componentName) {
        // Returns 0, PackageManager's COMPONENT_ENABLED_STATE_DEFAULT, for every component without
        // asking the host.
        return 0;
    }

    @Override
    public void setApplicationEnabledSetting(String packageName, int newState, int flags) {
        // Writes the application enabled state through the host.
        hostPackageManager.setApplicationEnabledSetting(packageName, newState, flags);
    }

    @Override
    public int getApplicationEnabledSetting(String packageName) {
        // Returns 0, COMPONENT_ENABLED_STATE_DEFAULT, for every package without asking the host.
        return 0;
    }

    @Override
    public void verifyPendingInstall(int id, int verificationCode) {
        // Verification responses go to the host's pending install.
        hostPackageManager.verifyPendingInstall(id, verificationCode);
    }

    @Override
    public void extendVerificationTimeout(int id, int verificationCodeAtTimeout, long millisecondsToDelay) {
        hostPackageManager.extendVerificationTimeout(id, verificationCodeAtTimeout, millisecondsToDelay);
    }

    @Override
    public boolean canRequestPackageInstalls() {
        // Reflects the host app's own ability to request installs.
        return hostPackageManager.canRequestPackageInstalls();
    }

    @Override
    public boolean getSyntheticAppDetailsActivityEnabled(String packageName) {
        return hostPackageManager.getSyntheticAppDetailsActivityEnabled(packageName);
    }

    @Override
    public PackageInfo getPackageInfoAsUser(String packageName, int flags, int userId) throws NameNotFoundException {
        // The AsUser overrides pass userId to the host unchanged and skip both the plugin lookup
        // and the cache used by getApplicationInfo.
        return hostPackageManager.getPackageInfoAsUser(packageName, flags, userId);
    }

    @Override
    public Intent getCarLaunchIntentForPackage(String packageName) {
        return hostPackageManager.getCarLaunchIntentForPackage(packageName);
    }

    @Override
    public int getPackageUidAsUser(String packageName, int userId) throws NameNotFoundException {
        return hostPackageManager.getPackageUidAsUser(packageName, userId);
    }

    @Override
    public int getPackageUidAsUser(String packageName, int flags, int userId) throws NameNotFoundException {
        return hostPackageManager.getPackageUidAsUser(packageName, flags, userId);
    }

    @Override
    public boolean arePermissionsIndividuallyControlled() {
        return hostPackageManager.arePermissionsIndividuallyControlled();
    }

    @Override
    public boolean isWirelessConsentModeEnabled() {
        return hostPackageManager.isWirelessConsentModeEnabled();
    }

    @Override
    public ApplicationInfo getApplicationInfoAsUser(String packageName, int flags, int userId) throws NameNotFoundException {
        // Reaches the host directly, bypassing the plugin lookup and the flags-0 cache of
        // getApplicationInfo.
        return hostPackageManager.getApplicationInfoAsUser(packageName, flags, userId);
    }

    @Override
    public List<PackageInfo> getInstalledPackagesAsUser(int flags, int userId) {
        return hostPackageManager.getInstalledPackagesAsUser(flags, userId);
    }

    @Override
    public void grantRuntimePermission(String packageName, String permName, UserHandle user) {
        // Runtime grants and revokes act on host package state, while checkPermission above looks
        // only at this process's own grant.
        hostPackageManager.grantRuntimePermission(packageName, permName, user);
    }

    @Override
    public void revokeRuntimePermission(String packageName, String permName, UserHandle user) {
        hostPackageManager.revokeRuntimePermission(packageName, permName, user);
    }

    @Override
    public int getPermissionFlags(String permName, String packageName, UserHandle user) {
        // Permission flags are read and updated in the host's records.
        return hostPackageManager.getPermissionFlags(permName, packageName, user);
    }

    @Override
    public void updatePermissionFlags(String permName, String packageName, int flagMask, int flagValues, UserHandle user) {
        hostPackageManager.updatePermissionFlags(permName, packageName, flagMask, flagValues, user);
    }

    @Override
    public boolean shouldShowRequestPermissionRationale(String permName) {
        return hostPackageManager.shouldShowRequestPermissionRationale(permName);
    }

    @Override
    public String[] getNamesForUids(int[] uids) {
        // Each uid in the array is named by the host.
        return hostPackageManager.getNamesForUids(uids);
    }

    @Override
    public int getUidForSharedUser(String sharedUserName) throws NameNotFoundException {
        return hostPackageManager.getUidForSharedUser(sharedUserName);
    }

    @Override
    public List<ApplicationInfo> getInstalledApplicationsAsUser(int flags, int userId) {
        return hostPackageManager.getInstalledApplicationsAsUser(flags, userId);
    }

    @Override
    public List<InstantAppInfo> getInstantApps() {
        return hostPackageManager.getInstantApps();
    }

    @Override
    public Drawable getInstantAppIcon(String packageName) {
        return hostPackageManager.getInstantAppIcon(packageName);
    }

    @Override
    public int getInstantAppCookieMaxSize() {
        return hostPackageManager.getInstantAppCookieMaxSize();
    }

    @Override
    public boolean setInstantAppCookie(byte[] cookie) {
        return hostPackageManager.setInstantAppCookie(cookie);
    }

    @Override
    public List<SharedLibraryInfo> getSharedLibrariesAsUser(int flags, int userId) {
        return hostPackageManager.getSharedLibrariesAsUser(flags, userId);
    }

    @Override
    public String getServicesSystemSharedLibraryPackageName() {
        return hostPackageManager.getServicesSystemSharedLibraryPackageName();
    }

    @Override
    public String getSharedSystemSharedLibraryPackageName() {
        return hostPackageManager.getSharedSystemSharedLibraryPackageName();
    }

    @Override
    public ResolveInfo resolveActivityAsUser(Intent intent, int flags, int userId) {
        return hostPackageManager.resolveActivityAsUser(intent, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryIntentActivitiesAsUser(Intent intent, int flags, int userId) {
        // Unlike queryIntentActivities, the per-user form returns the host list without the plugin
        // merge.
        return hostPackageManager.queryIntentActivitiesAsUser(intent, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryBroadcastReceiversAsUser(Intent intent, int flags, int userId) {
        return hostPackageManager.queryBroadcastReceiversAsUser(intent, flags, userId);
    }

    @Override
    public ResolveInfo resolveServiceAsUser(Intent intent, int flags, int userId) {
        return hostPackageManager.resolveServiceAsUser(intent, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryIntentServicesAsUser(Intent intent, int flags, int userId) {
        return hostPackageManager.queryIntentServicesAsUser(intent, flags, userId);
    }

    @Override
    public List<ResolveInfo> queryIntentContentProvidersAsUser(Intent intent, int flags, int userId) {
        return hostPackageManager.queryIntentContentProvidersAsUser(intent, flags, userId);
    }

    @Override
    public ProviderInfo resolveContentProviderAsUser(String name, int flags, int userId) {
        return hostPackageManager.resolveContentProviderAsUser(name, flags, userId);
    }

    @Override
    public Drawable getUserBadgeForDensity(UserHandle user, int density) {
        return hostPackageManager.getUserBadgeForDensity(user, density);
    }

    @Override
    public Drawable getUserBadgeForDensityNoBackground(UserHandle user, int density) {
        return hostPackageManager.getUserBadgeForDensityNoBackground(user, density);
    }

    @Override
    public Resources getResourcesForApplicationAsUser(String packageName, int userId) throws NameNotFoundException {
        return hostPackageManager.getResourcesForApplicationAsUser(packageName, userId);
    }

    @Override
    public int installExistingPackage(String packageName) throws NameNotFoundException {
        // Install-existing calls go to the host; every overload keeps its NameNotFoundException.
        return hostPackageManager.installExistingPackage(packageName);
    }

    @Override
    public int installExistingPackage(String packageName, int installReason) throws NameNotFoundException {
        return hostPackageManager.installExistingPackage(packageName, installReason);
    }

    @Override
    public int installExistingPackageAsUser(String packageName, int userId) throws NameNotFoundException {
        return hostPackageManager.installExistingPackageAsUser(packageName, userId);
    }

    @Override
    public void verifyIntentFilter(int verificationId, int verificationCode, List<String> failedDomains) {
        // Intent-filter verification state belongs to the host.
        hostPackageManager.verifyIntentFilter(verificationId, verificationCode, failedDomains);
    }

    @Override
    public int getIntentVerificationStatusAsUser(String packageName, int userId) {
        return hostPackageManager.getIntentVerificationStatusAsUser(packageName, userId);
    }

    @Override
    public boolean updateIntentVerificationStatusAsUser(String packageName, int status, int userId) {
        return hostPackageManager.updateIntentVerificationStatusAsUser(packageName, status, userId);
    }

    @Override
    public List<IntentFilterVerificationInfo> getIntentFilterVerifications(String packageName) {
        return hostPackageManager.getIntentFilterVerifications(packageName);
    }

    @Override
    public List<IntentFilter> getAllIntentFilters(String packageName) {
        return hostPackageManager.getAllIntentFilters(packageName);
    }

    @Override
    public String getDefaultBrowserPackageNameAsUser(int userId) {
        // Default-browser settings are read and written on the host for the given user.
        return hostPackageManager.getDefaultBrowserPackageNameAsUser(userId);
    }

    @Override
    public boolean setDefaultBrowserPackageNameAsUser(String packageName, int userId) {
        return hostPackageManager.setDefaultBrowserPackageNameAsUser(packageName, userId);
    }

    @Override
    public void setUpdateAvailable(String packageName, boolean updateAvailable) {
        hostPackageManager.setUpdateAvailable(packageName, updateAvailable);
    }

    @Override
    public void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
        // Deletion runs on the host, and the observer receives the host's callback; no plugin
        // records are changed here.
        hostPackageManager.deletePackage(packageName, observer, flags);
    }

    @Override
    public void deletePackageAsUser(String packageName, IPackageDeleteObserver observer, int flags, int userId) {
        hostPackageManager.deletePackageAsUser(packageName, observer, flags, userId);
    }

    @Override
    public void clearApplicationUserData(String packageName, IPackageDataObserver observer) {
        // Data and cache clearing below, with their observers, run entirely through the host.
        hostPackageManager.clearApplicationUserData(packageName, observer);
    }

    @Override
    public void deleteApplicationCacheFiles(String packageName, IPackageDataObserver observer) {
        hostPackageManager.deleteApplicationCacheFiles(packageName, observer);
    }

    @Override
    public void deleteApplicationCacheFilesAsUser(String packageName, int userId, IPackageDataObserver observer) {
        hostPackageManager.deleteApplicationCacheFilesAsUser(packageName, userId, observer);
    }

    @Override
    public void freeStorageAndNotify(String volumeUuid, long freeStorageSize, IPackageDataObserver observer) {
        // Storage freeing is requested from the host for volumeUuid.
        hostPackageManager.freeStorageAndNotify(volumeUuid, freeStorageSize, observer);
    }

    @Override
    public void freeStorage(String volumeUuid, long freeStorageSize, IntentSender pi) {
        hostPackageManager.freeStorage(volumeUuid, freeStorageSize, pi);
    }

    @Override
    public void getPackageSizeInfoAsUser(String packageName, int userId, IPackageStatsObserver observer) {
        hostPackageManager.getPackageSizeInfoAsUser(packageName, userId, observer);
    }

    @Override
    public void replacePreferredActivity(IntentFilter filter, int match, ComponentName[] set, ComponentName activity) {
        hostPackageManager.replacePreferredActivity(filter, match, set, activity);
    }

    @Override
    public ComponentName getHomeActivities(List<ResolveInfo> outActivities) {
        // The host fills outActivities and returns its preferred home component.
        return hostPackageManager.getHomeActivities(outActivities);
    }

    @Override
    public void flushPackageRestrictionsAsUser(int userId) {
        hostPackageManager.flushPackageRestrictionsAsUser(userId);
    }

    @Override
    public boolean setApplicationHiddenSettingAsUser(String packageName, boolean hidden, UserHandle user) {
        return hostPackageManager.setApplicationHiddenSettingAsUser(packageName, hidden, user);
    }

    @Override
    public boolean getApplicationHiddenSettingAsUser(String packageName, UserHandle user) {
        return hostPackageManager.getApplicationHiddenSettingAsUser(packageName, user);
    }

    @Override
    public void addOnPermissionsChangeListener(OnPermissionsChangedListener listener) {
        // Listeners are registered with the host manager, so they fire for the host's permission
        // changes.
        hostPackageManager.addOnPermissionsChangeListener(listener);
    }

    @Override
    public void removeOnPermissionsChangeListener(OnPermissionsChangedListener listener) {
        hostPackageManager.removeOnPermissionsChangeListener(listener);
    }

    @Override
    public KeySet getKeySetByAlias(String packageName, String alias) {
        // Key-set queries use the host's signing records for packageName.
        return hostPackageManager.getKeySetByAlias(packageName, alias);
    }

    @Override
    public KeySet getSigningKeySet(String packageName) {
        return hostPackageManager.getSigningKeySet(packageName);
    }

    @Override
    public boolean isSignedBy(String packageName, KeySet ks) {
        return hostPackageManager.isSignedBy(packageName, ks);
    }

    @Override
    public boolean isSignedByExactly(String packageName, KeySet ks) {
        return hostPackageManager.isSignedByExactly(packageName, ks);
    }

    @Override
    public boolean isPackageSuspendedForUser(String packageName, int userId) {
        return hostPackageManager.isPackageSuspendedForUser(packageName, userId);
    }

    @Override
    public int getMoveStatus(int moveId) {
        // Move status, callbacks and volume queries below are all the host's.
        return hostPackageManager.getMoveStatus(moveId);
    }

    @Override
    public void registerMoveCallback(MoveCallback callback, Handler handler) {
        // The callback runs on the supplied handler, as arranged by the host.
        hostPackageManager.registerMoveCallback(callback, handler);
    }

    @Override
    public void unregisterMoveCallback(MoveCallback callback) {
        hostPackageManager.unregisterMoveCallback(callback);
    }

    @Override
    public int movePackage(String packageName, VolumeInfo vol) {
        return hostPackageManager.movePackage(packageName, vol);
    }

    @Override
    public VolumeInfo getPackageCurrentVolume(ApplicationInfo app) {
        return hostPackageManager.getPackageCurrentVolume(app);
    }

    @Override
    public List<VolumeInfo> getPackageCandidateVolumes(ApplicationInfo app) {
        return hostPackageManager.getPackageCandidateVolumes(app);
    }

    @Override
    public int movePrimaryStorage(VolumeInfo vol) {
        return hostPackageManager.movePrimaryStorage(vol);
    }

    @Override
    public VolumeInfo getPrimaryStorageCurrentVolume() {
        return hostPackageManager.getPrimaryStorageCurrentVolume();
    }

    @Override
    public List<VolumeInfo> getPrimaryStorageCandidateVolumes() {
        return hostPackageManager.getPrimaryStorageCandidateVolumes();
    }

    @Override
    public VerifierDeviceIdentity getVerifierDeviceIdentity() {
        // The verifier identity is the host device's.
        return hostPackageManager.getVerifierDeviceIdentity();
    }

    @Override
    public boolean isUpgrade() {
        return hostPackageManager.isUpgrade();
    }

    @Override
    public void addCrossProfileIntentFilter(IntentFilter filter, int sourceUserId, int targetUserId, int flags) {
        // Cross-profile filters are added and cleared on the host for the given user ids.
        hostPackageManager.addCrossProfileIntentFilter(filter, sourceUserId, targetUserId, flags);
    }

    @Override
    public void clearCrossProfileIntentFilters(int sourceUserId) {
        hostPackageManager.clearCrossProfileIntentFilters(sourceUserId);
    }

    @Override
    public Drawable loadItemIcon(PackageItemInfo itemInfo, ApplicationInfo appInfo) {
        // Item icons are loaded by the host from the given itemInfo and appInfo.
        return hostPackageManager.loadItemIcon(itemInfo, appInfo);
    }

    @Override
    public Drawable loadUnbadgedItemIcon(PackageItemInfo itemInfo, ApplicationInfo appInfo) {
        return hostPackageManager.loadUnbadgedItemIcon(itemInfo, appInfo);
    }

    @Override
    public boolean isPackageAvailable(String packageName) {
        // Availability is checked against host packages only.
        return hostPackageManager.isPackageAvailable(packageName);
    }

    @Override
    public int getInstallReason(String packageName, UserHandle user) {
        return hostPackageManager.getInstallReason(packageName, user);
    }

    @Override
    public ComponentName getInstantAppResolverSettingsComponent() {
        return hostPackageManager.getInstantAppResolverSettingsComponent();
    }

    @Override
    public ComponentName getInstantAppInstallerComponent() {
        return hostPackageManager.getInstantAppInstallerComponent();
    }

    @Override
    public String getInstantAppAndroidId(String packageName, UserHandle user) {
        return hostPackageManager.getInstantAppAndroidId(packageName, user);
    }

    @Override
    public void registerDexModule(String dexModulePath, DexModuleRegisterCallback callback) {
        // Registration goes to the host, which reports back through callback.
        hostPackageManager.registerDexModule(dexModulePath, callback);
    }
}
