/*
 * Abstracts how an authenticator's metadata XML and an application's Resources are obtained, so
 * another lookup can replace the PackageManager-based default.
 */
package com.py.chaos.host.accounts;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

public interface ResourceLoader {
    XmlResourceParser loadXmlMetaData(Context c, ServiceInfo serviceInfo, String metaKey);

    Resources getResources(Context c, ApplicationInfo info) throws PackageManager.NameNotFoundException;
}
