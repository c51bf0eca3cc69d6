/*
 * Answers whether a package's theme makes a window dialog-like, by reading Window style attributes
 * through that package's Resources. A singleton keeps one PackageResources per package name, and
 * each holds, per theme id, a map from attribute arrays to the TypedArray already obtained.
 * Repeated questions about the same theme therefore reuse the first result. Lookups synchronize on
 * the singleton.
 */
package com.py.chaos.host.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import com.py.chaos.compat.SdkChecks;
import com.py.chaos.os.CRuntime;

import java.util.HashMap;
import java.util.WeakHashMap;

import ref.com.android.internal.R_Hide;

/**
 * @Description: 主题的缓存
 */
public class ThemeAttrCache {

    private static ThemeAttrCache instance;

    /**
     * Keys are held weakly, so an entry can disappear once its package-name string is no longer
     * referenced elsewhere, and the resources are then loaded again.
     */
    private final WeakHashMap<String, PackageResources> resourcesCache;

    public static ThemeAttrCache getInstance() {
        synchronized (ThemeAttrCache.class) {
            if (instance == null) {
                instance = new ThemeAttrCache();
            }
        }
        return instance;
    }

    public ThemeAttrCache() {
        this.resourcesCache = new WeakHashMap<>();
    }

    public static boolean isActivityDialog(ActivityInfo activityInfo){
        return isDialogStyle(activityInfo.packageName, activityInfo.theme, false);
    }

    /**
     * Floating, translucent, or swipe-to-dismiss below Android 11 each make the result true, but
     * checkOnlyTranslucent forces the translucent test off. Swipe-to-dismiss counts only when the
     * theme sets no translucency value at all: a theme with windowIsTranslucent=false and
     * windowSwipeToDismiss=true gives false unless it is floating.
     */
    public static boolean isDialogStyle(String pkgName, int theme, boolean checkOnlyTranslucent) {
        ThemeAttrCache tac = ThemeAttrCache.getInstance();
        TypedArray styledAttributes = tac.getThemeAttributes(pkgName, theme, R_Hide.styleable.Window.get());
        if (styledAttributes == null) {
            return false;
        }
        boolean isFloating = styledAttributes.getBoolean(R_Hide.styleable.Window_windowIsFloating.get(), false);
        boolean isTranslucent = !checkOnlyTranslucent && styledAttributes.getBoolean(R_Hide.styleable.Window_windowIsTranslucent.get(), false);
        boolean isSwipeToDismiss = false;
        if (!SdkChecks.isAndroid11OrLater()) {
            boolean haveIsTranslucent = styledAttributes.hasValue(R_Hide.styleable.Window_windowIsTranslucent.get());
            isSwipeToDismiss = !haveIsTranslucent && styledAttributes.getBoolean(R_Hide.styleable.Window_windowSwipeToDismiss.get(), false);
        }
        return isFloating || isTranslucent || isSwipeToDismiss;
    }

    public TypedArray getThemeAttributes(String packageName, int themeId, int[] attrs) {
        TypedArray typedArray = null;
        synchronized (this) {
            try {
                PackageResources packageResources = this.resourcesCache.get(packageName);
                if (packageResources == null) {
                    Resources resources = CRuntime.hostContext.getPackageManager().getResourcesForApplication(packageName);
                    if (resources == null) {
                        return null;
                    }
                    packageResources = new PackageResources(resources);
                    this.resourcesCache.put(packageName, packageResources);
                    // The nested call now finds the cached entry and takes the theme path; the
                    // monitor is reentrant, so it does not block on the lock already held.
                    return getThemeAttributes(packageName, themeId, attrs);
                }
                // Inner maps are keyed by int[] identity, so the same array object must be passed
                // to get a hit. When a theme's map already exists, only a lookup is made, and an
                // array not seen before for that theme yields null.
                HashMap<int[], TypedArray> cache = packageResources.themeCache.get(themeId);
                if (cache == null) {
                    cache = new HashMap<>();
                    packageResources.themeCache.put(themeId, cache);
                    typedArray = packageResources.resources.newTheme().obtainStyledAttributes(themeId, attrs);
                    cache.put(attrs, typedArray);
                } else {
                    typedArray = cache.get(attrs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return typedArray;
    }

    public static final class PackageResources {
        public final Resources resources;
        public final SparseArray<HashMap<int[], TypedArray>> themeCache;

        public PackageResources(Resources resources) {
            this.themeCache = new SparseArray<>();
            this.resources = resources;
        }
    }

}
