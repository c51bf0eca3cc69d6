/*
 * Caches styled attribute lookups per package, resource id and attribute array, so repeated
 * requests reuse the same TypedArray. init creates one process-wide instance. obtainAttributes
 * resolves a package context once, keeps it in a ResourceHolder, and fills the nested maps under
 * the instance lock.
 */
package com.py.chaos.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import com.py.chaos.os.CRuntime;

import java.util.HashMap;
import java.util.WeakHashMap;

public class TypedArrayCache {
    /**
     * Package names are held as weak keys, so an entry can disappear once no other reference to
     * that key string remains.
     */
    private final WeakHashMap<String, ResourceHolder> cache =  new WeakHashMap<>();
    private static TypedArrayCache instance;

    public static void init(Context hostContext) {
        // Only the first call creates the instance, and getInstance returns null until then.
        if (instance == null) {
            instance = new TypedArrayCache(hostContext);
        }
    }

    public static TypedArrayCache getInstance() {
        return instance;
    }


    public TypedArrayCache(Context hostContext) {
        Configuration configuration = new Configuration();
    }

    public CachedAttrs obtainAttributes(String pkgName, int resId, int[] attrs) {
        ResourceHolder resourceHolder;
        synchronized (this) {
            HashMap<int[], CachedAttrs> attrsCache;
            resourceHolder = this.cache.get(pkgName);
            if (resourceHolder != null) {
                attrsCache = resourceHolder.maps.get(resId);
                if (attrsCache != null) {
                    // The inner map is a HashMap keyed by int[], which uses array identity, so
                    // only the same array object hits. An equal copy creates a new entry.
                    CachedAttrs cachedAttrs = attrsCache.get(attrs);
                    if (cachedAttrs != null) {
                        return cachedAttrs;
                    }
                }
            } else {
                // The package context is created once per package and reused for all later
                // lookups.
                Context resourceContext = CRuntime.getPackageContext(pkgName);
                resourceHolder = new ResourceHolder(resourceContext);
                this.cache.put(pkgName, resourceHolder);
                attrsCache = null;
            }
            // The empty map is stored before the attributes are obtained, so it stays even when
            // the lookup below fails.
            if (attrsCache == null) {
                attrsCache = new HashMap<>();
                resourceHolder.maps.put(resId, attrsCache);
            }
            try {
                CachedAttrs newAttrs = new CachedAttrs(resourceHolder.context, resourceHolder.context.obtainStyledAttributes(resId, attrs));
                attrsCache.put(attrs, newAttrs);
                return newAttrs;
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
    }
    public static final class ResourceHolder {
        /**
         * Keyed by resource id. Each value maps attribute arrays to their cached result.
         */
        private final SparseArray<HashMap<int[], CachedAttrs>> maps = new SparseArray<>();
        public final Context context;

        public ResourceHolder(Context context) {
            this.context = context;
        }
    }
    public static final class CachedAttrs {
        public final TypedArray typedArray;

        public CachedAttrs(Context context, TypedArray typedArray) {
            this.typedArray = typedArray;
        }
    }
}
