/*
 * Shows a chooser dialog for the intent that started this activity and launches the activity the
 * user picks. onCreate hands a copy of the launching intent to showChooser. showChooser reads the
 * caller's binder and result token into stubResolver, creates a HostPackageManager and builds a
 * ResolverAdapter, which queries, trims, sorts and groups the matching activities into targets. A
 * tap in the dialog reaches handleSelection, which may save the pick as a preferred activity and
 * then calls startTargetActivity. The packageManager, stubResolver, adapter and checkbox fields
 * are set in showChooser and read by the later callbacks, so showChooser must run first.
 */
package com.py.chaos.plug.stub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PatternMatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.py.chaos.R;
import com.py.chaos.compat.ComponentHelper;
import com.py.chaos.host.activity.CActivityManagerService;
import com.py.chaos.host.pm.HostPackageManager;
import com.py.chaos.os.CRuntime;
import com.py.chaos.os.StubIntents;
import com.py.chaos.plug.IPlugClient;
import com.py.chaos.plug.manager.PlugManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 此类用于当安装有多个应用程序匹配发起的Intent时，选择应用程序
 */
public class IntentResolverActivity extends Activity implements DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener {

    /**
     * Host-side package manager created in showChooser; the adapter, icon loading and
     * handleSelection all query or update through it, so it must be set before the adapter is
     * built.
     */
    public PackageManager packageManager;
    /**
     * Caller binder and result token parsed from the launching intent; a null value makes
     * showChooser finish at once, and the cloned launch path reads both.
     */
    public StubResolver stubResolver;

    private ResolverAdapter adapter;
    /**
     * Present only when the chooser was built with the always-use option; onClick treats a null
     * box as unchecked.
     */
    public CheckBox alwaysUseCheckBox;
    private TextView alwaysUseHint;

