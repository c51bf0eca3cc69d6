/*
 * Routes a plugin's calls to the system notification service through this proxy so that they are
 * made in the host package's name. install puts the proxy into NotificationManager's cached
 * service, and installHooks then maps each service method name to a hook that rewrites arguments
 * before the real call and results after it. Channel and group ids and names are namespaced on the
 * way in by prepending the current package plus an underscore (prefixGroupList, prefixChannels).
 * They are stripped on the way out (stripGroupPrefix, stripChannelPrefix), and list results are
 * filtered to the prefixed entries. Posting and cancelling go through NotificationProxy, which
 * maps a caller's id and tag to a stub id and tag.
 */
package com.py.chaos.plug.hook.android.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.Context;
import android.net.Uri;
import android.os.IInterface;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.py.chaos.compat.ComponentHelper;
import com.py.chaos.compat.SdkChecks;
import com.py.chaos.os.CRuntime;
import com.py.chaos.parcel.OriNotification;
import com.py.chaos.parcel.StubNotification;
import com.py.chaos.plug.PlugClient;
import com.py.chaos.plug.manager.NotificationProxy;
import com.py.chaos.plug.manager.PluginPackageManager;
import com.py.chaos.plug.proxy.ArgPkgHook;
import com.py.chaos.plug.proxy.ConstantHook;
import com.py.chaos.plug.proxy.MethodHook;
import com.py.chaos.plug.proxy.ServiceProxyHandler;
import com.py.chaos.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import ref.android.app.NotificationManager;
import ref.android.content.pm.ParceledListSliceJBMR2;

public class NotificationHook extends ServiceProxyHandler {
    /**
     * Set by install; stays null when NotificationManager.getService returns null, in which case
     * no proxy is in place.
     */
    public static NotificationHook instance;

    /**
     * Passed to the base constructor and returned by getServiceName, so both report the same
     * service.
     */
    public static String SERVICE_NAME = "notification";

    public NotificationHook(Context mContext, IInterface value) {
        super(mContext, value, SERVICE_NAME);
    }

    /**
     * Recomputed on every call from CRuntime.getCurrentPkg, e.g. a current package "com.a" gives
     * "com.a_". Every add, strip and prefix check uses this value, so an id prefixed while one
     * package is current is not recognised while another is.
     */
    public static String getPackagePrefix() {
        return StringUtils.concatStrings(CRuntime.getCurrentPkg(), "_");
    }

    /**
     * Fetches the real service and replaces NotificationManager's static sService with the proxy,
     * so later calls through NotificationManager reach the hooks registered in installHooks. If
     * the service lookup returns null, nothing is replaced.
     */
    public static void install(Context mContext) {
        IInterface notificationMgr = NotificationManager.getService.invoke();
        if (notificationMgr != null) {
            instance = new NotificationHook(mContext, notificationMgr);
            NotificationManager.sService.set(instance.getServiceProxy());
        }
    }

    /**
     * True only for a non-empty value that starts with the prefix; null and "" give false.
     */
    public static boolean isPrefixed(CharSequence charSequence) {
        return !TextUtils.isEmpty(charSequence) && startsWithPrefix(charSequence);
    }

    /**
     * Not the negation of isPrefixed: both return false for null or empty input, so the add paths
     * never prefix an empty id, group or parent id.
     */
    public static boolean isNotPrefixed(CharSequence packageName) {
        return !TextUtils.isEmpty(packageName) && !startsWithPrefix(packageName);
    }

    /**
     * Compares through toString, so a styled CharSequence name is matched on its plain text.
     */
    private static boolean startsWithPrefix(CharSequence value) {
        if (TextUtils.isEmpty(value)) return false;
        return value.toString().startsWith(getPackagePrefix());
    }

