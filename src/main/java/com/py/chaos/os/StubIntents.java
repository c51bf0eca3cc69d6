/*
 * Wraps a plugin's real intent so it can travel through host-declared stub components, then
 * unwraps it on the receiving side. Each create method copies the original intent into the
 * "stub.intent" extra with routing extras, and points the wrapper at a stub through an action,
 * package, explicit component or MIME type. The matching parse methods read those extras back.
 * Activity and service stubs encode the real component in the type, broadcast stubs in the action,
 * and pending intents keep their payload in a selector intent. CRuntime.hostPkgName must be set
 * before any builder runs.
 */
package com.py.chaos.os;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.BundleCompat;

import com.py.chaos.filter.ActionNames;
import com.py.chaos.plug.IPlugClient;
import com.py.chaos.plug.PlugClient;
import com.py.chaos.plug.bridge.BridgeHelper;
import com.py.chaos.plug.manager.PlugManager;
import com.py.chaos.plug.stub.PendingActivityStub;
import com.py.chaos.plug.stub.PendingReceiverStub;
import com.py.chaos.plug.stub.PendingServiceStub;
import com.py.chaos.util.FileRedirector;
import com.py.chaos.util.StringUtils;
import com.py.chaos.util.StubUtils;
import com.py.chaos.host.activity.CTaskStack;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class StubIntents {

  /**
   * Bundle key under which the provider's "init" call returns the fetcher binder that
   * FetcherConnector reads.
   */
  public static String FETCHER_SERVICE = "service.service.fetcher";
  /** 占位Activity 服务   */
  public static String ACTIVITY_SERVICE = "plug.service.activity";
  /** 占位Package 服务   */
  public static String PACKAGE_SERVICE = "plug.service.package";
  /** 占位Installer 服务   */
  public static String INSTALLER_SERVICE = "plug.service.installer";
  /** 占位Notification 服务   */
  public static String NOTIFICATION_SERVICE = "plug.service.notification";
  /** 占位Job 服务   */
  public static String JOB_SERVICE = "plug.service.job";
  /** 占位Account 服务   */
  public static String ACCOUNT_SERVICE = "plug.service.account";
  /** 占位 Content 服务   */
  public static String CONTENT_SERVICE = "plug.service.content";
  /** 占位 Persistent Storage 服务   */
  public static String PERSISTENT_STORAGE_SERVICE = "plug.service.persistent_storage";

  /** 占位 DownloadProvider 服务   */
  public static String DOWNLOAD_SERVICE = "plug.service.download";
  /** 占位 LocationProvider 服务   */
  public static String LOCATION_SERVICE = "plug.service.location";
  /** 占位 ChaosService  */
  public static String CHAOS_SERVICE = "plug.service.chaos";


  public static String STUB_FROM_INNER = "stub.from.inner";


  /**
   * Filled with package then class name; for package "a.b" and class "a.b.R" it gives
   * "plug.action.a.b_a.b.R_".
   */
  public static String PENDING_ACTION_FORMAT = "plug.action.%s_%s_";
  /**
   * Added by buildPlugAction and toPlugAction, removed by stripActionPrefix.
   */
  public static String PLUG_ACTION_PREFIX = "plug.action.";

  public static String buildStubAction(ComponentName component) {
    // For host "h" and component p/c this yields "stub.action.h_p_c", so each host and target pair
    // gets a distinct action.
    return String.format("stub.action.%s_%s_%s", CRuntime.hostPkgName, component.getPackageName(), component.getClassName());
  }

  /**
   * @param action IntentFilter Action
   * @return 返回对应的PlugAction
   */
  public static String buildPlugAction(String action) {
    // Prepends unconditionally, even to an action that already has the prefix; toPlugAction is the
    // variant that checks first.
    return StringUtils.concatStrings(PLUG_ACTION_PREFIX, action);
  }

  public static Intent createStubActionIntent(ComponentName component, Intent rawIntent) {
    Intent intent = new Intent();
    intent.setAction(buildStubAction(component));
    intent.putExtra("stub.componentName", component);
    // A copy is stored so later changes to rawIntent do not alter the wrapped extra.
    intent.putExtra("stub.intent", new Intent(rawIntent));
    return intent;
  }

  public static Intent createStubPackageIntent(String pkg, Intent rawIntent) {
    // cloneFilter keeps the matching fields but drops extras; only whether pkg is null matters,
    // since the package is either the host or cleared.
    Intent intent = rawIntent.cloneFilter();
    String pkgName = CRuntime.hostPkgName;
    if (pkg == null) {
      pkgName = null;
    }
    intent.setPackage(pkgName);
    intent.putExtra("stub.intent", new Intent(rawIntent));
    return intent;
  }

  public static Intent createStubActivityIntent(int cpid, Intent rawIntent, String callerPkg, String callerActivity, ActivityInfo targetInfo, String taskAffinity, Intent taskRoot, boolean cleanTopActivity, int targetIndex, int taskId) {
    CTaskStack.ClearType clearType;
    // targetIndex must be a valid ClearType ordinal, otherwise this throws before cpid is checked.
    clearType = CTaskStack.ClearType.values()[targetIndex];
    if (!StubUtils.isValidCpid(cpid)) {
      return null;
    }
    String stubAction;
    // Clean-top takes precedence over landscape, which takes precedence over the default stub.
    if (cleanTopActivity) {
      stubAction = ActionNames.STUB_CLEAN_TOP_ACTIVITY_PREFIX;
    } else if (isLandscapeOrientation(targetInfo.screenOrientation)) {
      stubAction = ActionNames.STUB_LANDSCAPE_ACTIVITY_PREFIX;
    } else {
      stubAction = ActionNames.STUB_ACTIVITY_PREFIX;
    }
    StringBuilder stringBuilder = new StringBuilder(stubAction);
    // With cpid 3 the stub class name becomes the chosen prefix followed by "3", resolved inside
    // the host package.
    stringBuilder.append(cpid);
    stubAction = stringBuilder.toString();
    Intent intent = new Intent();
    intent.setComponent(new ComponentName(CRuntime.hostPkgName, stubAction));
    ComponentName realComponent = rawIntent.getComponent();
    if (realComponent == null) {
      realComponent = new ComponentName(targetInfo.packageName, targetInfo.name);
    }
    // The flattened real component is carried as the type so parseStubInfo can recover it, and so
    // wrappers for different targets differ in type.
    intent.setType(realComponent.flattenToString());
    intent.putExtra("stub.intent", new Intent(rawIntent));
    intent.putExtra("stub.componentInfo", targetInfo);
    if (callerPkg != null) {
      intent.putExtra("stub.caller.package", callerPkg);
    }
    if (callerActivity != null) {
      intent.putExtra("stub.caller.activity", callerActivity);
    }
    intent.putExtra("stub.affinity", taskAffinity);
    intent.putExtra("stub.task.root", taskRoot);
    intent.putExtra("stub.caller.taskId", taskId);
    // Stored as an ordinal; parseStubInfo reads it back with a default of 0.
    intent.putExtra("stub.clear.target", targetIndex);
    return intent;
  }

  public static Intent createStubBroadcast(ComponentName component, Intent aimIntent) {
    String msg = "createStubBroadcast " + component + "," + aimIntent;
    Intent intent = new Intent();
    // The action names the target component, so each target gets its own broadcast action.
    intent.setAction(String.format(PENDING_ACTION_FORMAT, component.getPackageName(), component.getClassName()));
    intent.putExtra("stub.componentName", component);
    intent.putExtra("stub.intent", new Intent(aimIntent));
    return intent;
  }

  public static Intent createStubBroadcastForCreator(String creator, String packageName, Intent aimIntent) {
    String msg = "createStubBroadcast " + creator + "," + packageName + "," + aimIntent;
    // cloneFilter drops extras, so the full original, extras included, survives only inside
    // "stub.intent".
    final Intent intent = aimIntent.cloneFilter();
    if (creator != null) {
      intent.putExtra("stub.creator", creator);
    }
    intent.setPackage(packageName);
    intent.putExtra("stub.intent", new Intent(aimIntent));
    return intent;
  }

  public static void attachCallerInfo(Intent stubIntent, IBinder serial, Bundle options) {
    Bundle extras = stubIntent.getExtras();
    // Existing extras are nested under "stub.fillIn"; applyClassLoader later merges them with
    // "stub.base".
    if (extras != null) {
      stubIntent.getExtras().clear();
      stubIntent.putExtra("stub.fillIn", extras);
    }
    if (options != null) {
      stubIntent.putExtra("stub.options", options);
    }
    // IBinder values go through the reflective putExtra accessor; parsePendingInfo reads them back
    // with the matching getIBinderExtra.
    ref.android.content.Intent.putExtra.invoke(stubIntent, "stub.caller.client", PlugClient.get().asBinder());
    ref.android.content.Intent.putExtra.invoke(stubIntent, "stub.caller.binder", serial);
  }

  @SuppressLint("WrongConstant")
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
  public static Intent createPendingIntent(int referType, Intent realIntent, String creatorPackage, int userId) {
    // Types used below: 1 receiver, 2 activity, 4 service; 3 and any other value produce no stub.
    if (referType == 3) {
      return null;
    }
    Intent stubIntent = realIntent.cloneFilter();
    stubIntent.setSourceBounds(realIntent.getSourceBounds());
    stubIntent.setClipData(realIntent.getClipData());
    // Only the URI grant flags carry over from the real intent; every other flag is dropped from
    // the stub.
    stubIntent.addFlags(realIntent.getFlags() & (
        Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
    String originType = stubIntent.getType();
    ComponentName component = stubIntent.getComponent();
    String stubType;
    if (originType != null) {
      // With type "image/png", creator "com.x" and component p/c, the stub type becomes
      // "image/png_com.x_p/c". This keeps pending intents from different creators or targets from
      // matching under Intent.filterEquals.
      stubType = originType + "_" + creatorPackage;
    } else {
      stubType = creatorPackage;
    }
    if (component != null) {
      stubType = stubType + "_" + component.flattenToString();
    }
    stubIntent.setDataAndType(stubIntent.getData(), stubType);
    if (referType == 2) {
      ResolveInfo resolveInfo = CRuntime.hostContext.getPackageManager().resolveActivity(realIntent, PackageManager.MATCH_DISABLED_COMPONENTS);
      if (resolveInfo != null) {
        // 需要过中转页
        if (BridgeHelper.isAuthActivity(realIntent, resolveInfo.activityInfo)) {
          String msg = CRuntime.hostPkgName + " start u 中转 Bridge- needBridge intentSender activityInfo=" + resolveInfo.activityInfo;
          realIntent = BridgeHelper.createBridgeIntent(realIntent, -1, null, resolveInfo.activityInfo, null);
          return realIntent;
        } else if (BridgeHelper.isRelayActivity(resolveInfo.activityInfo)) { // 中转要走上一条中转
          String needRebridgeHostPkg = PlugManager.getInstance().getBridgeHostPkg(resolveInfo.activityInfo.name);
          // With no recorded bridge host, control falls through to the ordinary activity stub
          // below.
          if (!TextUtils.isEmpty(needRebridgeHostPkg)) {
            String msg = CRuntime.hostPkgName + " start u 中转 " + needRebridgeHostPkg + " Bridge- needReBridge intentSender activityInfo=" + resolveInfo.activityInfo + " " + realIntent;
            realIntent = BridgeHelper.createReBridgeIntent(realIntent, userId, null, needRebridgeHostPkg);
            return realIntent;
          } else {
            String msg = CRuntime.hostPkgName + " start u 中转 Bridge- needReBridge hostPkg为空!!! " + realIntent;
          }
        }
      }
      stubIntent.setComponent(new ComponentName(PlugClient.getHostPkg(), PendingActivityStub.class.getName()));
    } else if (referType == 4) {
      stubIntent.setComponent(new ComponentName(PlugClient.getHostPkg(), PendingServiceStub.class.getName()));
    } else if (referType == 1) {
      stubIntent.setComponent(new ComponentName(PlugClient.getHostPkg(), PendingReceiverStub.class.getName()));
    } else {
      return null;
    }
    // The payload rides in a selector intent; parsePendingInfo reads it back from there, including
    // the original type needed to undo the stubType change.
    Intent sub = new Intent();
    sub.putExtra("stub.intent", realIntent);
    sub.putExtra("stub.creator", creatorPackage);
    sub.putExtra("stub.pending.oriType", originType);
    sub.putExtra("stub.pending.type", stubType);
    // The stub is routed by its explicit host component alone.
    stubIntent.setPackage(null);
    stubIntent.setSelector(sub);
    return stubIntent;
  }

  public static String getPlugPackageName(int vpid) {
    if (!StubUtils.isValidCpid(vpid)) {
      return null;
    }
    // For vpid 2 this returns host package + ".plug.p2"; invalid ids return null.
    return CRuntime.hostPkgName + ".plug.p" + vpid;
  }

  public static Intent createResolverIntent(Intent realIntent, String proxyActivity, IBinder resultTo) {
    realIntent.setComponent(new ComponentName(CRuntime.hostPkgName, proxyActivity));
    Bundle bundle = new Bundle();
    // The plug client and result token are nested in a Bundle; parseResolverInfo reads them back
    // under the same keys.
    BundleCompat.putBinder(bundle, "stub.resolver.client", PlugClient.get().asBinder());
    BundleCompat.putBinder(bundle, "stub.resolver.resultTo", resultTo);
    realIntent.putExtra("stub.resolver.bundle", bundle);
    return realIntent;
  }

  /**
   * Incremented for each service intent so their types stay unique within this process.
   */
  private static final AtomicInteger sequence = new AtomicInteger();

  public static Intent createServiceIntent(int vpid, Intent realIntent, ServiceInfo serviceInfo) {
    if (!StubUtils.isValidCpid(vpid)) {
      return null;
    }
    Intent intent = new Intent();
    intent.setComponent(new ComponentName(PlugClient.getHostPkg(), StringUtils.concat(ActionNames.STUB_SERVICE_PREFIX, vpid)));
    intent.setPackage(null);
    Intent cloned = new Intent(realIntent);

    // Copies the Bundle mAllowFds flag from the original extras to the clone when the reflective
    // handles resolved, keeping the cloned extras' file-descriptor permission the same.
    if (ref.android.content.Intent.TYPE != null && ref.android.os.Bundle.TYPE != null) {
      Bundle originExtras = ref.android.content.Intent.mExtras.get(realIntent);
      Bundle clonedExtras = ref.android.content.Intent.mExtras.get(cloned);
      if (originExtras != null && clonedExtras != null && ref.android.os.Bundle.mAllowFds != null) {
        ref.android.os.Bundle.mAllowFds.set(clonedExtras, ref.android.os.Bundle.mAllowFds.get(originExtras));
      }
    }

    ComponentName component = realIntent.getComponent();
    if (component == null && serviceInfo != null) {
      component = new ComponentName(serviceInfo.packageName, serviceInfo.name);
    }
    // Without a component on the intent or a ServiceInfo there is nothing to route, so no intent
    // is built.
    if (component == null) {
      return null;
    }
    intent.putExtra("stub.intent", cloned);
    intent.putExtra("stub.componentInfo", serviceInfo);
    intent.putExtra("stub.componentName", component);
    // With vpid 1, pid 1234, sequence 5 and component p/c the type is "Service$1-1234:5_p/c";
    // parseStubInfo takes the component from after the underscore.
    intent.setType(String.format("Service$%d-%d:%d_%s", vpid, android.os.Process.myPid(), sequence.incrementAndGet(), component.flattenToString()));
    return intent;
  }

  /**
   * Sets the class loader first so that reading plugin-defined Parcelables out of the extras can
   * resolve their classes.
   */
  public static Intent applyClassLoader(Intent stubIntent, ClassLoader cl) {
    stubIntent.setExtrasClassLoader(cl);
    try {
      Bundle extra = stubIntent.getExtras();
      if (extra != null) {
        Bundle fillIn = extra.getBundle("stub.fillIn");
        Bundle base = extra.getBundle("stub.base");
        if (fillIn != null || base != null) {
          if (fillIn != null) {
            fillIn.setClassLoader(cl);
          }
          if (base != null) {
            base.setClassLoader(cl);
          }
          if (fillIn != null && base != null) {
            // Base keys overwrite fill-in keys on collision, because base is copied into fillIn.
            fillIn.putAll(base);
          }
          // The merged bundle replaces all extras, so any other top-level extras on the stub are
          // dropped.
          stubIntent.replaceExtras(fillIn != null ? fillIn : base);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return stubIntent;
  }

  /**
   * Returns the input unchanged when it carries no stub record, and null when the recorded creator
   * differs from incomingPackage.
   */
  public static Intent unwrapStubIntent(String incomingPackage, Intent stubIntent) {
    StubIntent record = parseStubIntentRecord(stubIntent);
    if (record == null) {
      return stubIntent;
    }
    if (record.caller != null && !record.caller.equals(incomingPackage)) {
      return null;
    }
    return record.intent;
  }

  public static StubIntent parseStubIntent(Intent aimIntent) {
    try {
      // Reads "stub.intent" as a URI string through Intent.parseUri; a missing or malformed value
      // returns null.
      Intent realIntent = Intent.parseUri(aimIntent.getStringExtra("stub.intent"), 0);
      return new StubIntent(realIntent);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static String toPlugAction(String action) {
    if (action != null && !action.startsWith(PLUG_ACTION_PREFIX)) {
      return StringUtils.concatStrings(PLUG_ACTION_PREFIX, action);
    }
    return action;
  }

  public static class StubIntent {

    public String caller;
    public ComponentName component;
    public Intent intent;

    public StubIntent(String caller, ComponentName component, Intent realIntent) {
      this.caller = caller;
      this.component = component;
      this.intent = realIntent;
    }

    public StubIntent(Intent realIntent) {
      this.intent = realIntent;
    }

    @Override
    public String toString() {
      return "StubIntent{caller=" + this.caller + ", component=" + this.component + ", intent=" + this.intent + '}';
    }
  }

  /**
   * Returns the client and result binders stored by createResolverIntent, or null when the wrapper
   * has no resolver bundle.
   */
  public static com.py.chaos.plug.stub.IntentResolverActivity.StubResolver parseResolverInfo(
      Intent stubIntent) {
    stubIntent.hasExtra("stub.resolver.bundle");
    stubIntent.getBundleExtra("stub.resolver.bundle");
    if (stubIntent != null && stubIntent.hasExtra("stub.resolver.bundle")) {
      Bundle resolver = stubIntent.getBundleExtra("stub.resolver.bundle");
      IBinder client = BundleCompat.getBinder(resolver, "stub.resolver.client");
      IBinder resultTo = BundleCompat.getBinder(resolver, "stub.resolver.resultTo");
      return new com.py.chaos.plug.stub.IntentResolverActivity.StubResolver(client, resultTo);
    }
    return null;
  }

  public static StubIntent parseStubIntentRecord(Intent stubIntent) {
    try {
      ComponentName component = (ComponentName) stubIntent.getParcelableExtra("stub.componentName");
      Intent aimIntent = (Intent) stubIntent.getParcelableExtra("stub.intent");
      String creator = stubIntent.getStringExtra("stub.creator");
      // Removes the prefix from the wrapper's own action, not from the wrapped intent.
      stripActionPrefix(stubIntent);

      if (aimIntent != null) {
        // A recorded component wins. Otherwise the creator becomes both the package and the caller
        // that unwrapStubIntent checks against.
        if (component != null) {
          aimIntent.setComponent(component);
          return new StubIntent(null, component, aimIntent);
        } else {
          aimIntent.setPackage(creator);
          return new StubIntent(creator, null, aimIntent);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static StubPendingInfo parsePendingInfo(Intent pendingIntent, boolean withClient) {
    // Wrappers from createPendingIntent keep their payload in the selector; without one this is
    // not a pending stub.
    Intent selector = pendingIntent.getSelector();
    if (selector == null) {
      return null;
    }
    try {
      Intent aimIntent = selector.getParcelableExtra("stub.intent");
      if (aimIntent == null) {
        return null;
      }
      String creator = selector.getStringExtra("stub.creator");
      if (creator == null) {
        return null;
      }
      String oriType = selector.getStringExtra("stub.pending.oriType");
      String stubType = selector.getStringExtra("stub.pending.type");
      // Starts from the fire-time filter fields, then takes component, package, selector and flags
      // from the wrapped intent.
      Intent targetIntent = pendingIntent.cloneFilter();
      targetIntent.setComponent(aimIntent.getComponent());
      String aimPackage = aimIntent.getPackage();
      targetIntent.setPackage(aimPackage);
      targetIntent.setSelector(aimIntent.getSelector());
      targetIntent.setFlags(aimIntent.getFlags());
      // The original type is restored only while the stub type is still in place, i.e. the sender
      // did not replace the type.
      if (TextUtils.equals(stubType, pendingIntent.getType())) {
        targetIntent.setDataAndType(aimIntent.getData(), oriType);
      }
      // Clip data supplied at send time fills in only when the wrapped intent had none.
      if (aimIntent.getClipData() == null) {
        ClipData clipData = pendingIntent.getClipData();
        if (clipData != null) {
          targetIntent.setClipData(clipData);
        }
      }
      // A NEW_TASK flag added by the sender is kept on top of the wrapped flags.
      if ((pendingIntent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) {
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      Bundle aimExtras = aimIntent.getExtras();
      Bundle originalExtras = pendingIntent.getExtras();
      IPlugClient client = null;
      IBinder callerToken = null;
      Bundle options = null;
      // Caller binders and options are read only when the fired intent has extras at all.
      if (originalExtras != null) {
        if (originalExtras.containsKey("stub.plug.vpid")) {
          int vpid = originalExtras.getInt("stub.plug.vpid");
          targetIntent.putExtra("stub.plug.vpid", vpid);
        }
        String extrasMsg = "StubPending extras!=null " + pendingIntent;
        if (withClient) {
          client = IPlugClient.Stub.asInterface(ref.android.content.Intent.getIBinderExtra.invoke(pendingIntent, "stub.caller.client"));
          callerToken = ref.android.content.Intent.getIBinderExtra.invoke(pendingIntent, "stub.caller.binder");
          String clientMsg = "StubPending client = " + client;
          String tokenMsg = "StubPending callerToken = " + callerToken;
          options = pendingIntent.getBundleExtra("stub.options");
          String optionsMsg = "StubPending options = " + options;
          // The fill-in extras are copied only when both the client and the caller token are
          // present.
          if (client != null && callerToken != null) {
            Bundle fillIn = pendingIntent.getBundleExtra("stub.fillIn");
            String fillInMsg = "StubPending fillIn = " + fillIn;
            if (fillIn != null) {
              targetIntent.putExtra("stub.fillIn", fillIn);
            }
          }
        }
      }
      if (aimExtras != null) {
        // Put under "stub.base" so applyClassLoader can later merge it over "stub.fillIn".
        targetIntent.putExtra("stub.base", aimExtras);
      }
      return new StubPendingInfo(aimPackage, targetIntent, aimExtras, originalExtras, client, callerToken, options);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public static class StubPendingInfo {

    public String aimPackage;
    public Intent intent;
    public Bundle aimExtras;
    public IPlugClient client;
    public IBinder callerToken;

    public StubPendingInfo(String aimPackage, Intent intent, Bundle aimBundle, Bundle originalBundle, IPlugClient client, IBinder callerToken, Bundle options) {
      this.aimPackage = aimPackage;
      this.intent = intent;
      this.aimExtras = aimBundle;
      this.client = client;
      this.callerToken = callerToken;
    }

    /**
     * Works on a copy of the extras; any Throwable while reading them yields false.
     */
    public boolean hasAlarmCount() {
      try {
        if (this.aimExtras != null) {
          Bundle b = new Bundle(this.aimExtras);
          return b.containsKey("android.intent.extra.ALARM_COUNT");
        }
      } catch (Throwable err) {
      }
      return false;
    }
  }

  public static StubInfo parseStubInfo(Intent stubIntent) {
    String type = stubIntent.getType();
    if (type == null) {
      return null;
    }
    ComponentName component;
    // "Service$" types come from createServiceIntent; any other type is taken as a whole flattened
    // component, as createStubActivityIntent writes it.
    if (type.startsWith("Service$")) {
      String flatComponent = StringUtils.substringAfter(type, "_");
      component = ComponentName.unflattenFromString(flatComponent);
    } else {
      component = ComponentName.unflattenFromString(type);
    }
    ComponentInfo info = stubIntent.getParcelableExtra("stub.componentInfo");

    Intent realIntent = stubIntent.getParcelableExtra("stub.intent");
    final String callerPkg = stubIntent.getStringExtra("stub.caller.package");
    final String callerActivity = stubIntent.getStringExtra("stub.caller.activity");
    final String affinity = stubIntent.getStringExtra("stub.affinity");
    final Intent taskRoot = stubIntent.getParcelableExtra("stub.task.root");
    final int clearTarget = stubIntent.getIntExtra("stub.clear.target", 0);
    final int callerTaskId = stubIntent.getIntExtra("stub.caller.taskId", 0);

    // Component info, the real intent and the component are required; caller, affinity and task
    // fields may be absent.
    if (info == null || realIntent == null || component == null) {
      return null;
    }
    // A component already set on the real intent is kept.
    if (realIntent.getComponent() == null) {
      realIntent.setComponent(component);
    }
    return new StubInfo(realIntent, component, info, callerPkg, callerActivity, affinity, taskRoot, clearTarget, callerTaskId);
  }

  public static class StubInfo {

    /**
     * The constructor does not set this, so it stays 0 unless assigned later.
     */
    public int taskId;
    public Intent intent;
    public ComponentName componentName;
    public ComponentInfo componentInfo;
    public String callerPkg;
    public String callerActivity;
    public String affinity;
    public Intent taskRoot;
    public int clearTarget;
    public int callerTaskId;

    public StubInfo(Intent intent, ComponentName component, ComponentInfo ci, String callerPkg, String callerActivity, String affinity, Intent taskRoot, int clearTarget, int callerTaskId) {
      this.intent = intent;
      this.componentName = component;
      this.componentInfo = ci;
      this.callerPkg = callerPkg;
      this.callerActivity = callerActivity;
      this.affinity = affinity;
      this.taskRoot = taskRoot;
      this.clearTarget = clearTarget;
      this.callerTaskId = callerTaskId;
    }

    @Override
    public String toString() {
      return "StubInfo{" +
          "taskId=" + taskId +
          ", intent=" + intent +
          ", componentName=" + componentName +
          ", componentInfo=" + componentInfo +
          ", callerPkg='" + callerPkg + '\'' +
          ", callerActivity='" + callerActivity + '\'' +
          ", affinity='" + affinity + '\'' +
          ", taskRoot=" + taskRoot +
          ", clearTarget=" + clearTarget +
          ", callerTaskId=" + callerTaskId +
          '}';
    }
  }

  public static void stripActionPrefix(Intent intent) {
    String action = intent.getAction();
    // For "plug.action.X" the action becomes "X"; unprefixed or null actions are left alone.
    if (action != null && action.startsWith(PLUG_ACTION_PREFIX)) {
      intent.setAction(action.substring(PLUG_ACTION_PREFIX.length()));
    }
  }

  public static boolean isLandscapeOrientation(int screenOrientation) {
    // Only these two constants count as landscape; other landscape variants use the default stub.
    return screenOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || screenOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
  }

  public static void redirectFileUri(Intent intent) {
    Uri data = intent.getData();
    // Only file-scheme data with a path is redirected.
    if (data == null || !"file".equals(data.getScheme()) || data.getPath() == null) return;
    String originPath = data.getPath();
    String newPath = FileRedirector.getRedirectedPath(originPath);
    String msg = "redirectPath " + originPath + " -> " + newPath;
    Log.e("CStub", msg);
    // setDataAndType is used because setting data alone would clear the type.
    if (newPath != null && !TextUtils.equals(newPath, originPath)) {
      File file = new File(newPath);
      data = Uri.fromFile(file);
      intent.setDataAndType(data, intent.getType());
    }
  }
}
