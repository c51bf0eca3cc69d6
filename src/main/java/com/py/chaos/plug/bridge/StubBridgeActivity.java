/*
 * Runs inside a clone package and unpacks the "chaos.bridge" bundle, then resolves the bundled
 * intent with the host package manager. If the target is an exported activity of a package the
 * plugin manager knows, it asks CActivityManagerService to build the real launch intent and starts
 * it. For some target classes it first records a callback class under the original host package,
 * so a later reply can be bridged back. With a request code it stays to relay the result through
 * setResult; without one it finishes after starting or on pause.
 */
package com.py.chaos.plug.bridge;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.contentcapture.ContentCaptureManager;
import android.widget.Toast;

import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.os.CRuntime;
import com.py.chaos.plug.manager.PluginPackageManager;

public class StubBridgeActivity extends Activity {

    /**
     * The activity resolved for the current bridged intent; it must be exported before anything is
     * launched.
     */
    ActivityInfo targetInfo = null;
    Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent();
    }

    /**
     * Is -1 when the bundle carries no request code. onPause reads it to decide whether to finish.
     */
    int requestCode;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent is needed so that getIntent in handleIntent sees the new bundle rather than
        // the one from creation.
        setIntent(intent);
        handleIntent();
    }

    void handleIntent() {
        Intent intent = getIntent();
        Bundle bridgeExtras = intent.getBundleExtra("chaos.bridge");
        if (bridgeExtras != null) {
            Intent bridgeIntent = bridgeExtras.getParcelable("chaos.bridge.intent");
            Bundle options = bridgeExtras.getParcelable("chaos.bridge.options");
            requestCode = bridgeExtras.getInt("chaos.bridge.requestCode", -1);
            String hostPkg = bridgeExtras.getString("chaos.bridge.hostPkg");
            String plugPkg = bridgeExtras.getString("chaos.bridge.plugPkg");
            String plugClass = bridgeExtras.getString("chaos.bridge.plugClass");

            PackageManager pm = CRuntime.hostContext.getPackageManager();
            // MATCH_DISABLED_COMPONENTS lets disabled components resolve as well. The exported
            // check below still gates the launch.
            ResolveInfo resolveInfo = pm.resolveActivity(bridgeIntent, PackageManager.MATCH_DISABLED_COMPONENTS);
            if (resolveInfo != null) {
                targetInfo = resolveInfo.activityInfo;
            }
            String stubName = (String) getApplicationInfo().loadLabel(pm);
            if (targetInfo == null || !targetInfo.exported) {
                finish();
                return;
            }

            // If the plugin manager lacks the target package, a toast is shown and finish is
            // delayed by 1000 ms.
            if (!PluginPackageManager.getInstance().hasPackage(targetInfo.packageName)) {
                Toast.makeText(this, "Please login " + stubName + " first", Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
                return;
            }


            // Maps the target class to the callback class that will receive the reply, keyed to
            // hostPkg. Two keys are built from plugPkg; for example, plugPkg "com.example.app"
            // gives "com.example.app.wxapi.WXEntryActivity". These keys line up with entries in
            // BridgeHelper's relay set.
            if ("com.tencent.mm.plugin.base.stub.WXEntryActivity".equals(targetInfo.name)) {
                CActivityManagerService.get().addRebridgeHostPkg(plugPkg + ".wxapi.WXEntryActivity", hostPkg);
            } else if ("com.snap.mushroom.MainActivity".equals(targetInfo.name)) {
                CActivityManagerService.get().addRebridgeHostPkg("com.snapchat.kit.sdk.SnapKitActivity", hostPkg);
            } else if ("com.ss.android.ugc.trill.openauthorize.AwemeAuthorizedActivity".equals(targetInfo.name)) {
                CActivityManagerService.get().addRebridgeHostPkg(plugPkg + ".tiktokapi.TikTokEntryActivity", hostPkg);
            }else if ("jp.naver.line.android.IdentityRequiredSchemeServiceActivity".equals(targetInfo.name)) {
                CActivityManagerService.get().addRebridgeHostPkg("com.linecorp.linesdk.auth.internal.LineAuthenticationCallbackActivity", hostPkg);
            }

            // From API 29 this turns content capture on; any failure is printed and ignored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    ContentCaptureManager manager = getSystemService(ContentCaptureManager.class);
                    manager.setContentCaptureEnabled(true);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            Intent newIntent = CActivityManagerService.get().createStubBridge(plugPkg, plugClass, bridgeIntent, targetInfo, options, requestCode);
            if (newIntent != null) {
                try {
                    // With a request code the activity stays alive for onActivityResult; without
                    // one it finishes as soon as the launch is made. A failed start or a null
                    // intent finishes it too.
                    if (requestCode >= 0) {
                        startActivityForResult(newIntent, requestCode, options);
                    } else {
                        startActivity(newIntent, options);
                        finish();
                    }
                } catch (Exception e) {
                    finish();
                }
            } else {
                finish();
            }

        } else {

            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Passes the result code and data through unchanged to whoever started this stub.
        setResult(resultCode, data);

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Launches that do not expect a result end when this activity loses focus. Launches
        // waiting for a result keep it alive.
        if (requestCode == -1) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