    /**
     * NotificationChannelGroup has no setters for id and name, so they are written through the
     * reflective mId and mName fields. Each field is changed only when it already carries the
     * prefix, so calling this on an unprefixed group leaves that group's id and name as they are.
     */
    public static void stripGroupPrefix(NotificationChannelGroup group) {
        String groupId = group.getId();
        if (!TextUtils.isEmpty(groupId) && NotificationHook.startsWithPrefix(groupId)) {
            ref.android.app.NotificationChannelGroup.mId.set(group, NotificationHook.removePrefix(groupId));
        }
        CharSequence groupName = group.getName();
        if (!TextUtils.isEmpty(groupName) && NotificationHook.startsWithPrefix(groupName)) {
            ref.android.app.NotificationChannelGroup.mName.set(group, NotificationHook.removePrefix(groupName));
        }
        // Each channel is stripped in place, and the list returned by getChannels is then stored
        // back into mChannels so the group holds exactly the stripped channel objects.
        if (group.getChannels() != null && group.getChannels().size() > 0) {
            for (NotificationChannel channel : group.getChannels()) {
                stripChannelPrefix(channel);
            }
            ref.android.app.NotificationChannelGroup.mChannels.set(group, group.getChannels());
        }
    }

    /**
     * Reverses prefixChannels for one channel: the group goes through the public setter and the id
     * through the reflective mId field. With prefix "com.a_", the id "com.a_news" becomes "news",
     * and an unprefixed id is left as is.
     */
    public static void stripChannelPrefix(NotificationChannel channel) {
        String channelGroupId = channel.getGroup();
        if (channelGroupId != null && !channelGroupId.isEmpty() && NotificationHook.startsWithPrefix(channelGroupId)) {
            channel.setGroup(NotificationHook.removePrefix(channelGroupId));
        }
        CharSequence channelName = channel.getName();
        if (!TextUtils.isEmpty(channelName) && NotificationHook.startsWithPrefix(channelName)) {
            channel.setName(NotificationHook.removePrefix(channelName));
        }
        String channelId = channel.getId();
        if (!TextUtils.isEmpty(channelId) && NotificationHook.startsWithPrefix(channelId)) {
            ref.android.app.NotificationChannel.mId.set(channel, NotificationHook.removePrefix(channelId));
        }
        // The parent id is only touched on Android 11 or later, and only when the reflective
        // mParentId field resolved; a null field object means it is not available and is skipped.
        if (SdkChecks.isAndroid11OrLater() && ref.android.app.NotificationChannel.mParentId != null) {
            String parentId = ref.android.app.NotificationChannel.mParentId.get(channel);
            if (!TextUtils.isEmpty(parentId) && NotificationHook.startsWithPrefix(parentId)) {
                ref.android.app.NotificationChannel.mParentId.set(channel, NotificationHook.removePrefix(parentId));
            }
        }
    }

    /**
     * Unpacks the ParceledListSlice at args[beforeIndex], prefixes each group's id, name and
     * channels in place, then replaces that argument with a new slice built from the same list.
     * When getList yields null, the argument is left untouched.
     */
    public static void prefixGroupList(Object[] args, int beforeIndex) {
        Object groupSlice = args[beforeIndex];
        List<NotificationChannelGroup> mGroups = ParceledListSliceJBMR2.getList.invoke(groupSlice);
        if (mGroups != null) {
            for (NotificationChannelGroup group : mGroups) {
                String groupId = group.getId();
                // isNotPrefixed keeps the prefix from being added twice, e.g. "g" becomes
                // "com.a_g", while "com.a_g" stays as it is.
                if (NotificationHook.isNotPrefixed(groupId)) {
                    ref.android.app.NotificationChannelGroup.mId.set(group, NotificationHook.addPrefix(groupId));
                }
                String groupName = String.valueOf(group.getName());
                if (NotificationHook.isNotPrefixed(groupName)) {
                    ref.android.app.NotificationChannelGroup.mName.set(group, NotificationHook.addPrefix(groupName));
                }
                if (group.getChannels() != null && group.getChannels().size() > 0) {
                    List<NotificationChannel> mChannels = group.getChannels();
                    // isCompat is true here, so each channel's group id is prefixed without
                    // checking NotificationProxy, because the groups are being created in this
                    // same call.
                    prefixChannels(true, mChannels);
                    ref.android.app.NotificationChannelGroup.mChannels.set(group, mChannels);
                }
            }
            // Rebuilding the slice makes the service receive the rewritten groups instead of the
            // slice the caller built.
            args[beforeIndex] = ParceledListSliceJBMR2.ctor.newInstance(mGroups);
        }
    }

