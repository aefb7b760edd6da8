/*
 * Loads Typeface objects from the app's assets by file name and keeps them in a process-wide
 * cache, so each asset is read only once.
 */
package com.zenvivex.patephone.infrastructure.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Util methods to work with fonts
 */

public class FontUtil {
    /**
     * Keys are asset paths. Every read and write happens inside get while holding this map's lock.
     */
    private static final Map<String, Typeface> CACHE = new HashMap<String, Typeface>();

    public static Typeface get(Context context, String name) {
        synchronized (CACHE) {
            if (!CACHE.containsKey(name)) {
                try {
                    Typeface t = Typeface.createFromAsset(context.getAssets(), name);
                    CACHE.put(name, t);
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed load is not cached, so the next call with the same name tries the
                    // asset again.
                    return null;
                }
            }
            return CACHE.get(name);
        }
    }

}
