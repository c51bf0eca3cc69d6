/*
 * Opens from a wrapped shortcut intent and asks the plug package manager to resolve the inner
 * intent. It launches that intent through CActivityManagerService only when it resolves to an
 * activity in a plug package. It finishes itself in every case and shows no screen of its own.
 */
package com.py.chaos.plug.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.host.pm.CPackageManagerService;
import com.py.chaos.os.StubIntents;

/**
 * 快捷方式占位
 */
public class ShortcutStub extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        StubIntents.StubIntent stubIntent = StubIntents.parseStubIntent(intent);
        if (stubIntent == null) {
            finish();
            return;
        }
        CPackageManagerService pms = CPackageManagerService.get();
        ResolveInfo resolveInfo = pms.resolveIntent(stubIntent.intent, 0);
        if (resolveInfo != null) {
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            // Intents that resolve without activity info, or to a package that is not a plug, are
            // dropped without any notice.
            if (activityInfo != null && pms.isPlug(activityInfo.packageName)) {
                CActivityManagerService.get().startActivityAsUser(stubIntent.intent);
            }
        }
        finish();
    }
}