    /**
     * Mutates every channel in the list in place. isCompat chooses how the group is set: true sets
     * the prefixed group directly, while false keeps it only when
     * NotificationProxy.hasChannelGroup reports it and otherwise clears the group. For example,
     * group "g" under prefix "com.a_" becomes "com.a_g" if that group is known, else null.
     */
    public static void prefixChannels(boolean isCompat, List<NotificationChannel> mChannels) {
        for (NotificationChannel channel : mChannels) {
            CharSequence channelName = channel.getName();
            if (!TextUtils.isEmpty(channelName) && !NotificationHook.startsWithPrefix(channelName)) {
                channel.setName(NotificationHook.addPrefix(channelName));
            }
            String channelGroupId = channel.getGroup();
            if (NotificationHook.isNotPrefixed(channelGroupId)) {
                String newChannelGroupId = NotificationHook.addPrefix(channelGroupId);
                if (isCompat) {
                    channel.setGroup(newChannelGroupId);
                } else {
                    NotificationProxy notificationProxy = NotificationProxy.getInstance();
                    if (notificationProxy.hasChannelGroup(newChannelGroupId)) {
                        channel.setGroup(newChannelGroupId);
                    } else {
                        channel.setGroup(null);
                    }
                }
            }
            // The id is written through the reflective mId field because NotificationChannel has
            // no id setter.
            String channelId = channel.getId();
            if (NotificationHook.isNotPrefixed(channelId)) {
                ref.android.app.NotificationChannel.mId.set(channel, NotificationHook.addPrefix(channelId));
            }
            // The sound URI is passed through ComponentHelper.convertUri and set again together
            // with the channel's existing audio attributes, because setSound takes both.
            if (channel.getSound() != null) {
                Uri newSound = ComponentHelper.convertUri(channel.getSound());
                channel.setSound(newSound, channel.getAudioAttributes());
            }
            // Same guard as in stripChannelPrefix: only on Android 11 or later and only when the
            // mParentId field resolved.
            if (SdkChecks.isAndroid11OrLater() && ref.android.app.NotificationChannel.mParentId != null) {
                String mParentId = ref.android.app.NotificationChannel.mParentId.get(channel);
                if (NotificationHook.isNotPrefixed(mParentId)) {
                    ref.android.app.NotificationChannel.mParentId.set(channel, NotificationHook.addPrefix(mParentId));
                }
            }
        }
    }

    /**
     * Cuts exactly the prefix length off the front without checking it; every caller tests
     * startsWithPrefix first.
     */
    private static String removePrefix(CharSequence value) {
        if (TextUtils.isEmpty(value)) return String.valueOf(value);
        return value.toString().substring(getPackagePrefix().length());
    }

