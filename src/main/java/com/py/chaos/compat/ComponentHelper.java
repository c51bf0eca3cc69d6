package com.py.chaos.compat;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;

import com.py.chaos.filter.ActionNames;
import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.host.pm.CPackageManagerService;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.StubIntents;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.plug.manager.PluginPackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Static helpers for intents, components and uris: describing components for process start,
 * looking up component infos, and rewriting clone content uris into ProviderStub uris
 * (content://STUB_AUTHORITY+vpid/vpid/package/scheme:/authority/path) so outside apps can read them.
 */
public class ComponentHelper {

    public static void addFlags(Intent intent, int flags) {
        intent.setFlags(intent.getFlags() | flags);
    }

    private static Uri toStubUri(int vpid, String packageName, Uri uri) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(ActionNames.STUB_AUTHORITY + vpid)
                .appendPath(String.valueOf(vpid))
                .appendPath(packageName)
                .appendPath(uri.getScheme() + ":")
                .appendEncodedPath(uri.getEncodedAuthority() + uri.getEncodedPath())
                .encodedQuery(uri.getEncodedQuery())
                .encodedFragment(uri.getEncodedFragment())
                .build();
    }

    /** in a clone: a uri of a clone's provider becomes a stub uri */
    public static Uri convertUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || uri.getAuthority() == null) {
            return uri;
        }
        ProviderInfo info = CRuntime.hostContext.getPackageManager().resolveContentProvider(uri.getAuthority(), PackageManager.MATCH_DISABLED_COMPONENTS);
        if (info == null || !PluginPackageManager.getInstance().hasPackage(info.packageName)) {
            return uri;
        }
        int vpid = PlugManager.getInstance().startPluginProcess(info.packageName, info.processName, true, getProviderLaunchInfo(info));
        if (vpid < 0) {
            return uri;
        }
        return toStubUri(vpid, info.packageName, uri);
    }

    /** in the host: a uri of a clone's provider becomes a stub uri */
    public static Uri fixUri(Uri uri) {
        if (uri == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || uri.getAuthority() == null) {
            return uri;
        }
        ProviderInfo info = CPackageManagerService.get().resolvePluginContentProvider(uri.getAuthority(), 0);
        if (info == null) {
            return uri;
        }
        int vpid = CActivityManagerService.get().getProviderVPid(info);
        if (vpid < 0) {
            return uri;
        }
        return toStubUri(vpid, info.packageName, uri);
    }

    public static String describeProvider(ProviderInfo info) {
        return "provider:" + new ComponentName(info.packageName, info.name).flattenToShortString();
    }

    public static String describeReceiver(ComponentName component, Intent intent) {
        return "broadcast:" + component.flattenToShortString() + " " + intent.getAction();
    }

    public static String describeService(ServiceInfo info, Intent intent) {
        return "service:" + new ComponentName(info.packageName, info.name).flattenToShortString() + " " + intent.getAction();
    }

    public static String getProcessHint(ActivityInfo info, Intent intent) {
        return "activity:" + new ComponentName(info.packageName, info.name).flattenToShortString() + " " + intent.getAction();
    }

    public static String getProviderLaunchInfo(ProviderInfo info) {
        return describeProvider(info);
    }

    public static String getServiceLaunchInfo(ServiceInfo info, Intent intent) {
        return describeService(info, intent);
    }

    public static String filterToString(IntentFilter filter) {
        StringBuilder builder = new StringBuilder("IntentFilter{");
        for (int i = 0; i < filter.countActions(); i++) {
            builder.append(" act=").append(filter.getAction(i));
        }
        for (int i = 0; i < filter.countCategories(); i++) {
            builder.append(" cat=").append(filter.getCategory(i));
        }
        for (int i = 0; i < filter.countDataSchemes(); i++) {
            builder.append(" sch=").append(filter.getDataScheme(i));
        }
        for (int i = 0; i < filter.countDataTypes(); i++) {
            builder.append(" typ=").append(filter.getDataType(i));
        }
        return builder.append(" pri=").append(filter.getPriority()).append('}').toString();
    }

    public static ActivityInfo findActivityInfo(ComponentName component) {
        if (component == null) {
            return null;
        }
        try {
            return CRuntime.hostContext.getPackageManager().getActivityInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static ServiceInfo findServiceInfo(ComponentName component) {
        if (component == null) {
            return null;
        }
        try {
            return CRuntime.hostContext.getPackageManager().getServiceInfo(component, PackageManager.MATCH_DISABLED_COMPONENTS);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void fixData(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            intent.setDataAndType(convertUri(data), intent.getType());
        }
    }

    public static void fixClipData(Intent intent) {
        ClipData clip = intent.getClipData();
        if (clip == null) {
            return;
        }
        ClipData fixed = null;
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item item = clip.getItemAt(i);
            Uri uri = item.getUri() != null ? convertUri(item.getUri()) : null;
            ClipData.Item newItem = new ClipData.Item(item.getText(), item.getHtmlText(), item.getIntent(), uri);
            if (fixed == null) {
                fixed = new ClipData(clip.getDescription(), newItem);
            } else {
                fixed.addItem(newItem);
            }
        }
        if (fixed != null) {
            intent.setClipData(fixed);
        }
    }

    /** uri extras other than EXTRA_STREAM (see fixStream), e.g. EXTRA_OUTPUT */
    public static void fixExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        try {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof Uri && !Intent.EXTRA_STREAM.equals(key)) {
                    intent.putExtra(key, convertUri((Uri) value));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void fixStream(Intent intent) {
        try {
            Object stream = intent.getExtras() != null ? intent.getExtras().get(Intent.EXTRA_STREAM) : null;
            if (stream instanceof Uri) {
                intent.putExtra(Intent.EXTRA_STREAM, convertUri((Uri) stream));
            } else if (stream instanceof List) {
                ArrayList<Uri> uris = new ArrayList<>();
                for (Object o : (List<?>) stream) {
                    uris.add(o instanceof Uri ? convertUri((Uri) o) : null);
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void fixSelector(Intent intent) {
        Intent selector = intent.getSelector();
        if (selector != null) {
            fixData(selector);
            intent.setSelector(selector);
        }
    }

    /** a package set on the intent must be the one it was resolved to */
    public static void fixPackage(String packageName, Intent intent) {
        if (intent.getPackage() != null && !packageName.equals(intent.getPackage())) {
            intent.setPackage(packageName);
        }
    }

    /** the target app reads the stub uris we put in, so it gets read permission on them */
    public static void fixFlags(Intent intent) {
        if (hasContentUri(intent.getData()) || intent.getClipData() != null) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    private static boolean hasContentUri(Uri uri) {
        return uri != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    /** launcher and home queries keep the caller's flags (no disabled components added) */
    public static boolean isExcludedIntent(Intent intent) {
        Set<String> categories = intent.getCategories();
        return Intent.ACTION_MAIN.equals(intent.getAction()) && categories != null
                && (categories.contains(Intent.CATEGORY_LAUNCHER) || categories.contains(Intent.CATEGORY_HOME));
    }

    public static boolean isSameComponent(ComponentName a, ComponentName b) {
        return a != null && a.equals(b);
    }

    public static boolean isSameIntent(Intent a, Intent b) {
        return a != null && b != null && a.filterEquals(b);
    }

    /** the host starts an outside activity from its own (non-activity) context */
    public static void prepareHostIntent(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data = intent.getData();
        if (data != null) {
            intent.setDataAndType(fixUri(data), intent.getType());
        }
    }

    /** drops what the resolver stub put into the intent before it goes out */
    public static void prepareIntent(Intent intent) {
        intent.removeExtra("stub.resolver.bundle");
        if (hasContentUri(intent.getData())) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /** gives the app's filter back its own actions (without the plug action prefix) */
    public static void restoreIntentFilter(IntentFilter filter) {
        if (filter == null) {
            return;
        }
        Iterator<String> it = filter.actionsIterator();
        if (it == null) {
            return;
        }
        List<String> restored = new ArrayList<>();
        while (it.hasNext()) {
            String action = it.next();
            if (action != null && action.startsWith(StubIntents.PLUG_ACTION_PREFIX)) {
                it.remove();
                restored.add(action.substring(StubIntents.PLUG_ACTION_PREFIX.length()));
            }
        }
        for (String action : restored) {
            if (!filter.hasAction(action)) {
                filter.addAction(action);
            }
        }
    }

    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo info : processes) {
                if (info.pid == pid) {
                    return info.processName;
                }
            }
        }
        return null;
    }
}
