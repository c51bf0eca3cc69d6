package com.py.chaos;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.util.CloneAppChecker;
import com.py.chaos.util.CloneLogReporter;
import com.py.chaos.util.DisplayUtils;
import com.py.chaos.util.FileCleaner;
import com.py.chaos.util.LocalizedMessages;
import com.py.chaos.util.PrefsUtils;
import com.py.chaos.util.TypedArrayCache;
import com.py.chaos.util.WindowHelper;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.AccountFiles;
import com.py.chaos.parcel.CPackageLite;
import com.py.chaos.parcel.VirtualDevice;
import com.py.chaos.plug.PlugClient;
import com.py.chaos.plug.helper.obb.ObbDirChecker;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.plug.manager.PluginPackageManager;
import com.py.chaos.plug.manager.VirtualDeviceManager;

import java.util.List;
import java.util.Random;

import ref.Ref;
import ref.android.app.ActivityManagerL;
import ref.com.android.internal.R_Hide;

public class PlugSplash extends Activity {

    static Dialog permissionDialog;
    boolean checkPassword = true;
    PackageInfo pluginPackageInfo = null;

    Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (1024 == msg.what) {
                pendingLaunch = false;
            }
        }
    };

    private static final int REQUEST_STORAGE_PERMISSION = 1;
    private static final int READ_PHONE_STATE_PERMISSION = 2;
    private static final int PLUGIN_INSTALL_PERMISSION = 3;

    ImageView splashImage;

    LinearLayout llVipOverdue;
    LinearLayout llVipWarn;
    TextView tvStartDesc;
    TextView tvWarnDays;
    TextView tvVip;

    TextView tvRenew;
    TextView tvRenewToUse;

    // 用于显示插件启动页的背景
    View backgroundView;

    TextView tvInstallTip;

    Animation splashAnim;

    boolean pendingLaunch;

    private Drawable mWindowBackground = null;

    long time;
    int startMode = 0;
    long expireTime;
    boolean permissionDialogShown = false;

    boolean pluginInitialized = false;
    boolean returnFromSettings = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        time = System.currentTimeMillis();

        WindowHelper.setFullscreen(this);
        setContentView(R.layout.plug_splash);

        ImageView logoView = findViewById(R.id.splash_logo);
        tvInstallTip = findViewById(R.id.tv_install_tip);
        llVipWarn = findViewById(R.id.ll_vip_warn);
        llVipOverdue = findViewById(R.id.ll_vip_overdue);
        tvStartDesc = findViewById(R.id.tv_start_desc);
        tvWarnDays = findViewById(R.id.tv_warn_days);
        tvVip = findViewById(R.id.tv_vip);

        tvRenew = findViewById(R.id.tv_renew);
        tvRenew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchHostApp(1);
            }
        });

        tvRenewToUse = findViewById(R.id.tv_renew_to_use);
        tvRenewToUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchHostApp(1);
            }
        });

        splashImage = findViewById(R.id.splash_image);
        backgroundView = findViewById(R.id.splash_background);

        startSplashAnimation();

        startMode = getIntent().getIntExtra("startMode", 0);
        checkPassword = getIntent().getBooleanExtra("checkPwd", true);

        try {
            pluginPackageInfo = getPackageManager().getPackageInfo(CRuntime.PLUGIN_PACKAGE, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pluginPackageInfo == null) {
            showErrorMessage(LocalizedMessages.startupFailedText(CRuntime.LANGUAGE));

            String finalStr = LocalizedMessages.installOfficialText(CRuntime.LANGUAGE).replace("@@", CRuntime.PARENT_APP_NAME);
            String match = LocalizedMessages.installSuffixText(CRuntime.LANGUAGE);
            SpannableStringBuilder builder = new SpannableStringBuilder(finalStr);
            int index = finalStr.indexOf(match);
            if (index != -1) {
                builder.setSpan(new MarketUrlSpan(CRuntime.PLUGIN_PACKAGE), index, index + match.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
            tvInstallTip.setTextColor(getResources().getColor(R.color.install_tip));
            tvInstallTip.setText(finalStr);
            tvInstallTip.setVisibility(View.VISIBLE);
            tvInstallTip.setText(builder);
            tvInstallTip.setMovementMethod(LinkMovementMethod.getInstance());
            return;
        }
        applyPluginTheme();
        initPluginAsync();
    }

    private void startSplashAnimation() {
        splashAnim = AnimationUtils.loadAnimation(this, R.anim.splash_fade);
        LinearInterpolator lin = new LinearInterpolator();
        splashAnim.setInterpolator(lin);
        AnimationUtils.loadAnimation(this, R.anim.splash_fade);
        lin = new LinearInterpolator();
        splashAnim.setInterpolator(lin);

        if (splashAnim != null && splashImage != null) {
            splashImage.startAnimation(splashAnim);
        }
    }

    // 点击后跳转应用市场下载插件
    private class MarketUrlSpan extends URLSpan {
        private String packageName;

        MarketUrlSpan(String packageName) {

            super(packageName);

            this.packageName = packageName;
        }

        @Override
        public void onClick(View widget) {

            try {
                String marketUrl = "market://details?id=" + packageName;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, "去下载"));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    private void initPluginAsync() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long time = System.currentTimeMillis();
                    PlugClient.get().init(-1);

                    int checkState = ContextCompat.checkSelfPermission(PlugSplash.this, "android.permission.READ_PHONE_STATE");
                    if (checkState != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(PlugSplash.this, new String[]{"android.permission.READ_PHONE_STATE"}, READ_PHONE_STATE_PERMISSION);
                        return;
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        int extOK = checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE");
                        if (extOK != PackageManager.PERMISSION_GRANTED) {
                            PlugSplash.this.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, REQUEST_STORAGE_PERMISSION);
                            return;
                        }
                    }

                    try {
                        Bundle bundle = getContentResolver().call(AccountFiles.providerUri, "initV2", CRuntime.hostPkgName, null);
                        if (bundle == null) {
                            showErrorMessage(LocalizedMessages.startCloneAppFirstText(CRuntime.LANGUAGE));
                            return;
                        }

                        byte[] vdBuf = bundle.getByteArray("vd");
                        if (vdBuf != null) {
                            Parcel p = Parcel.obtain();
                            p.unmarshall(vdBuf, 0, vdBuf.length);
                            p.setDataPosition(0);
                            CRuntime.virtualDevice = VirtualDevice.CREATOR.createFromParcel(p);
                            if (CRuntime.virtualDevice == null) {
                                CRuntime.virtualDevice = new VirtualDevice();
                            }
                            String gmsMsg = "GmsSupport from server " + CRuntime.virtualDevice.isGmsEnabled();
                        }

                        String vdMsg = "伪装 vd = " + CRuntime.virtualDevice;

                        String newFontFlag = bundle.getString("font");
                        int vpn = bundle.getInt("vpn", 0);
                        CRuntime.isVip = bundle.getBoolean("iv", false);
                        expireTime = bundle.getLong("et", 0L);
                        CRuntime.LANGUAGE = bundle.getString("lan", LocalizedMessages.langEn);

                        // 根据联网返回的参数修改. 设置虚拟设备等。
                        VirtualDeviceManager.getInstance().configure(CRuntime.virtualDevice, CRuntime.isVip, vpn == 1, newFontFlag);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tvStartDesc.setText(LocalizedMessages.startingWaitText(CRuntime.LANGUAGE));

                                tvVip.setText(LocalizedMessages.vipExpiredText(CRuntime.LANGUAGE));
                                tvRenew.setText(LocalizedMessages.renewLabel(CRuntime.LANGUAGE));
                                tvRenewToUse.setText(LocalizedMessages.renewLabel(CRuntime.LANGUAGE));
                            }
                        });

                        pluginInitialized = PlugManager.getInstance().isPluginInitialized(CRuntime.PLUGIN_PACKAGE);
                        showRandomTip();

                        String msg = "init isLock=" + CRuntime.virtualDevice.isLocked() + ",isGms=" + CRuntime.virtualDevice.isGmsEnabled() + ",isVip=" + CRuntime.isVip + ",expiredTime=" + expireTime;

                        if (!pluginInitialized && CRuntime.virtualDevice.isLocked() && checkPassword) {
                            Intent xpaIntent = new Intent(PlugSplash.this, PluginSafeActivity.class);
                            startActivity(xpaIntent);
                            PlugSplash.this.finish();
                            overridePendingTransition(0, 0);
                            return;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent intent = new Intent();
                        intent.setAction(AccountFiles.hostPackage + ".startup");
                        intent.putExtra(Intent.EXTRA_TEXT, PlugSplash.this.getPackageName());
                        intent.setType("text/plain");

                        // 判断是否能成功接收
                        if (intent.resolveActivity(PlugSplash.this.getPackageManager()) != null) {
                            startActivityForResult(intent, 888);
                            return;
                        } else {
                            showErrorMessage(LocalizedMessages.startCloneAppFirstText(CRuntime.LANGUAGE));
                            return;
                        }
                    }

                    refreshExpiryState();

                } catch (Exception e) {
                }
            }
        }).start();
    }

    private void applyPluginTheme() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_INFO);
                    intent.setPackage(CRuntime.PLUGIN_PACKAGE);
                    PackageManager pm = CRuntime.hostContext.getPackageManager();

                    // Look for the top-level activity.
                    List<ResolveInfo> homeActivities  = pm.queryIntentActivities(intent, 0);
                    if (null == homeActivities || homeActivities.size() <= 0) {
                        intent.removeCategory(Intent.CATEGORY_INFO);
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.setPackage(CRuntime.PLUGIN_PACKAGE);
                        homeActivities = pm.queryIntentActivities(intent, 0);
                    }
                    if (homeActivities != null && homeActivities.size() > 0) {
                        ActivityInfo activityInfo = homeActivities.get(0).activityInfo;
                        int theme = activityInfo.theme;
                        if (theme == 0) {
                            theme = pluginPackageInfo.applicationInfo.theme;
                        }

                        // 必须先加载再设置. 否则无效.
                        setTheme(theme);
                        TypedArrayCache.init(PlugSplash.this);
                        TypedArrayCache.CachedAttrs cachedAttrs = TypedArrayCache.getInstance().obtainAttributes(activityInfo.packageName, theme, R_Hide.styleable.Window.get());
                        if (null != cachedAttrs) {
                            boolean windowFs = cachedAttrs.typedArray.getBoolean(R_Hide.styleable.Window_windowFullscreen.get(), false);
                            boolean disablePreview = cachedAttrs.typedArray.getBoolean(R_Hide.styleable.Window_windowDisablePreview.get(), false);
                            boolean windowIsTranslucent = cachedAttrs.typedArray.getBoolean(R_Hide.styleable.Window_windowIsTranslucent.get(), false);
                            if (disablePreview || windowIsTranslucent) {
                                return;
                            }

                            if (windowFs) {
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                            }

                            try {
                                mWindowBackground = cachedAttrs.typedArray.getDrawable(R_Hide.styleable.Window_windowBackground.get());
                            } catch (Throwable t) {

                            }


                            if (mWindowBackground == null) {
                                TypedArrayCache.CachedAttrs viewAttrs = TypedArrayCache.getInstance().obtainAttributes(activityInfo.packageName, activityInfo.theme, R_Hide.styleable.View.get());

                                if (viewAttrs != null) {

                                    try {
                                        mWindowBackground = viewAttrs.typedArray.getDrawable(R_Hide.styleable.View_background.get());
                                    } catch (Throwable t) {

                                    }
                                }
                            }


                            if (mWindowBackground != null && mWindowBackground instanceof LayerDrawable) {

                                int w = mWindowBackground.getIntrinsicWidth();
                                int h = mWindowBackground.getIntrinsicHeight();
                                Point point = DisplayUtils.getScreenSize(getApplicationContext());
                                int sW = point.x;
                                int sH = point.y;

                                if (w < 200 || w > point.x || h > point.y) {
                                    return;
                                }

                                backgroundView.setVisibility(View.VISIBLE);
                                backgroundView.setBackground(mWindowBackground);
                                Ref.on(backgroundView).safeSet("mBackground", mWindowBackground);
                            } else {
                                backgroundView.setVisibility(View.GONE);
                            }
                        }

                    }


                } catch (Exception e) {
                }
            }
        });
    }

    private void openInstallSourceSettings() {

        Uri packageURI = Uri.parse("package:" + getPackageName());

        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 10086);
    }

    private void preparePluginAndLaunch() {
        String packageName = CRuntime.PLUGIN_PACKAGE;
        PluginPackageManager pm = PluginPackageManager.getInstance();
        CPackageLite existPluginInfo = pm.getPackageLite(packageName);
        boolean doInstall = false;

        if (!pluginInitialized && !permissionDialogShown && ObbDirChecker.hasObbFolder(this, CRuntime.PLUGIN_PACKAGE) && SdkChecks.supportsInstallPermission() && !getPackageManager().canRequestPackageInstalls()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showPermissionDialog();
                }
            });
            return;
        }


        if (null == existPluginInfo) {
            doInstall = true;
            String msg = "未安装 " + packageName + ", sourceDir ";
            String publicSourceDir = pluginPackageInfo.applicationInfo.publicSourceDir;
        } else if (existPluginInfo.versionCode != pluginPackageInfo.versionCode
                || !TextUtils.equals(existPluginInfo.versionName, pluginPackageInfo.versionName)
                || existPluginInfo.is64Bit != CRuntime.is64BitRuntime) {
            doInstall = true;
        }

        String fixDate = PrefsUtils.getString("FIX_TIME");
        if (TextUtils.isEmpty(fixDate) || !fixDate.equals(CRuntime.FIX_TIME)) {
            PrefsUtils.putString("FIX_TIME", CRuntime.FIX_TIME);
            doInstall = true;
            PrefsUtils.putInt("INSTALL_FIRST_RUN", 1);
        }
        FileCleaner.cleanupMmkvOnFirstRun();

        if (doInstall) {
            pm.installPlugin(CRuntime.PLUGIN_PACKAGE);
        }

        existPluginInfo = pm.getPackageLite(packageName);
        // 如果检查后未安装. 那么 直接返回.
        if (null == existPluginInfo) {
            return;
        }


        // 插件与宿主位数不一致时提示修复
        if (existPluginInfo.is64Bit != CRuntime.is64BitRuntime) {

            boolean is64Bit = CRuntime.is64BitRuntime;

            Intent tipFixIt = new Intent(PlugSplash.this, TipFixPluginActivity.class);
            tipFixIt.putExtra("pluginInfo", existPluginInfo);
            startActivity(tipFixIt);
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (SdkChecks.isStorageLegacyAvailable()) {
                    String msg = "启动调试 存储模式 " + Environment.isExternalStorageLegacy();
                }

                PlugManager.getInstance().launchPlugin(packageName);
                removeFromRecents();
                overridePendingTransition(0, 0);
                System.currentTimeMillis();
                long startTime = time;
            }
        });

        if (!pluginInitialized) {
            CloneLogReporter.reportCloneLog();
        }
    }

    private void removeFromRecents() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                finishAndRemoveTask();
            } else {

                finish();
                ActivityManager activityManager = (ActivityManager) (getApplicationContext()
                        .getSystemService(ACTIVITY_SERVICE));
                if (CRuntime.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    List<ActivityManager.AppTask> appTasks = activityManager.getAppTasks();

                    for (ActivityManager.AppTask appTask : appTasks) {

                        ActivityManager.RecentTaskInfo info = appTask.getTaskInfo();
                        if (info.baseIntent == null) {
                            continue;
                        }

                        if (info.baseIntent.getComponent() != null && PlugSplash.class.getCanonicalName().equals(info.baseIntent.getComponent().getClassName())) {
                            appTask.setExcludeFromRecents(true);
                            break;
                        }
                    }
                } else {
                    if (null != ActivityManagerL.removeTask) {
                        ActivityManagerL.removeTask.invoke(activityManager, getTaskId());
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void launchHostApp(int launchMode) {
        try {
            Intent intent = getPackageManager().getLaunchIntentForPackage( AccountFiles.hostPackage );
            if (1 == launchMode) {
                intent.putExtra("charge", true);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (RESULT_OK == resultCode && requestCode == 888) {
            initPluginAsync();

        }  else if (RESULT_OK == resultCode && requestCode == 10086) {
            initPluginAsync();
        }
    }

    private void showRandomTip() {
        Random random = new Random();
        int idx = random.nextInt(3);
        final String selTip = LocalizedMessages.featureDescription(idx, CRuntime.LANGUAGE);

        postStatusText(selTip);
    }

    private void showErrorMessage(String format) {
        postStatusText(format);
    }

    private void postStatusText(String str) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    tvStartDesc.setText(str);
                } catch (Exception e) {
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initPluginAsync();
            } else {
                setStatusText(LocalizedMessages.localStorageDeniedText(CRuntime.LANGUAGE));
            }
        } else if (requestCode == READ_PHONE_STATE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initPluginAsync();
            } else {
                setStatusText(LocalizedMessages.deviceInfoDeniedText(CRuntime.LANGUAGE));
            }
        } else if (requestCode == PLUGIN_INSTALL_PERMISSION) {
            initPluginAsync();
        }
    }

    // 提示开启安装未知应用权限
    private void showPermissionDialog() {
        if (permissionDialog != null) {
            permissionDialog.dismiss();
        }
        permissionDialogShown = true;
        permissionDialog = new Dialog(PlugSplash.this, R.style.PermissionDialog);
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(this);
        View prompt_footer = inflater.inflate(R.layout.permission_prompt_footer, null, false);
        permissionDialog.setContentView(prompt_footer);

        TextView tv_title = prompt_footer.findViewById(R.id.tv_title);
        tv_title.setText(LocalizedMessages.tipsTitle(CRuntime.LANGUAGE));

        TextView tv_desc = prompt_footer.findViewById(R.id.tv_desc);
        String pmsTips = LocalizedMessages.androidElevenNotice(CRuntime.LANGUAGE);
        tv_desc.setText(pmsTips);

        TextView tv_cancel = prompt_footer.findViewById(R.id.tv_cancel);
        tv_cancel.setText(LocalizedMessages.cancelLabel(CRuntime.LANGUAGE));
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                initPluginAsync();
            }
        });

        TextView tv_turnon = prompt_footer.findViewById(R.id.tv_turnon);
        tv_turnon.setText(LocalizedMessages.turnOnLabel(CRuntime.LANGUAGE));
        tv_turnon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnFromSettings = true;
                openInstallSourceSettings();
                permissionDialog.dismiss();
            }
        });

        WindowManager.LayoutParams p = new WindowManager.LayoutParams();
        Window window = permissionDialog.getWindow();

        permissionDialog.setCancelable(false);

        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        p.copyFrom(window.getAttributes());
        p.width = ViewGroup.LayoutParams.MATCH_PARENT;
        p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        p.dimAmount = 0.5f;

        permissionDialog.show();
        window.setAttributes(p);
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (returnFromSettings) {
            returnFromSettings = false;
            initPluginAsync();
        }
    }

    private void refreshExpiryState() {
        boolean isPipEnable = PlugManager.getInstance().isPipEnabled();
        String ret = "lastPipEnable=" + isPipEnable + ",startMode=" + startMode;
        if (startMode == 1) {
            PlugManager.getInstance().setPipEnabled( true );
        } else {
            if (!isPipEnable) {
                PlugManager.getInstance().setPipEnabled( false );
            }
        }

        if (PlugManager.getInstance().getLaunchState() != -1) {
            finish();
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                llVipWarn.setVisibility(View.GONE);
                llVipOverdue.setVisibility(View.GONE);
                tvStartDesc.setText(LocalizedMessages.startingWaitText(CRuntime.LANGUAGE));
            }
        });

        boolean mutiInstall = CloneAppChecker.isNotPrimaryClone(this, getPackageName(), CRuntime.PLUGIN_PACKAGE);

        String s = "mutiInstall = " + mutiInstall;

        if (!CRuntime.isVip) {
            if (mutiInstall) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        llVipWarn.setVisibility(View.VISIBLE);
                        tvStartDesc.setText(LocalizedMessages.vipExpiredCannotStartText(CRuntime.LANGUAGE));
                    }
                });
                return;
            }
        } else if (mutiInstall && 1L != expireTime) {
            long now = System.currentTimeMillis();
            // 剩余不足三天时提示
            if (now + 259200000L > expireTime) {
                long remainingMs = expireTime - now;
                long days = (remainingMs + 86400000L - 1L) / 86400000L;
                if (days < 0) {
                    days = 0;
                }

                final long day = days;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvWarnDays.setText(LocalizedMessages.vipExpiringText(day, CRuntime.LANGUAGE));
                        llVipOverdue.setVisibility(View.VISIBLE);
                    }
                });

            }
        }

        preparePluginAndLaunch();
    }


    private void setStatusText(String str) {
        runOnUiThread(new Runnable() {
            public void run() {
                tvStartDesc.setText(str);
            }
        });


    }
}