    /**
     * Does not check for an existing prefix; callers guard with isNotPrefixed or startsWithPrefix
     * to avoid "com.a_com.a_x".
     */
    private static String addPrefix(CharSequence value) {
        return StringUtils.concat(getPackagePrefix(), value);
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void installHooks() {
        putHook("isSystemConditionProviderEnabled", new ConstantHook(false));
        putHook("enqueueNotificationWithTag", new EnqueueNotificationHook());
        putHook("enqueueNotificationWithTagPriority", new EnqueueNotificationHook());
        putHook("cancelNotificationWithTag", new CancelNotificationHook());
        putHook("cancelAllNotifications", new CancelAllNotificationsHook());
        //toast
        putHook("enqueueToast", new ArgPkgHook(0));
        putHook("enqueueToastEx", new ArgPkgHook(0));
        if (SdkChecks.isSamsung()) {
            putHook("enqueueToastLog", new ArgPkgHook(0));
            putHook("removeEdgeNotification", new ArgPkgHook(0));
            putHook("enqueueToastForDex", new ArgPkgHook(0));
        }
        putHook("cancelToast", new ArgPkgHook(0));
        putHook("areNotificationsEnabledForPackage", new ArgPkgHook(0));
        if (SdkChecks.isAndroid6OrLater()) {
            //勿扰模式
            putHook("setInterruptionFilter", new ArgPkgHook(0));
            putHook("setNotificationPolicy", new ArgPkgHook(0));
            putHook("getNotificationPolicy", new ArgPkgHook(0));
            putHook("setNotificationPolicyAccessGranted", new ArgPkgHook(0));
            putHook("isNotificationPolicyAccessGranted", new ArgPkgHook(0));
            putHook("isNotificationPolicyAccessGrantedForPackage", new ArgPkgHook(0));
            putHook("getAppActiveNotifications", new GetAppActiveNotificationsHook());
        }
        if (SdkChecks.isAndroid7OrLater()) {
            putHook("requestBindListener", new ConstantHook(null));
            putHook("getPackageImportance", new ArgPkgHook(0));
            putHook("areNotificationsEnabled", new ArgPkgHook(0));
        }
        if (SdkChecks.isAndroid8OrLater()) {
            putHook("getNotificationChannels", new GetNotificationChannelsHook());
            // The channel slice sits at index 1 for createNotificationChannels and at index 2 for
            // createNotificationChannelsForPackage, which is why the two get different indices.
            putHook("createNotificationChannels", new CreateNotificationChannelsHook(1));
            putHook("createNotificationChannelsForPackage", new CreateNotificationChannelsHook(2));
            putHook("getNotificationChannel", new GetNotificationChannelHook());
            putHook("deleteNotificationChannel", new DeleteNotificationChannelHook());
            putHook("createNotificationChannelGroups", new CreateNotificationChannelGroupsHook());
            putHook("getNotificationChannelGroups", new GetNotificationChannelGroupsHook());
            putHook("getNotificationChannelGroup", new GetNotificationChannelGroupHook());
            putHook("deleteNotificationChannelGroup", new DeleteNotificationChannelGroupHook());
        }
        if (SdkChecks.isAndroid10OrLater()) {
            putHook("shouldGroupPkg", new ShouldGroupPkgHook());
            putHook("canNotifyAsPackage", new CanNotifyAsPackageHook());
            putHook("setNotificationDelegate", new SetNotificationDelegateHook());
            putHook("isPackagePaused", new ArgPkgHook(0));
        }
        if (SdkChecks.isAndroid11OrLater()) {
            putHook("areBubblesAllowed", new ArgPkgHook(0));
            putHook("setBubblesAllowed", new ArgPkgHook(0));
            putHook("getBubblePreferenceForPackage", new ArgPkgHook(0));
            putHook("getConversationNotificationChannel", new ConversationChannelHook());
        }
    }

    /**
     * beforeInvoke puts the host package at indexes 0 and 2 and prefixes the channel id at index
     * 3. afterInvoke strips the returned channel, so the caller sees its own unprefixed ids.
     */
    private static class ConversationChannelHook extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context mContext) {
            if (result != null) {
                stripChannelPrefix((NotificationChannel) result);
            }
            super.afterInvoke(who, method, args, result, mContext);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            args[0] = getHostPkg();
            args[2] = getHostPkg();
            String channelId = (String) args[3];
            if (NotificationHook.isNotPrefixed(channelId)) {
                args[3] = NotificationHook.addPrefix(channelId);
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    /**
     * The caller's package at index 0 always becomes the host. The delegate at index 1 becomes the
     * host only when PluginPackageManager knows it, and other delegates pass through unchanged.
     */
    private static class SetNotificationDelegateHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            args[0] = getHostPkg();
            String delegatePkg = (String) args[1];
            if (PluginPackageManager.getInstance().hasPackage(delegatePkg)) {
                args[1] = getHostPkg();
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    private static class CanNotifyAsPackageHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            args[0] = getHostPkg();
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    private static class ShouldGroupPkgHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            // Each check on args guards the cast and compare, and only the plugin's own package is
            // swapped for the host; any other package passes through.
            if (args != null && args.length > 0 && args[0] instanceof String && PlugClient.getPlugPkg().equals(args[0])) {
                args[0] = PlugClient.getHostPkg();
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    /**
     * beforeInvoke sends the host package and the prefixed group id, and afterInvoke strips a
     * returned group only when its id carries the prefix.
     */
    private static class GetNotificationChannelGroupHook extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context mContext) {
            if (result != null) {
                NotificationChannelGroup notificationChannelGroup = (NotificationChannelGroup) result;
                if (isPrefixed(notificationChannelGroup.getId())) {
                    NotificationHook.stripGroupPrefix(notificationChannelGroup);
                }
            }
            super.afterInvoke(who, method, args, result, mContext);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            args[0] = getHostPkg();
            String groupId = (String) args[1];
            if (isNotPrefixed(groupId)) {
                args[1] = NotificationHook.addPrefix(groupId);
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    /**
     * Prefixes the channel id at index 1 so it matches the id stored by
     * createNotificationChannels, and sends the host package at index 0.
     */
    private static class DeleteNotificationChannelHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            args[0] = getHostPkg();
            String channelId = (String) args[1];
            if (isNotPrefixed(channelId)) {
                args[1] = addPrefix(channelId);
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    /**
     * Same id translation as DeleteNotificationChannelHook, but for the group id, which the
     * creation path prefixed the same way.
     */
    private static class DeleteNotificationChannelGroupHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            args[0] = getHostPkg();
            String groupId = (String) args[1];
            if (NotificationHook.isNotPrefixed(groupId)) {
                args[1] = NotificationHook.addPrefix(groupId);
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    /**
     * afterInvoke strips the returned channel so the caller gets back the id it asked for.
     */
    private static class GetNotificationChannelHook extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context mContext) {
            if (result != null) {
                stripChannelPrefix((NotificationChannel) result);
            }
            super.afterInvoke(who, method, args, result, mContext);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            args[0] = getHostPkg();
            // On Android 10 or later, index 2 also carries a package and is set to the host as
            // well.
            if (SdkChecks.isAndroid10OrLater()) {
                args[2] = getHostPkg();
            }
            // The channel id is read from the last argument rather than a fixed index, so one hook
            // covers argument lists of different lengths.
            String channelId = (String) args[args.length - 1];
            if (isNotPrefixed(channelId)) {
                args[args.length - 1] = NotificationHook.addPrefix(channelId);
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    private static class GetNotificationChannelsHook extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context mContext) {
            //剔除不属于插件的渠道
            List<NotificationChannel> originList = ParceledListSliceJBMR2.getList.invoke(result);
            // Keeps only channels whose id carries the prefix, strips them and returns a new
            // slice, e.g. ids "com.a_x" and "other" yield one channel "x". A null or empty list
            // skips the filter and returns the original result.
            if (originList != null && originList.size() > 0) {
                List<NotificationChannel> newList = new ArrayList<>();
                for (NotificationChannel channel : originList) {
                    if (isPrefixed(channel.getId())) {
                        stripChannelPrefix(channel);
                        newList.add(channel);
                    }
                }
                return ParceledListSliceJBMR2.ctor.newInstance(newList);
            }
            // Reached only for a null or empty list; the filtered path returns before calling
            // super.afterInvoke.
            super.afterInvoke(who, method, args, result, mContext);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            args[0] = getHostPkg();
            // On Android 10 or later, index 1 also carries a package and is set to the host.
            if (SdkChecks.isAndroid10OrLater()) {
                args[1] = getHostPkg();
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    private static class GetNotificationChannelGroupsHook extends MethodHook {
        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context mContext) {
            //剔除不属于插件的渠道组
            List<NotificationChannelGroup> originList = ParceledListSliceJBMR2.getList.invoke(result);
            // Unlike the channels hook, an empty list still goes through the filter and comes back
            // as a new empty slice; only a null list returns the original result.
            if (originList != null) {
                List<NotificationChannelGroup> newList = new ArrayList<>();
                for (NotificationChannelGroup group : originList) {
                    if (isPrefixed(group.getId())) {
                        stripGroupPrefix(group);
                        newList.add(group);
                    }
                }
                return ParceledListSliceJBMR2.ctor.newInstance(newList);
            }
            super.afterInvoke(who, method, args, result, mContext);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            args[0] = getHostPkg();
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    private static class CreateNotificationChannelGroupsHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            // The group slice sits at index 1; prefixGroupList rewrites it in place in args.
            args[0] = getHostPkg();
            NotificationHook.prefixGroupList(args, 1);
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    private static class CreateNotificationChannelsHook extends MethodHook {
        /**
         * The default of 1 is always overwritten by the constructor with the index given in
         * installHooks.
         */
        private int argIndex = 1;

        CreateNotificationChannelsHook(int index) {
            this.argIndex = index;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            args[0] = getHostPkg();
            Object channelSlice = args[argIndex];
            List<NotificationChannel> mChannels = ParceledListSliceJBMR2.getList.invoke(channelSlice);
            if (mChannels != null && mChannels.size() > 0) {
                // false makes prefixChannels keep a channel's group only if NotificationProxy
                // already knows the prefixed group.
                prefixChannels(false, mChannels);
            }
            args[argIndex] = ParceledListSliceJBMR2.ctor.newInstance(mChannels);
            return super.beforeInvoke(who, method, args, mContext);
        }

        @Override
        public synchronized Object invokeHook(Object who, Method method, Object[] args, Context mContext) {
            try {
                return super.invokeHook(who, method, args, mContext);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    private static class GetAppActiveNotificationsHook extends MethodHook {
        /**
         * Holds the caller's package from beforeInvoke until afterInvoke, which needs it after
         * args[0] has been set to the host package.
         */
        String pkg;

        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context mContext) {
            if (result != null) {
                List<StatusBarNotification> list = new ArrayList<>();
                // Each returned notification is looked up in NotificationProxy by its posted id
                // and tag for pkg, and those without a mapping are dropped. For a mapped one, the
                // pkg, id and tag fields are set by reflection to the caller's package and the
                // original id and tag. A reflection failure is printed and the notification is
                // still kept.
                List<StatusBarNotification> res = ParceledListSliceJBMR2.getList.invoke(result);
                for (int index = 0; index < res.size(); index++) {
                    StatusBarNotification n = res.get(index);
                    if (n != null) {
                        OriNotification ori = NotificationProxy.getInstance().getOriNotification2(n.getId(), n.getTag(), pkg);
                        if (ori != null) {
                            try {
                                if (pkg != null) {
                                    Field f1 = n.getClass().getDeclaredField("pkg");
                                    f1.setAccessible(true);
                                    f1.set(n, pkg);
                                    Field f2 = n.getClass().getDeclaredField("id");
                                    f2.setAccessible(true);
                                    f2.set(n, ori.id);
                                    Field f3 = n.getClass().getDeclaredField("tag");
                                    f3.setAccessible(true);
                                    f3.set(n, ori.tag);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            list.add(n);
                        }
                    }
                }
                // The result is replaced only when it was non-null; a null result is returned as
                // is.
                result = ParceledListSliceJBMR2.ctor.newInstance(list);
            }
            return result;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            pkg = (String) args[0];
            args[0] = getHostPkg();
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    /**
     * On Android 11 or later an extra package argument at index 1 shifts the tag and id from
     * indexes 1 and 2 to 2 and 3. The caller's package is read before index 0 is set to the host,
     * because NotificationProxy needs it to find the stub.
     */
    private static class CancelNotificationHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            String pkg = (String) args[0];
            args[0] = getHostPkg();
            if (SdkChecks.isAndroid11OrLater()) {
                args[1] = getHostPkg();
            }
            String tag = (String) args[SdkChecks.isAndroid11OrLater() ? 2 : 1];
            int id = (int) args[SdkChecks.isAndroid11OrLater() ? 3 : 2];
            StubNotification stub = NotificationProxy.getInstance().cancelNotificationWithTag2(pkg, id, tag);
            // When a stub exists, the stub's tag and id replace the caller's, so the notification
            // that was actually posted is the one cancelled. On Xiaomi the message count for the
            // package is also reset to 0.
            if (stub != null) {
                args[SdkChecks.isAndroid11OrLater() ? 2 : 1] = stub.tag;
                args[SdkChecks.isAndroid11OrLater() ? 3 : 2] = stub.id;
                if (SdkChecks.isXiaomi()) {
                    NotificationProxy.getInstance().onMessageCount(pkg, null, 0);
                }
            }
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    private static class EnqueueNotificationHook extends MethodHook {

        /**
         * originalId and mappedId are set in beforeInvoke and read in afterInvoke; both live on
         * the hook instance and are shared by the two enqueue method names that use separate
         * instances.
         */
        private int originalId;
        private int mappedId;

        @Override
        public Object afterInvoke(Object who, Method method, Object[] args, Object result, Context mContext) {
            // report the caller's own id back instead of the stub id
            if (args != null && !SdkChecks.isAndroid8OrLater()) {
                int index = ServiceProxyHandler.indexOfInstance(args, int[].class);
                if (index > 0) {
                    int[] ids = (int[]) args[index];
                    if (ids != null && ids.length > 0 && ids[0] == mappedId) {
                        ids[0] = originalId;
                    }
                }
            }
            super.afterInvoke(who, method, args, result, mContext);
            return result;
        }

        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            String pkg = (String) args[0];
            String tag = (String) args[2];
            int id = (int) args[3];
            // Both ids start as the caller's, so afterInvoke changes nothing unless a stub was
            // created.
            mappedId = originalId = id;
            Notification notification = (Notification) args[4];
            if (notification != null) {
                // Android 6 or later uses NotificationProxy.rewriteAll, and older versions only
                // rebuild the content views.
                if (SdkChecks.isAndroid6OrLater()) {
                    NotificationProxy.rewriteAll(pkg, id, tag, notification, false);
                } else {
                    NotificationProxy.rebuildContentViews(pkg, notification, 0);
                }
                args[4] = notification;
                String plugPkg = getPlugPkg();
                // fixNotification2 is keyed by the plugin package and may return a different
                // Notification, which replaces args[4] only when it is non-null.
                Notification copiedNotif = NotificationProxy.getInstance().fixNotification2(plugPkg, notification);
                if (copiedNotif != null) {
                    args[4] = copiedNotif;
                }
                // A stub id and tag are substituted only for packages PluginPackageManager knows,
                // and mappedId records the stub id for afterInvoke.
                if (PluginPackageManager.getInstance().hasPackage(pkg)) {
                    StubNotification stub = NotificationProxy.getInstance().createStubNotification2(pkg, id, tag, copiedNotif, null, null);
                    if (stub != null) {
                        args[2] = stub.tag;
                        args[3] = stub.id;
                        mappedId = stub.id;
                    }
                }
            }
            // Indexes 0 and 1 become the host package even when the notification argument was
            // null.
            args[0] = getHostPkg();
            args[1] = getHostPkg();
            return super.beforeInvoke(who, method, args, mContext);
        }
    }

    private static class CancelAllNotificationsHook extends MethodHook {
        @Override
        public boolean beforeInvoke(Object who, Method method, Object[] args, Context mContext) {
            // Does not rewrite args or call super.beforeInvoke; cancellation for the package in
            // args[0] goes through NotificationProxy.cancelAllNotifications2, and the result is
            // set to null before returning true.
            String pkg = (String) args[0];
            NotificationProxy.getInstance().cancelAllNotifications2(pkg);
            setResult(null);
            return true;
        }
    }


}
