/*
 * Rewrites notifications posted by a hosted package so the host app can show them, and forwards
 * notification bookkeeping to a daemon service through bindDaemon(). rewriteAll changes a
 * Notification in place. It swaps the content, delete and per-view click PendingIntents for
 * proxies the daemon creates, converts sound and message URIs with ComponentHelper.convertUri, and
 * can wrap legacy layouts. rebuildContentViews instead inflates each RemoteViews in the host
 * context and draws it to a bitmap. It places that bitmap, plus cropped images of each clickable
 * child, into a host layout. Rendering through renderView runs on the main thread, and every
 * render shares the static rows table of host view ids.
 */
package com.py.chaos.plug.manager;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RemoteViews;

import com.py.chaos.R;
import com.py.chaos.compat.ComponentHelper;
import com.py.chaos.compat.SdkChecks;
import com.py.chaos.host.ipc.ICNotificationManager;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.StubIntents;
import com.py.chaos.parcel.OriNotification;
import com.py.chaos.parcel.StubNotification;
import com.py.chaos.util.DisplayUtils;
import com.py.chaos.util.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ref.Ref;

public class NotificationProxy extends ManagerBase<ICNotificationManager> {

    /**
     * Shared instance, created lazily by getInstance() and used by the static helpers to reach the
     * daemon.
     */
    public static NotificationProxy instance;

    public NotificationProxy() {
        super(StubIntents.NOTIFICATION_SERVICE);
    }

    /**
     * Packages listed here are never wrapped by wrapLayout and never get a background colour from
     * applyBackground.
     */
    static Set<String> skipPackages = new HashSet<>();

    static {
        skipPackages.add("com.tencent.mobileqq");
    }

    /**
     * Mutable box that lets a RenderTask running on the main thread hand its RemoteViews back to
     * the waiting thread.
     */
    static class ResultHolder {
        RemoteViews result;
    }

