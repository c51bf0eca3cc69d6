/*
 * Runs in the host as the target of createBridgeIntent and shows a full-width bottom dialog for
 * choosing where the bundled intent goes. The first tile is the real target app, usable only for
 * intents judged authorized. The other tiles are clone packages from BridgeHelper.getPluginApps,
 * greyed out with a toast when VIP or an upgrade is needed. Picking a clone forwards the unchanged
 * bridge bundle to StubBridgeActivity in that clone, while picking the target starts the bundled
 * intent directly with FLAG_ACTIVITY_FORWARD_RESULT. onResume rebuilds the dialog, and `launched`
 * keeps a dismissal from finishing the activity while a result is pending.
 */
package com.py.chaos.plug.bridge;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.py.chaos.R;
import com.py.chaos.os.CRuntime;
import com.py.chaos.util.DisplayUtils;

import java.util.List;

public class StubBridgePrepareActivity extends Activity {

    /**
     * Holds the current chooser dialog. Once it is non-null, onResume rebuilds the dialog.
     */
    Dialog dialog;
    /**
     * The activity token, read from the framework's mToken field through the ref wrapper.
     */
    IBinder token;
    /**
     * Records whether the first tile (the real target app) may be opened. It is recomputed on
     * every showPluginDialog.
     */
    boolean authorized = false;
    /**
     * Set only by launchApp when it waits for a result; it stops the dismiss listener from
     * finishing this activity.
     */
    boolean launched = false;
    ComponentName componentName;
    Bundle options;
    Intent bridgeIntent;
    Bundle bridgeExtras;

