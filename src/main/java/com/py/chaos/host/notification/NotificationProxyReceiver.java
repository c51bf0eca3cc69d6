/*
 * Routes clicks and deletions on proxied notifications back into this process through a broadcast.
 * createProxyIntent wraps a package's own PendingIntent in a broadcast aimed at the host package
 * and stamped with a random token created once per process. onReceive acts only on intents that
 * carry that token: it updates the matching record in VNotificationManagerService and then fires
 * the wrapped intent. register must run before a proxy intent fires, or nothing receives the
 * broadcast.
 */
package com.py.chaos.host.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.py.chaos.util.StringUtils;

import java.security.SecureRandom;

public class NotificationProxyReceiver extends BroadcastReceiver {

    private static final String EXTRA_TOKEN = "notification_proxy_token";
    /**
     * The token is generated once, when the class loads. Proxy intents made by an earlier process
     * carry a different token and are ignored.
     */
    private static final String TOKEN = newToken();

    private static String newToken() {
        // 16 random bytes, each printed as two lowercase hex digits, make a 32-character token.
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    public static PendingIntent createProxyIntent(Context context, String packageName, int notificationId, String tag, String position, PendingIntent pendingIntent) {
        Intent intent = new Intent();
        // Only the "_delete" position gets the delete action. Every other position, including
        // "_all", gets the plain action. The filter in register accepts both.
        if (TextUtils.equals(position, "_delete")) {
            intent.setAction("doubleagent_notification_proxy_delete");
        } else {
            intent.setAction("doubleagent_notification_proxy");
        }
        if (pendingIntent != null) {
            intent.putExtra("pendingintent", pendingIntent);
        }
        intent.putExtra("notification_id", notificationId);
        if (tag != null) {
            intent.putExtra("notification_tag", tag);
        }
        intent.putExtra("notification_position", position);
        intent.putExtra("extra_packager_name", packageName);
        intent.putExtra(EXTRA_TOKEN, TOKEN);
        intent.setPackage(context.getPackageName());
        // The request code is the hash of package, id, and tag plus position, so each combination
        // gets its own PendingIntent slot. FLAG_CANCEL_CURRENT drops any earlier intent in the
        // same slot, so the newest wrapped intent wins. Two strings that hash alike also share a
        // slot.
        PendingIntent proxyIntent = PendingIntent.getBroadcast(context, String.format("%s_%d_%s", packageName, notificationId, StringUtils.concat(tag, position)).hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
        return proxyIntent;
    }

    public void register(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("doubleagent_notification_proxy");
        intentFilter.addAction("doubleagent_notification_proxy_delete");
        context.registerReceiver(this, intentFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without the token, or with a token from another process, fall through with no
        // effect.
        if (intent != null && TOKEN.equals(intent.getStringExtra(EXTRA_TOKEN))) {
            String packageName = intent.getStringExtra("extra_packager_name");
            if (packageName != null) {
                PendingIntent pendingIntent = intent.getParcelableExtra("pendingintent");
                int id = intent.getIntExtra("notification_id", 0);
                String tag = intent.getStringExtra("notification_tag");
                String position = intent.getStringExtra("notification_position");
                // "_delete" drops the record outright. "_all" takes the auto-cancel path, which
                // keeps the record while listeners hold its id. Any other position only forwards
                // the click.
                if (TextUtils.equals(position, "_delete")) {
                    VNotificationManagerService.get().cancelNotificationWithTag(packageName, id, tag);
                } else if (TextUtils.equals(position, "_all")) {
                    VNotificationManagerService.get().cancelNotificationWithTagAutoCancel(packageName, id, tag);
                }
                // The wrapped intent is sent after the record has been updated. If its sender has
                // already cancelled it, the exception is printed and nothing else happens.
                if (pendingIntent != null) {
                    try {
                        pendingIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