    /**
     * Returns false when SdkChecks.isFlyme() is true or pkg is in skipPackages; in every other
     * case it returns true.
     */
    private static boolean canRewriteNotification(String pkg) {
        if (SdkChecks.isFlyme()) {
            return false;
        }
        if (skipPackages.contains(pkg)) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same two checks as canRewriteNotification; it gates wrapLayout.
     */
    private static boolean canRewriteLayout(String pkg) {
        if (SdkChecks.isFlyme()) {
            return false;
        }
        if (skipPackages.contains(pkg)) {
            return false;
        }
        return true;
    }


    /**
     * Runs one render on the main thread for renderView, then opens the condition the caller is
     * blocked on.
     */
    static class RenderTask implements Runnable {
        final boolean compact;
        final ResultHolder holder;
        final RemoteViews views;
        final ConditionVariable done;
        final String pkg;

        RenderTask(boolean compact, ResultHolder holder, RemoteViews views, String pkg, ConditionVariable done) {
            this.compact = compact;
            this.holder = holder;
            this.views = views;
            this.pkg = pkg;
            this.done = done;
        }

        @Override
        public void run() {
            if (compact) {
                holder.result = renderCompactView(views, pkg);
            } else {
                holder.result = renderBigView(views, pkg);
            }
            // Opened only after holder.result is assigned, so the waiting thread reads a finished
            // result.
            done.open();
        }
    }

    /**
     * Recovers a Builder for the notification and, for a MessagingStyle, rewrites the data URI of
     * every current and historic message that has one. Messages without a data URI are left alone.
     */
    private static void fixMessagingUris(Notification n) {
        Context hostContext = CRuntime.hostContext;
        Notification.Builder builder = ref.android.app.Notification.Builder.recoverBuilder.invoke(hostContext, n);
        Notification.Style style = builder.getStyle();
        if (style instanceof Notification.MessagingStyle) {
            Notification.MessagingStyle messagingStyle = (Notification.MessagingStyle) style;
            List<Notification.MessagingStyle.Message> messages = messagingStyle.getMessages();
            if (messages != null && messages.size() > 0) {
                for (Notification.MessagingStyle.Message message : messages) {
                    if (message.getDataUri() != null) {
                        message.setData(message.getDataMimeType(), ComponentHelper.convertUri(message.getDataUri()));
                    }
                }
            }
            // Historic messages are stored separately from the current ones, so they need their
            // own pass.
            messages = messagingStyle.getHistoricMessages();
            if (messages != null && messages.size() > 0) {
                for (Notification.MessagingStyle.Message message : messages) {
                    if (message.getDataUri() != null) {
                        message.setData(message.getDataMimeType(), ComponentHelper.convertUri(message.getDataUri()));
                    }
                }
            }
            //先set，在修复
            builder.setStyle(style);
            // The converted messages live in the style object, so the style is set back on the
            // builder and built again.
            builder.build();
        }
    }

    /**
     * Edits nt in place and returns the same object. id and tag are passed through to every
     * proxied PendingIntent so the daemon can match each proxy to this notification.
     */
    private static Notification rewriteNotification(String pkg, int id, String tag, Notification nt, boolean resetCount) {
        Application app = CRuntime.getApplication();
        // The layout wrapping applies only when the hosted app targets an SDK below LOLLIPOP;
        // otherwise the custom views keep their own layouts.
        if (app != null && app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            if (nt.contentView != null) {
                nt.contentView = wrapLayout(nt.contentView, pkg);
            }
            if (nt.bigContentView != null) {
                nt.bigContentView = wrapLayout(nt.bigContentView, pkg);
            }
            if (nt.headsUpContentView != null) {
                nt.headsUpContentView = wrapLayout(nt.headsUpContentView, pkg);
            }
        }
        // 读取角标计数后清零
        if (resetCount) {
            // Uses reflection on a field and methods that may not exist on a given platform build.
            // Any failure is swallowed, so no count is reported and nothing is reset.
            try {
                Field extraNotificationField = nt.getClass().getDeclaredField("extraNotification");
                Object extraNotification = extraNotificationField.get(nt);
                Method messageCountMethod = extraNotification.getClass().getDeclaredMethod("getMessageCount");
                Integer count = (Integer) messageCountMethod.invoke(extraNotification);
                // The tag is always passed as null here, even when the notification has one.
                getInstance().onMessageCount(pkg, null, count);
                messageCountMethod = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                messageCountMethod.invoke(extraNotification, 0);
            } catch (Exception e) {
                //ignore
            }
        }
        if (nt.sound != null) {
            nt.sound = ComponentHelper.convertUri(nt.sound);
        }

        // A missing content intent is not proxied. The delete intent below is proxied even when
        // null, and then gets request code 1.
        if (nt.contentIntent != null) {
            nt.contentIntent = proxyPendingIntent(pkg, id, tag, "_all", nt.contentIntent);
        }

        nt.deleteIntent = proxyPendingIntent(pkg, id, tag, "_delete", nt.deleteIntent);

        // Each custom view gets its own key prefix so click targets in different views stay
        // distinct, for example "_content_" versus "_bigcontent_".
        if (nt.contentView != null) {
            rewriteClickActions(pkg, id, tag, "_content_", nt.contentView);
        }

        if (nt.bigContentView != null) {
            rewriteClickActions(pkg, id, tag, "_bigcontent_", nt.bigContentView);
        }

        if (nt.headsUpContentView != null) {
            rewriteClickActions(pkg, id, tag, "_headsup_", nt.headsUpContentView);
        }
        if (nt.extras != null) {
            // Copies info text into sub text only when sub text is absent, so an existing sub text
            // is never overwritten.
            if (nt.extras.getString(Notification.EXTRA_INFO_TEXT) != null && nt.extras.getString(Notification.EXTRA_SUB_TEXT) == null) {
                nt.extras.putString(Notification.EXTRA_SUB_TEXT, nt.extras.getString(Notification.EXTRA_INFO_TEXT));
            }
        }
        return nt;
    }

    /**
     * Runs the same rewrite on the publicVersion with the same pkg, id and tag. Its proxies
     * therefore use the same keys as those of the main notification.
     */
    public static Notification rewriteAll(String pkg, int id, String tag, Notification nt, boolean resetCount) {
        rewriteNotification(pkg, id, tag, nt, resetCount);
        Notification publicVersion = nt.publicVersion;
        if (publicVersion != null) {
            rewriteNotification(pkg, id, tag, publicVersion, resetCount);
            nt.publicVersion = publicVersion;
        }
        // Message data URIs are converted only on P and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            fixMessagingUris(nt);
        }
        return nt;
    }