    int requestCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bridgeExtras = getIntent().getBundleExtra("chaos.bridge");
        if (bridgeExtras != null) {
            bridgeIntent = bridgeExtras.getParcelable("chaos.bridge.intent");
            options = bridgeExtras.getParcelable("chaos.bridge.options");
            requestCode = bridgeExtras.getInt("chaos.bridge.requestCode", -1);
            componentName = bridgeExtras.getParcelable("chaos.bridge.componentName");

            token = ref.android.app.Activity.mToken.get(this);

            // Without a bundle or a componentName, the activity finishes at once.
            if (componentName != null) {
                showPluginDialog();
                return;
            }
        }
        finish();
    }

    void showPluginDialog() {
        try {
            List<BridgeApp> plugPkgs = BridgeHelper.getPluginApps(componentName.getPackageName());
            // The old listener is cleared before dismissing, so replacing the dialog does not
            // finish the activity.
            if (dialog != null) {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
            }

            dialog = new Dialog(this, R.style.Dialog_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_stub_select_app, null, false);
            PackageManager pm = CRuntime.hostContext.getPackageManager();
            View close = contentView.findViewById(R.id.app_icon_close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // Authorized cases are an "_wxapi_command_type" extra equal to 2 for one package, or a
            // data Uri with authority "share" for the other. Otherwise the launcher-login test
            // decides.
            authorized = false;
            if("com.tencent.mm".equals(componentName.getPackageName())) {
                int cmd = bridgeIntent.getIntExtra("_wxapi_command_type",-1);
                if (cmd == 2) {
                    authorized = true;
                }
            }else if("com.tencent.mobileqq".equals(componentName.getPackageName())) {
               Uri uri = bridgeIntent.getData();
               if(uri != null) {
                   String authority = uri.getAuthority();
                   if("share".equals(authority)) {
                       authorized = true;
                   }
               }
            }
            if(!authorized) {
                authorized = BridgeHelper.isLoginLauncher(bridgeIntent, componentName.getPackageName());
            }

            ScrollView scrollView = contentView.findViewById(R.id.app_icon_scroll);
            LinearLayout linearLayout = contentView.findViewById(R.id.app_icon_content);
            LinearLayout line = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_app_icon_line, linearLayout, false);
            // Throws if the target package is not installed. The catch at the end prints the error
            // and finishes.
            ApplicationInfo applicationInfo = pm.getApplicationInfo(componentName.getPackageName(), 0);
            View appLayout = LayoutInflater.from(this).inflate(R.layout.dialog_app_icon, line, false);
            ImageView iconView = appLayout.findViewById(R.id.app_icon);
            TextView iconTitle = appLayout.findViewById(R.id.app_title);
            iconView.setImageDrawable(applicationInfo.loadIcon(pm));
            iconTitle.setText(applicationInfo.loadLabel(pm));
            // Only the title is greyed here. The click handler itself checks authorized and shows
            // a toast instead of launching.
            if(!authorized) {
                iconTitle.setTextColor(Color.parseColor("#AAAAAA"));
            }
            appLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(authorized) {
                        openPluginAndFinish();
                    }else {
                        showUnauthorizedToast();
                    }
                }
            });
            line.addView(appLayout);
            linearLayout.addView(line);

            // i counts clone tiles starting at 1, and a new row starts whenever i is a multiple of
            // 4. So the first row holds the target plus clones 1 to 3, and each later row holds
            // four.
            int i = 1;
            for (BridgeApp app : plugPkgs) {
                if (i % 4 == 0) {
                    line = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.dialog_app_icon_line, linearLayout, false);
                    linearLayout.addView(line);
                }
                appLayout = LayoutInflater.from(this).inflate(R.layout.dialog_app_icon, linearLayout, false);
                iconView = appLayout.findViewById(R.id.app_icon);
                iconTitle = appLayout.findViewById(R.id.app_title);
                // Throws if a clone was uninstalled after the scan, and the catch then finishes
                // the activity.
                Glide.with(getApplicationContext()).load(pm.getApplicationInfo(app.getPackageName(), 0).loadIcon(pm)).into(iconView);

                iconTitle.setText(app.getLabel());
                appLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchApp(app);
                    }
                });

                // The VIP check comes first, so a clone needing both VIP and an upgrade shows only
                // the VIP toast. Either branch replaces the launch listener set above.
                if (!CRuntime.isVip && app.getVipRequired() == 1) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    iconView.setColorFilter(new ColorMatrixColorFilter(matrix));
                    iconTitle.setTextColor(Color.parseColor("#AAAAAA"));
                    appLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showVipExpiredToast(app);
                        }
                    });
                } else if (app.getNeedUpgrade() == 1) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(0);
                    iconView.setColorFilter(new ColorMatrixColorFilter(matrix));
                    iconTitle.setTextColor(Color.parseColor("#AAAAAA"));
                    appLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showUpgradeToast(app);
                        }
                    });
                }
                line.addView(appLayout);

                i++;
            }

            // After the loop i is one more than the clone count. For example, 5 clones give i=6
            // and 6%4=2, so two invisible tiles fill the last row (clones 4 and 5) to four slots.
            // With 3 or fewer clones, i ≤ 4 and the single row is not padded.
            if (i > 4) {
                int mod = i % 4;
                if (mod != 0) {
                    for (int j = 0; j < (4 - mod); j++) {
                        appLayout = LayoutInflater.from(this).inflate(R.layout.dialog_app_icon, linearLayout, false);
                        appLayout.setVisibility(View.INVISIBLE);
                        line.addView(appLayout);
                    }
                }
            }

            // i > 8 means at least 8 clones, so a third row exists; the scroll area is then capped
            // at 180dp.
            if (i > 8) {
                ViewGroup.LayoutParams params = scrollView.getLayoutParams();
                params.height = DisplayUtils.dp2px(this, 180);
                scrollView.setLayoutParams(params);
            }

            View layoutFooter = contentView.findViewById(R.id.announcement_body);
            View loginButton = contentView.findViewById(R.id.btn_login);
            // The login footer shows only when the target tile is disabled and there are no
            // clones; its button opens the parent host app.
            if (!authorized && (plugPkgs == null || plugPkgs.size() == 0)) {
                loginButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        launchHostApp();
                    }
                });
            } else {
                layoutFooter.setVisibility(View.GONE);
            }

            // Closing the dialog by the close tile, back or an outside tap (it is cancelable)
            // finishes the activity, unless launchApp is waiting for a result.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (!launched) {
                        finish();
                    }
                }
            });
            dialog.setContentView(contentView);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            window.setGravity(Gravity.BOTTOM); //底部
            window.getDecorView().setMinimumWidth(getResources().getDisplayMetrics().widthPixels);
            dialog.setCancelable(true);
            // Copies the window's own attributes, then overrides width, height and dim amount
            // before applying them.
            lp.copyFrom(window.getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.dimAmount = 0.25F;
            window.setAttributes(lp);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    private void launchHostApp() {
        PackageManager pm = CRuntime.hostContext.getPackageManager();
        // The target package goes in the "createP" extra, and NEW_TASK with CLEAR_TOP brings an
        // existing task of the parent app forward.
        Intent hostLaunchIntent = pm.getLaunchIntentForPackage(CRuntime.PARENT_PACKAGE);
        hostLaunchIntent.putExtra("createP", componentName.getPackageName());
        hostLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(hostLaunchIntent);
    }

    private void showUnauthorizedToast() {
        PackageManager pm = getPackageManager();
            try {
                ApplicationInfo applicationInfo = pm.getApplicationInfo(componentName.getPackageName(), 0);
                Toast t = Toast.makeText(this, getApplicationInfo().loadLabel(getPackageManager()) + " only support cloned of " + applicationInfo.loadLabel(pm) + " authorized login", Toast.LENGTH_LONG);
                t.setGravity(Gravity.BOTTOM, 0, DisplayUtils.dp2px(this, 120));
                t.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    /**
     * Resolves the intent with this package's own manager and starts it only if the resolved
     * activity is exported. FORWARD_RESULT hands any result to this activity's caller, because
     * this activity finishes right after. It finishes even when nothing resolved.
     */
    private void openPluginAndFinish() {
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(bridgeIntent, 0);
        if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.exported) {
            bridgeIntent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(bridgeIntent);
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        finish();
    }

    private void showVipExpiredToast(BridgeApp app) {
        Toast t = Toast.makeText(this, "The vip has expired and the clone cannot be used", Toast.LENGTH_LONG);
        t.setGravity(Gravity.BOTTOM, 0, DisplayUtils.dp2px(this, 120));
        t.show();
    }

    private void showUpgradeToast(BridgeApp app) {
        Toast t = Toast.makeText(this, "Need to upgrade " + app.getLabel() + " first", Toast.LENGTH_LONG);
        t.setGravity(Gravity.BOTTOM, 0, DisplayUtils.dp2px(this, 120));
        t.show();
    }

    /**
     * Forwards the same bridgeExtras, so StubBridgeActivity in the chosen clone sees the original
     * intent, options and request code. With no request code it starts the clone and finishes.
     * Otherwise it sets launched and waits, except that for one target package it finishes at
     * once.
     */
    public void launchApp(BridgeApp app) {
        String packageName = app.getPackageName();

        Intent newIntent = new Intent();
        newIntent.setClassName(packageName, StubBridgeActivity.class.getCanonicalName());
        newIntent.putExtra("chaos.bridge", bridgeExtras);
        if (requestCode == -1) {
            startActivity(newIntent, options);
            finish();
        } else {
            launched = true;
            startActivityForResult(newIntent, requestCode, options);
            if("com.tencent.mm".equals(componentName.getPackageName())) {
                finish();//关闭启动的activity
            }
        }

        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Runs after every resume, including the first one following onCreate, and replaces the
     * existing dialog with a fresh clone list.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (dialog != null) {
            showPluginDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getCallingActivity();
    }

    /**
     * Relays the clone's result code and data to the caller, then finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getCallingActivity();
        setResult(resultCode, data);
        finish();
    }
}
