package com.py.chaos.plug.manager;

import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.py.chaos.os.CRuntime;

/**
 * Builds the SearchableInfo of a cloned app's activity from its "android.app.searchable" meta-data,
 * which the system search service can't read for a package it doesn't know.
 */
public class SearchableInfoResolver {

    private static final String MD_LABEL_SEARCHABLE = "android.app.searchable";

    public static SearchableInfo getSearchableInfo(ComponentName component) {
        String pkg = component.getPackageName();
        Context context = TextUtils.equals(pkg, CRuntime.plugPkgName) ? CRuntime.getContext() : CRuntime.getPackageContext(pkg);
        try {
            PackageManager pm = context.getPackageManager();
            ActivityInfo info = pm.getActivityInfo(component, PackageManager.GET_META_DATA);
            XmlResourceParser xml = info.loadXmlMetaData(pm, MD_LABEL_SEARCHABLE);
            if (xml == null) {
                return null;
            }
            try {
                return ref.android.app.SearchableInfo.getActivityMetaData.invoke(context, xml, component);
            } finally {
                xml.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