    /**
     * Replaces each present custom view with a bitmap rendering unless its "android.rebuild.*"
     * extra is true. count is not read.
     */
    public static Notification rebuildContentViews(String pkg, Notification nt, int count) {
        boolean rebuildContent = false;
        boolean rebuildBig = false;
        boolean rebuildHud = false;
        if (nt.extras != null) {
            rebuildContent = nt.extras.getBoolean("android.rebuild.contentView", false);
            rebuildBig = nt.extras.getBoolean("android.rebuild.bigView", false);
            rebuildHud = nt.extras.getBoolean("android.rebuild.hudView", false);
        }
        if (!rebuildContent && nt.contentView != null) {
            nt.contentView = renderView(nt.contentView, true, pkg);
        }
        if (!rebuildBig && nt.bigContentView != null) {
            nt.bigContentView = renderView(nt.bigContentView, false, pkg);
        }
        // headsUpContentView is only touched on LOLLIPOP and later.
        if (!rebuildHud) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && nt.headsUpContentView != null) {
                nt.headsUpContentView = renderView(nt.headsUpContentView, false, pkg);
            }
        }
        return nt;
    }

    /**
     * Rebuilds n from a recovered Builder when one is obtained; otherwise it keeps the passed
     * object. It then converts the sound URI and optionally reports and clears the badge count the
     * same way as the five-argument overload.
     */
    public static Notification rewriteNotification(String pkg, Notification n, boolean resetCount) {
        Context hostContext = CRuntime.hostContext;
        Notification.Builder builder = ref.android.app.Notification.Builder.recoverBuilder.invoke(hostContext, n);
        if (builder != null) {
            n = builder.build();
        }
        if (n.sound != null) {
            n.sound = ComponentHelper.convertUri(n.sound);
        }
        // 读取角标计数后清零
        if (resetCount) {
            try {
                Field extraNotificationField = n.getClass().getDeclaredField("extraNotification");
                Object extraNotification = extraNotificationField.get(n);
                Method messageCountMethod = extraNotification.getClass().getDeclaredMethod("getMessageCount");
                Integer count = (Integer) messageCountMethod.invoke(extraNotification);
                getInstance().onMessageCount(pkg, null, count);
                messageCountMethod = extraNotification.getClass().getDeclaredMethod("setMessageCount", int.class);
                messageCountMethod.invoke(extraNotification, 0);
            } catch (Exception e) {
                //ignore
            }
        }
        return n;
    }


    /**
     * Asks the daemon for a proxy PendingIntent. The request code comes from PlugManager for a
     * real intent and is 1 when pi is null. If the daemon returns null, for example after a
     * RemoteException, the original pi is returned unchanged.
     */
    private static PendingIntent proxyPendingIntent(String pkg, int id, String tag, String key, PendingIntent pi) {
        PendingIntent target = getInstance().createNotificationProxyIntent2(
                pkg, id, tag, key, pi != null ? PlugManager.getInstance().getPendingIntentCode(pi) : 1, pi
        );
        if (target != null) {
            return target;
        } else {
            return pi;
        }
    }

    @SuppressLint("Range")
    public static RemoteViews renderBigView(RemoteViews inRemoteViews, String pkg) {
        Context hostContext = CRuntime.hostContext;
        // Click intents are collected before apply so the host layout can be chosen and the click
        // overlays built from the same map.
        SparseArray<PendingIntent> clickIntents = collectIntents(inRemoteViews);
        boolean needClick = clickIntents.size() > 0;
        int contentViewHeight = DisplayUtils.dp2px(hostContext, 65);
        // Applied with a null parent, so layout params from a parent are not available during
        // measuring.
        View inflate = inRemoteViews.apply(hostContext.getApplicationContext(), null);
        inflate.setDrawingCacheEnabled(true);
        inflate.measure(View.MeasureSpec.makeMeasureSpec(screenInnerWidth(hostContext), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED));
        if (inflate.getMeasuredHeight() < contentViewHeight) {
            inflate.measure(View.MeasureSpec.makeMeasureSpec(screenInnerWidth(hostContext), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(contentViewHeight, View.MeasureSpec
                    .EXACTLY));
        }
        inflate.layout(0, 0, inflate.getMeasuredWidth(), inflate.getMeasuredHeight());
        inflate.buildDrawingCache();
        Bitmap bitmap = inflate.getDrawingCache();
        // notification_click is used only when at least one click intent exists; otherwise the
        // layout without click slots is used.
        RemoteViews remoteViews = new RemoteViews(CRuntime.hostPkgName, needClick ? R.layout.notification_click : R.layout.notification_plain);
        remoteViews.setImageViewBitmap(R.id.notification_image, bitmap);
        attachClickImages(remoteViews, clickIntents, inflate);
        applyBackground(remoteViews, pkg);
        return remoteViews;
    }

    /**
     * Renders on the main thread. Called from another thread, it posts a RenderTask and blocks
     * with no timeout until the task opens the condition.
     */
    private static RemoteViews renderView(RemoteViews inRemoteViews, boolean compact, String pkg) {
        // 非主线程时切到主线程渲染，并等待结果
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            final ResultHolder holder = new ResultHolder();
            ConditionVariable done = new ConditionVariable();
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new RenderTask(compact, holder, inRemoteViews, pkg, done));
            done.block();
            return holder.result;
        }
        if (compact) {
            return renderCompactView(inRemoteViews, pkg);
        } else {
            return renderBigView(inRemoteViews, pkg);
        }
    }

    /**
     * Same steps as renderBigView, but the height is always exactly 64dp, whatever the content
     * measures.
     */
    public static RemoteViews renderCompactView(RemoteViews inRemoteViews, String pkg) {
        Context hostContext = CRuntime.hostContext;
        SparseArray<PendingIntent> clickIntents = collectIntents(inRemoteViews);
        boolean needClick = clickIntents.size() > 0;
        View inflate = inRemoteViews.apply(hostContext.getApplicationContext(), null);
        inflate.setDrawingCacheEnabled(true);
        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(screenInnerWidth(hostContext), View.MeasureSpec.EXACTLY);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(DisplayUtils.dp2px(hostContext, 64), View.MeasureSpec.EXACTLY);
        inflate.measure(widthMeasureSpec, heightMeasureSpec);
        inflate.layout(0, 0, inflate.getMeasuredWidth(), inflate.getMeasuredHeight());
        inflate.buildDrawingCache();
        Bitmap bitmap = inflate.getDrawingCache();
        RemoteViews remoteViews = new RemoteViews(CRuntime.hostPkgName, needClick ? R.layout.notification_click : R.layout.notification_plain);
        remoteViews.setImageViewBitmap(R.id.notification_image, bitmap);
        attachClickImages(remoteViews, clickIntents, inflate);
        applyBackground(remoteViews, pkg);
        return remoteViews;
    }

    /**
     * Walks the RemoteViews action list by reflection. It swaps each click PendingIntent for a
     * proxy keyed by the prefix joined with the action index, so "_content_" at index 2 gives
     * "_content_2".
     */
    private static void rewriteClickActions(String pkg, int id, String tag, String key, RemoteViews rv) {
        ArrayList<?> rvActions = ref.android.widget.RemoteViews.mActions.get(rv);
        if (rvActions != null) {
            for (int i = 0; i < rvActions.size(); i++) {
                Object action = rvActions.get(i);
                // From Android 10 the click intent sits inside a RemoteResponse wrapped by
                // SetOnClickResponse; earlier versions store it on SetOnClickPendingIntent.
                if (SdkChecks.isAndroid10OrLater()) {
                    if (ref.android.widget.RemoteViews.SetOnClickResponse.TYPE.isInstance(action)) {
                        Object response = ref.android.widget.RemoteViews.SetOnClickResponse.mResponse.get(action);
                        PendingIntent pi = ref.android.widget.RemoteViews.RemoteResponse.mPendingIntent.get(response);
                        PendingIntent newPi = proxyPendingIntent(pkg, id, tag, StringUtils.concat(key, i), pi);
                        // Writes back only when the proxy differs from the original, so actions
                        // are left untouched when the daemon gave no proxy.
                        if (newPi != pi) {
                            ref.android.widget.RemoteViews.RemoteResponse.mPendingIntent.set(response, newPi);
                            ref.android.widget.RemoteViews.SetOnClickResponse.mResponse.set(action, response);
                        }
                    }
                } else {
                    if (ref.android.widget.RemoteViews.SetOnClickPendingIntent.TYPE.isInstance(action)) {
                        PendingIntent pi = ref.android.widget.RemoteViews.SetOnClickPendingIntent.pendingIntent.get(action);
                        PendingIntent newPi = proxyPendingIntent(pkg, id, tag, StringUtils.concat(key, i), pi);
                        if (newPi != pi) {
                            ref.android.widget.RemoteViews.SetOnClickPendingIntent.pendingIntent.set(action, newPi);
                        }
                    }
                }
                // A reflection action whose type field equals its URI constant carries a Uri
                // value. That value is converted so the host can resolve it.
                if (ref.android.widget.RemoteViews.ReflectionAction.TYPE.isInstance(action)) {
                    Ref ref = Ref.on(action);
                    Integer type = (Integer) ref.safeGet("type");
                    Integer uriType = (Integer) ref.safeGet("URI");
                    Object value = ref.safeGet("value");
                    if (type != null && uriType != null && type == uriType && value != null) {
                        ref.safeSet("value", ComponentHelper.convertUri((Uri) value));
                    }
                }
            }
        }
    }

    /**
     * Sets a root background only when pkg may be rewritten and the layout id is zero or in the
     * framework range (see isValidLayout). Legacy-target apps get #1a1a1a and others get #ffffff.
     */
    private static void applyBackground(RemoteViews remoteViews, String pkg) {
        if (canRewriteNotification(pkg) && !isValidLayout(remoteViews.getLayoutId())) {
            if (CRuntime.getApplication() != null && CRuntime.getApplication().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.LOLLIPOP) {
                remoteViews.setInt(R.id.notification_root, "setBackgroundColor", Color.parseColor("#1a1a1a"));
            } else {
                remoteViews.setInt(R.id.notification_root, "setBackgroundColor", Color.parseColor("#ffffff"));
            }
        }
    }

    /**
     * Wraps a custom layout inside the host's notification_click layout by adding it as a child of
     * notification_root. It skips framework layouts, layouts already owned by the host package,
     * layouts that are already notification_click, and packages blocked by canRewriteLayout.
     */
    private static RemoteViews wrapLayout(RemoteViews remoteViews, String pkg) {
        if ((remoteViews.getLayoutId() >> 24) > 1
                && canRewriteLayout(pkg)
                && !CRuntime.hostPkgName.equals(remoteViews.getPackage())
                && remoteViews.getLayoutId() != R.layout.notification_click) {
            RemoteViews rv = new RemoteViews(CRuntime.hostPkgName, R.layout.notification_click);
            rv.addView(R.id.notification_root, remoteViews);
            return rv;
        }
        return remoteViews;
    }

    /**
     * For each clickable child, up to rows.length, it fills one overlay row. The left and top
     * spacers are sized to the child's offset inside the rendered view, and the right image shows
     * the child and fires its PendingIntent. Rows left unused are hidden.
     */
    private static void attachClickImages(RemoteViews remoteViews, SparseArray<PendingIntent> clickIntents, View inflate) {
        int clickCount = clickIntents.size();
        if (clickCount > 0) {
            // rows must be filled before it is indexed below.
            initRows();
            int[] offsets = new int[2];
            int row = 0;
            for (int i = 0; i < clickCount; i++) {
                // SparseArray keys are iterated in ascending view-id order, so that order decides
                // which children get rows.
                int actionViewId = clickIntents.keyAt(i);
                View actionView = inflate.findViewById(actionViewId);
                // A view id missing from the inflated tree is skipped without using up a row.
                if (actionView == null) {
                    continue;
                }
                if (row < rows.length) {
                    actionView.buildDrawingCache();
                    computeOffset(inflate, actionView, offsets);
                    remoteViews.setInt(rows[row].leftId, "setWidth", offsets[0]);
                    remoteViews.setInt(rows[row].topId, "setHeight", offsets[1]);
                    remoteViews.setImageViewBitmap(rows[row].rightId, actionView.getDrawingCache());
                    remoteViews.setOnClickPendingIntent(rows[row].rightId, clickIntents.valueAt(i));
                    row++;
                } else {
                    break;
                }
            }
            for (; row < rows.length; row++) {
                remoteViews.setViewVisibility(rows[row].rootId, View.GONE);
            }
        }
    }


    /**
     * Creates the shared instance on the first call and returns it after that; there is no
     * locking.
     */
    public static NotificationProxy getInstance() {
        if (instance == null) {
            instance = new NotificationProxy();
        }
        return instance;
    }

    /**
     * The top byte of a resource id is its package id, and framework resources use 0x01.
     * 0x7f0b0012 >> 24 = 127 returns true, while 0x01090000 >> 24 = 1 and a zero id both return
     * false.
     */
    private static boolean isValidLayout(int layoutId) {
        if (layoutId != 0) {
            if ((layoutId >> 24) > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds up the left and top of child and each ancestor below root, giving child's position
     * relative to root's own origin. Root's own left and top are not added.
     */
    private static void computeOffset(View root, View child, int[] offset) {
        offset[0] = child.getLeft();
        offset[1] = child.getTop();
        ViewParent parent = child.getParent();
        while (true) {
            if (parent instanceof View && parent != root) {
                View parentView = ((View) parent);
                offset[0] += parentView.getLeft();
                offset[1] += parentView.getTop();
                parent = parentView.getParent();
            } else {
                return;
            }
        }
    }

    /**
     * Maps view id to click PendingIntent using the same version split as rewriteClickActions.
     * When one id has several click actions, the later one overwrites the earlier; the value may
     * be null.
     */
    private static SparseArray<PendingIntent> collectIntents(RemoteViews remoteViews) {
        ArrayList<?> clickActions = ref.android.widget.RemoteViews.mActions.get(remoteViews);
        SparseArray<PendingIntent> clickIntents = new SparseArray<>();
        if (clickActions != null && clickActions.size() > 0) {
            for (Object action : clickActions) {
                if (SdkChecks.isAndroid10OrLater()) {
                    if (ref.android.widget.RemoteViews.SetOnClickResponse.TYPE.isInstance(action)) {
                        int key = ref.android.widget.RemoteViews.Action.viewId.get(action);
                        PendingIntent pi = ref.android.widget.RemoteViews.RemoteResponse.mPendingIntent.get(ref.android.widget.RemoteViews.SetOnClickResponse.mResponse.get(action));
                        clickIntents.put(key, pi);
                    }
                } else {
                    if (ref.android.widget.RemoteViews.SetOnClickPendingIntent.TYPE.isInstance(action)) {
                        int key = ref.android.widget.RemoteViews.Action.viewId.get(action);
                        PendingIntent pi = ref.android.widget.RemoteViews.SetOnClickPendingIntent.pendingIntent.get(action);
                        clickIntents.put(key, pi);
                    }
                }
            }
        }
        return clickIntents;
    }

    /**
     * Screen width minus 8dp of padding on each side; for example 1080px at 3x density gives
     * 1032px.
     */
    private static int screenInnerWidth(Context context) {
        int screenWidth = DisplayUtils.getScreenWidth(context);
        int padding = DisplayUtils.dp2px(context, 8);
        int contentWidth = screenWidth - 2 * padding;
        return contentWidth;
    }


    /**
     * Ids of one overlay row in the host click layout: the row container, the spacer views that
     * set the top and left offsets, and the image that takes the click.
     */
    static class ViewIds {
        int rootId;
        int topId;
        int leftId;
        int rightId;

        public ViewIds(int rootId, int topId, int leftId, int rightId) {
            this.rootId = rootId;
            this.topId = topId;
            this.leftId = leftId;
            this.rightId = rightId;
        }
    }


    /**
     * Filled once by initRows and shared by every later render.
     */
    static ViewIds[] rows;

    private static void initRows() {
        Context hostContext = CRuntime.hostContext;
        if (rows == null) {
            rows = new ViewIds[10];
            Resources hostRes;
            String hostPkg = CRuntime.hostPkgName;
            // Resource ids are looked up in the host package's resources. When the host context
            // belongs to another package, a package context is created for them, with the current
            // resources as a fallback.
            if (hostPkg.equals(hostContext.getPackageName())) {
                hostRes = hostContext.getResources();
            } else {
                try {
                    hostRes = hostContext.createPackageContext(hostPkg, 0).getResources();
                } catch (PackageManager.NameNotFoundException e) {
                    hostRes = hostContext.getResources();
                }
            }
            for (int i = 0; i < rows.length; i++) {
                // Names are the base joined with the index, for example "rl_main0" through
                // "rl_main9". getIdentifier returns 0 for a name it cannot find.
                int rootId = hostRes.getIdentifier(StringUtils.concat("rl_main", i), "id", hostPkg);
                int topId = hostRes.getIdentifier(StringUtils.concat("tv_top", i), "id", hostPkg);
                int leftId = hostRes.getIdentifier(StringUtils.concat("tv_left", i), "id", hostPkg);
                int rightId = hostRes.getIdentifier(StringUtils.concat("iv_right", i), "id", hostPkg);
                rows[i] = new ViewIds(rootId, topId, leftId, rightId);
            }
        }
    }

    /**
     * Each daemon wrapper below logs a RemoteException and returns null, false or nothing instead
     * of throwing.
     */
    public PendingIntent createNotificationProxyIntent2(String pkg, int id, String tag, String key, int code, PendingIntent pendingIntent) {
        try {
            return bindDaemon().createNotificationProxyIntent(pkg, id, tag, key, code, pendingIntent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public StubNotification createStubNotification2(String pkg, int id, String tag, Notification notification, ComponentName component, IBinder binder) {
        try {
            return bindDaemon().createStubNotification(pkg, id, tag, notification, component, binder);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public StubNotification cancelNotificationWithTag2(String pkg, int id, String tag) {
        try {
            return bindDaemon().cancelNotificationWithTag(pkg, id, tag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void cancelAllNotifications2(String pkg) {
        try {
            bindDaemon().cancelAllNotifications(pkg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    public void removeNotification2(ComponentName component) {
        try {
            bindDaemon().removeNotification(component);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    /**
     * Before Android 8 the notification is returned unchanged without a daemon call. Any
     * exception, not only RemoteException, results in null.
     */
    public Notification fixNotification2(String pkg, Notification notification) {
        try {
            if (SdkChecks.isAndroid8OrLater()) {
                return bindDaemon().fixNotification(pkg, notification);
            }
            return notification;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean hasChannelGroup(String groupId) {
        try {
            return bindDaemon().isChannelGroupExist(groupId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    public OriNotification getOriNotification2(int id, String pkg, String tag) {
        try {
            return bindDaemon().getOriNotification(id, pkg, tag);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Receives the badge count read by the rewrite methods; the body is empty.
     */
    public void onMessageCount(String packageName, String tag, int count) {
    }
}
