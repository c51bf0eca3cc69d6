/*
 * Wraps a notification's PendingIntent in one that opens this activity, carrying the wrapped
 * intent plus the package name, notification id, tag and position as extras. When the wrapper
 * fires, onCreate cancels the notification through VNotificationManagerService for the _delete and
 * _all positions, then sends the wrapped intent and finishes. onCreate reads exactly the extras
 * that buildPendingIntent writes, so launch intents must come from it.
 */
package com.py.chaos.plug.stub;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.py.chaos.util.StringUtils;
import com.py.chaos.host.notification.VNotificationManagerService;

// 通知PendingIntent相关 封装
// 伪装为一个activity
public class StubNotificationPendingActivity extends Activity {


    public static PendingIntent buildPendingIntent(Context context,String packageName,int id,String tag, String position, PendingIntent pendingIntent) {
        Intent intent = new Intent().setComponent(new ComponentName(context.getPackageName(), StubNotificationPendingActivity.class.getName()));
        //多个pendingintent,需要区别对待;假如没有action,那么大部分情况下多个pendingintent将获得同样的intent和同样的requestcode,此时pi1和pi2相等
        intent.setAction(String.format("%s_%d_%s",packageName,id, StringUtils.concat(tag, position)));
        if (null != pendingIntent) {
            intent.putExtra("pendingintent", pendingIntent);
        }
        intent.putExtra("notification_id", id);
        if (null != tag) {
            intent.putExtra("notification_tag", tag);
        }
        intent.putExtra("notification_position", position);
        intent.putExtra("extra_packager_name", packageName);
        // FLAG_CANCEL_CURRENT replaces any earlier wrapper with the same action, so the new extras
        // take effect; FLAG_IMMUTABLE is added from Android M on.
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, 0, intent, flags);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (null == intent) {
            finish();
            return;
        }

        String packageName = intent.getStringExtra("extra_packager_name");

        // An intent without the package extra does not come from buildPendingIntent, so the
        // activity just finishes.
        if (null == packageName) {
            finish();
            return;
        }

        PendingIntent pendingIntent = intent.getParcelableExtra("pendingintent");
        int id = getIntent().getIntExtra("notification_id", 0);
        String tag = getIntent().getStringExtra("notification_tag");
        String position = getIntent().getStringExtra("notification_position");

        // Cancelling runs before the null check below, so a delete wrapper with no wrapped intent
        // still clears the notification.
        if (TextUtils.equals(position, "_delete")) {
            VNotificationManagerService.get().cancelNotificationWithTag(packageName, id, tag);
        } else if (TextUtils.equals(position, "_all")) {
            VNotificationManagerService.get().cancelNotificationWithTagAutoCancel(packageName, id, tag);
        }

        if (null == pendingIntent) {
            finish();
            return;
        }
        // Send failures, such as a cancelled PendingIntent, are printed; the activity finishes
        // either way.
        try {
            pendingIntent.send();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }
}