    /**
     * Copies the launching intent without FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS, so a target started
     * from the copy does not inherit that flag; the mask clears just that bit and keeps every
     * other flag.
     */
    private Intent copyIntent() {
        Intent intent = new Intent(getIntent());
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * Rewrites the data URI through ComponentHelper.fixUri, and does the same for an intent nested
     * under EXTRA_INTENT; a null intent is returned unchanged.
     */
    public Intent fixIntentUris(Intent intent) {
        if (null != intent) {
            Uri uri = intent.getData();
            if (null != uri) {
                uri = ComponentHelper.fixUri(uri);
                // setDataAndType passes the old MIME type back in, since setting the data alone
                // would clear it.
                intent.setDataAndType(uri, intent.getType());
            }

            if (null != intent.getExtras()) {
                Intent extraIntent = intent.getExtras().getParcelable(Intent.EXTRA_INTENT);
                if (null != extraIntent) {
                    Uri extraUri = extraIntent.getData();
                    if (null != extraUri) {
                        extraUri = ComponentHelper.fixUri(extraUri);
                        extraIntent.setDataAndType(extraUri, extraIntent.getType());
                        // Stores the rewritten nested intent back under EXTRA_INTENT.
                        intent.putExtra(Intent.EXTRA_INTENT, extraIntent);
                    }
                }
            }
        }
        return intent;
    }

    private void startTargetActivity(Intent intent,boolean cloned) {

        // Cloned targets are launched through CActivityManagerService with the caller's client,
        // its result token and the launch info recorded for that token, skipping the URI fixing of
        // the normal path.
        if(cloned) {
            PlugManager.ActivityLaunchInfo info = PlugManager.getInstance().getLaunchInfo(stubResolver.resultTo);
            CActivityManagerService.get().startActivity(this,stubResolver.client,stubResolver.resultTo,info,null,intent,null,-1);
            return;
        }

        // Normal path: fix URIs, let ComponentHelper prepare the intent, then start it from this
        // activity; any failure, such as no matching activity, is printed and swallowed so the
        // chooser can still finish.
        try {
            fixIntentUris(intent);
            ComponentHelper.prepareIntent(intent);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Loads an activity's icon from its application's resources by icon resource; any failure or a
     * null drawable falls back to the host's launcher icon.
     */
    public Drawable loadIcon(ActivityInfo info) {
        Drawable dr = null;
        try {
            dr = packageManager.getResourcesForApplication(info.applicationInfo).getDrawable(info.getIconResource());
        } catch (Exception e) {
            //No Operation
        }
        // fall back to the host's own icon
        return dr == null ? getResources().getDrawable(R.mipmap.ic_launcher) : dr;
    }

    /**
     * Builds and shows the chooser. It calls super.onCreate itself, which is why onCreate carries
     * the MissingSuperCall suppression. A given rList is used as is; otherwise the adapter queries
     * for it.
     */
    public void showChooser(Bundle savedInstanceState, Intent intent, CharSequence title, Intent[] initialIntents, List<ResolveInfo> rList, boolean alwaysUseOption) {

        super.onCreate(savedInstanceState);
        try {
            // Parse failures are swallowed and handled as a missing resolver below.
            stubResolver = StubIntents.parseResolverInfo(getIntent());
        } catch (Exception e) {
        }

        if (null == stubResolver) {
            finish();
            return;
        }

        packageManager = new HostPackageManager();
        // The copied intent still names a component; clearing it lets the adapter resolve by
        // action, categories and data instead.
        intent.setComponent(null);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setTitle(title);

        // The always-use layout supplies the checkbox and a hint that stays hidden until the box
        // is checked.
        if (alwaysUseOption) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.activity_not_supported, null);
            alertBuilder.setView(layout);

            alwaysUseCheckBox = (CheckBox) layout.findViewById(R.id.alwaysUse);
            alwaysUseCheckBox.setText(R.string.always_use);
            alwaysUseCheckBox.setOnCheckedChangeListener(this);

            alwaysUseHint = (TextView) layout.findViewById(R.id.hint);
            alwaysUseHint.setVisibility(View.GONE);
        }
        adapter = new ResolverAdapter(this, intent, initialIntents, rList);

        int adapterCount = adapter.getCount();

        // More than one target shows a list; exactly one is started directly with no dialog and
        // the activity finishes; none shows a not-supported message.
        if (adapterCount > 1) {
            alertBuilder.setAdapter(adapter, this);
        } else if (adapterCount == 1) {
            startTargetActivity(adapter.getIntentAt(0), adapter.isCloned(0));
            finish();
            return;
        } else {
            alertBuilder.setMessage(R.string.not_supported);
        }
        AlertDialog dialog = alertBuilder.show();
        // Cancelling the dialog finishes the activity.
        dialog.setOnCancelListener(this);
        dialog.show();
    }

    /**
     * Optionally records the pick as a preferred activity, then starts it. When alwaysUse is set,
     * an IntentFilter is rebuilt from the launched intent's action and categories plus the chosen
     * target's resolved filter, so later matching intents can go straight to that component.
     */
    public void handleSelection(ResolveInfo launchedResolveInfo, Intent launchedIntent, boolean alwaysUse,boolean cloned) {

        if (alwaysUse) {
            IntentFilter filter = new IntentFilter();
            String action = launchedIntent.getAction();
            if (action != null) {
                filter.addAction(action);
            }
            Set<String> categories = launchedIntent.getCategories();
            if (categories != null) {
                for (String category : categories) {
                    filter.addCategory(category);
                }
            }
            // CATEGORY_DEFAULT is added because targets were queried with MATCH_DEFAULT_ONLY.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // When the chosen target matched on MIME type, the resolved type joins the filter; an
            // unparseable type drops the filter, and with it the preference, without stopping the
            // launch.
            int cat = launchedResolveInfo.match & IntentFilter.MATCH_CATEGORY_MASK;
            if (cat == IntentFilter.MATCH_CATEGORY_TYPE) {
                String type = launchedIntent.resolveType(this);
                if (type != null) {
                    try {
                        filter.addDataType(type);
                    } catch (IntentFilter.MalformedMimeTypeException e) {
                        e.printStackTrace();
                        filter = null;
                    }
                }
            }
            Uri launchedIntentData = launchedIntent.getData();
            if (launchedIntentData != null && filter != null) {
                String scheme = launchedIntentData.getScheme();
                // The scheme is added unless the match was by type and the scheme is file or
                // content, where the type alone describes the data. For example an http URI adds
                // scheme http plus the authorities and paths from the target's filter that match
                // it.
                if (scheme != null
                        && !(cat == IntentFilter.MATCH_CATEGORY_TYPE
                        && ("file".equals(scheme) || "content".equals(scheme)))) {

                    filter.addDataScheme(scheme);
                    // Only authorities of the chosen target's filter that match the data URI are
                    // copied over.
                    Iterator<IntentFilter.AuthorityEntry> authIter = launchedResolveInfo.filter.authoritiesIterator();
                    if (authIter != null) {
                        while (authIter.hasNext()) {
                            IntentFilter.AuthorityEntry a = authIter.next();
                            if (a.match(launchedIntentData) >= 0) {
                                int port = a.getPort();
                                // A negative port means none and is passed as null.
                                filter.addDataAuthority(a.getHost(), port >= 0 ? String.valueOf(port) : null);
                            }
                        }
                    }
                    Iterator<PatternMatcher> pathIter = launchedResolveInfo.filter.pathsIterator();
                    if (pathIter != null) {
                        String path = launchedIntentData.getPath();
                        if (path != null) {
                            while (pathIter.hasNext()) {
                                PatternMatcher p = pathIter.next();
                                if (p.match(path)) {
                                    filter.addDataPath(p.getPath(), p.getType());
                                }
                            }
                        }
                    }
                }
            }

            if (filter != null) {
                // The preference covers the whole set of listed components. bestMatch ends as the
                // match value of the last target whose match is positive, and launchedIntent's
                // component is the one preferred.
                int N = adapter.targets.size();
                ComponentName[] set = new ComponentName[N];
                int bestMatch = 0;
                for (int i = 0; i < N; i++) {
                    TargetInfo target = adapter.targets.get(i);
                    set[i] = new ComponentName(target.resolveInfo.activityInfo.packageName, target.resolveInfo.activityInfo.name);
                    if (target.resolveInfo.match > 0) {
                        bestMatch = target.resolveInfo.match;
                    }
                }
                packageManager.addPreferredActivity(filter, bestMatch, set, launchedIntent.getComponent());
            }
        }
        // Starting happens whether or not a preference was saved; onComponentPicked is then told
        // which component was chosen.
        if (launchedIntent != null) {
            startTargetActivity(launchedIntent,cloned);
            onComponentPicked(launchedIntent.getComponent());
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped list position, used as an index into the adapter's targets.
        ResolveInfo ri = adapter.getResolveInfo(which);
        Intent intent = adapter.getIntentAt(which);
        boolean cloned = adapter.isCloned(which);
        handleSelection(ri, intent, alwaysUseCheckBox != null && alwaysUseCheckBox.isChecked(),cloned);
        finish();
    }

    /**
     * Shows the hint only while always-use is checked; without the always-use layout the hint is
     * null and nothing changes.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (alwaysUseHint != null) {
            if (isChecked) {
                alwaysUseHint.setVisibility(View.VISIBLE);
            } else {
                alwaysUseHint.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Empty hook run after a target is started, given the component that was launched.
     */
    public void onComponentPicked(ComponentName componentName) {
    }

    @Override
    public void onCancel(DialogInterface d) {
        finish();
    }

    /**
     * Shows the chooser for a copy of the launching intent, titled with the choose-open string,
     * with no preset targets and the always-use option on.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        showChooser(savedInstanceState, copyIntent(), getResources().getText(R.string.choose_open), null, null, true);
    }

    /**
     * Builds the ordered target list in its constructor: initial intents first, then queried
     * activities sorted by label and grouped so that equal labels get a second line telling them
     * apart. The dialog and handleSelection read targets by position.
     */
    private final class ResolverAdapter extends BaseAdapter {
        private final LayoutInflater inflater;
        private final Intent baseIntent;
        public List<TargetInfo> targets;

        public ResolverAdapter(Context context, Intent originalIntent, Intent[] initialIntents, List<ResolveInfo> rList) {

            // A component-free copy used for the query and as the template for targets with no
            // intent of their own.
            baseIntent = new Intent(originalIntent);
            baseIntent.setComponent(null);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            targets = new ArrayList<TargetInfo>();

            if (rList == null) {
                // Resolved filters are requested only when the always-use box exists, since only
                // then does handleSelection read them.
                int flags = alwaysUseCheckBox != null ? PackageManager.GET_RESOLVED_FILTER : 0;
                rList = packageManager.queryIntentActivities(baseIntent, PackageManager.MATCH_DEFAULT_ONLY | flags);
            }

            if ((rList != null) && rList.size() > 0) {
                int N = rList.size();
                if (N > 0) {
                    ResolveInfo ri0 = rList.get(0);
                    // Keeps only the leading run that matches the first entry: the first entry
                    // differing from it in priority or default flag is removed along with every
                    // entry after it, and N shrinks to match, which also ends the outer loop. For
                    // example priorities 5, 5, 0, 5 leave the first two.
                    for (int i = 1; i < N; i++) {
                        ResolveInfo ri = rList.get(i);
                        if (ri0.priority != ri.priority || ri0.isDefault != ri.isDefault) {
                            while (i < N) {
                                rList.remove(i);
                                N--;
                            }
                        }
                    }

                    if (N > 1) {
                        // Sorting by display name makes equal labels adjacent, which the grouping
                        // pass below relies on.
                        Collections.sort(rList, new ResolveInfo.DisplayNameComparator(packageManager));
                    }
                    // First put the initial items at the top.
                    if (initialIntents != null) {
                        // Initial intents go first, in the given order; null entries and ones that
                        // resolve to no activity are skipped. A LabeledIntent supplies its own
                        // source package, label and icon.
                        for (int i = 0; i < initialIntents.length; i++) {
                            Intent ii = initialIntents[i];
                            if (ii == null) {
                                continue;
                            }
                            ActivityInfo ai = ii.resolveActivityInfo(packageManager, 0);
                            if (ai == null) {
                                continue;
                            }
                            ResolveInfo ri = new ResolveInfo();
                            ri.activityInfo = ai;
                            if (ii instanceof LabeledIntent) {
                                LabeledIntent li = (LabeledIntent) ii;
                                ri.resolvePackageName = li.getSourcePackage();
                                ri.labelRes = li.getLabelResource();
                                ri.nonLocalizedLabel = li.getNonLocalizedLabel();
                                ri.icon = li.getIconResource();
                            }
                            targets.add(new TargetInfo(ri, ri.loadLabel(packageManager), null, ii,false));
                        }
                    }
                    // Check for applications with same name and use
                    // application name or
                    // package name if necessary
                    ResolveInfo r0 = rList.get(0);
                    CharSequence r0Label = r0.loadLabel(packageManager);
                    int start = 0;
                    // Walks the sorted list keeping r0 as the first entry of the current run of
                    // equal labels, replacing a null label with the package name. When a label
                    // differs, entries start to i-1 are flushed as one group and a new run begins
                    // at i. For example labels A, A, B give groups 0..1 and 2..2.
                    for (int i = 1; i < N; i++) {
                        if (r0Label == null) {
                            r0Label = r0.activityInfo.packageName;
                        }
                        ResolveInfo ri = rList.get(i);
                        CharSequence riLabel = ri.loadLabel(packageManager);
                        if (riLabel == null) {
                            riLabel = ri.activityInfo.packageName;
                        }
                        if (riLabel.equals(r0Label)) {

                            continue;
                        }
                        // Different from previous activity label, hence
                        // flush out
                        // previously found activities to the targets (may
                        // have the
                        // same application name or the package name)
                        addGroupedTargets(rList, start, i - 1, r0, r0Label);
                        r0 = ri;
                        r0Label = riLabel;
                        start = i;
                    }
                    // Flush out remains
                    addGroupedTargets(rList, start, N - 1, r0, r0Label);
                }
            }
        }

        /**
         * Fills a row with the target's label, an optional second line and its icon; an icon the
         * TargetInfo did not preload is loaded now and cached on the target, so rebinding does not
         * load it again.
         */
        private final void bindView(View view, TargetInfo target) {
            TextView text = (TextView) view.findViewById(R.id.text1);
            TextView extraText = (TextView) view.findViewById(R.id.text2);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            text.setText(target.getLabel());
            if (target.extraLabel != null) {
                extraText.setVisibility(View.VISIBLE);
                extraText.setText(target.extraLabel);
            } else {
                extraText.setVisibility(View.GONE);
            }

            if (target.icon == null) {
                target.icon = loadIcon(target.resolveInfo.activityInfo);
            }
            icon.setImageDrawable(target.icon);
        }

        /**
         * Adds entries start..end of rList, which share the label r0Label. A single entry gets no
         * extra label. In a larger group each entry gets its application label as extra text,
         * unless any application label is null or repeated, in which case every entry gets its
         * package name. For example two Share activities from apps named Notes and Mail show Notes
         * and Mail; two from apps both named Notes show their package names.
         */
        private void addGroupedTargets(List<ResolveInfo> rList, int start, int end, ResolveInfo r0, CharSequence r0Label) {

            // Is there exactly one?
            if (end - start + 1 == 1) {
                TargetInfo target = new TargetInfo(r0, r0Label, null, null,false);
                targets.add(target);
            } else {
                boolean usePkg = false;
                CharSequence startApplicationLabel = r0.activityInfo.applicationInfo.loadLabel(packageManager);
                if (startApplicationLabel == null) {
                    usePkg = true;
                }
                if (!usePkg) {
                    // Use HashSet to track duplicates
                    HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
                    duplicates.add(startApplicationLabel);
                    for (int j = start + 1; j <= end; j++) {
                        ResolveInfo jRi = rList.get(j);
                        CharSequence jApplicationLabel = jRi.activityInfo.applicationInfo.loadLabel(packageManager);
                        if (jApplicationLabel == null) {
                            usePkg = true;
                            break;
                        } else {
                            if (duplicates.contains(jApplicationLabel)) {
                                // Different package using same application
								// name
                                usePkg = true;
                                break;
                            } else {
                                // Track duplicate app names
                                duplicates.add(jApplicationLabel);
                            }
                        }
                    }
                    duplicates.clear();
                }
                for (int k = start; k <= end; k++) {
                    ResolveInfo add = rList.get(k);
                    CharSequence extraLabel;
                    if (usePkg) {
                        // Use package name for all entries from start to end-1
                        extraLabel = add.activityInfo.packageName;
                    } else {
                        // Use application name for all package entries from
						// start to end-1
                        extraLabel = add.activityInfo.applicationInfo.loadLabel(packageManager);
                    }
                    TargetInfo ti = new TargetInfo(add, r0Label, extraLabel, null,false);
                    targets.add(ti);
                }
            }
        }

        /**
         * Copies the target's own intent, or baseIntent when it has none, and pins it to the
         * target's component. FLAG_ACTIVITY_FORWARD_RESULT passes any result on to whoever started
         * the chooser, and FLAG_ACTIVITY_PREVIOUS_IS_TOP marks the chooser as the activity about
         * to leave.
         */
        public Intent getIntentAt(int position) {

            if (targets == null) {
                return null;
            }
            TargetInfo target = targets.get(position);

            Intent targetIntent = target.resolveIntent;
            if (targetIntent == null) {
                targetIntent = baseIntent;
            }

            Intent intent = new Intent(targetIntent);
            intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT|Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            intent.setComponent(new ComponentName(target.resolveInfo.activityInfo.applicationInfo.packageName,
                    target.resolveInfo.activityInfo.name));
            return intent;
        }

        /**
         * Decides which launch path startTargetActivity takes for this position.
         */
        public boolean isCloned(int position) {
            if (targets == null) {
                return false;
            }
            return targets.get(position).cloned;
        }

        public ResolveInfo getResolveInfo(int position) {
            if (targets == null) {
                return null;
            }
            return targets.get(position).resolveInfo;
        }

        @Override
        public int getCount() {
            return targets != null ? targets.size() : 0;
        }

        /**
         * Items are identified by position only; callers read target data through the accessors
         * above.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row when one is given, inflating resolve_list_item otherwise.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View convertView = view;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.resolve_list_item, parent, false);
            }
            bindView(convertView, targets.get(position));
            return convertView;
        }
    }

    /**
     * One row of the chooser: the resolved activity, its label and optional second line, an intent
     * to use instead of the base intent, the cloned flag and a cached icon. The constructor
     * preloads the icon only when the ResolveInfo carries its own icon resource, such as one set
     * from a LabeledIntent; a failure leaves it null for bindView to fill.
     */
    private final class TargetInfo {
        ResolveInfo resolveInfo;
        CharSequence displayLabel;
        CharSequence extraLabel;
        Intent resolveIntent;
        boolean cloned = false;
        Drawable icon;

        TargetInfo(ResolveInfo pri, CharSequence pLabel, CharSequence pExtraLabel, Intent pResolveIntent,boolean pCloned) {
            resolveInfo = pri;
            displayLabel = pLabel;
            extraLabel = pExtraLabel;
            resolveIntent = pResolveIntent;
            cloned = pCloned;

            if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.icon != 0) {
                try {
                    icon = packageManager.getResourcesForApplication(resolveInfo.activityInfo.applicationInfo).getDrawable(resolveInfo.icon);
                } catch (Exception e) {
                }
            }
        }

        /**
         * Cloned targets show the host app name in parentheses, for example Camera(Host) when
         * hostAppName is Host.
         */
        public CharSequence getLabel() {
            if(!cloned) {
                return displayLabel;
            } else {
                return String.format("%s(%s)", displayLabel,CRuntime.hostAppName);
            }
        }
    }

    /**
     * Holds the caller's plug client, converted from its binder with IPlugClient.Stub.asInterface,
     * and the result token; both are used when a cloned target is launched.
     */
    public static class StubResolver {
        public IPlugClient client;
        public IBinder resultTo;

        public StubResolver(IBinder client, IBinder _resultTo) {
            this.client = IPlugClient.Stub.asInterface(client);
            resultTo = _resultTo;
        }

        @Override
        public String toString() {
            return "StubResolver{" +
                    "client=" + client +
                    ", resultTo=" + resultTo +
                    '}';
        }
    }
}
