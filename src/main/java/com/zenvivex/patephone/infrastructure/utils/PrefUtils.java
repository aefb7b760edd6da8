/*
 * Stores and reads app settings, tokens and counters in the default SharedPreferences of the
 * Context passed in, with one key constant per setting. Each public accessor pairs a key with a
 * private typed helper. Every helper first checks the Context: with null, setters do nothing and
 * getters return null, false, 0 or 0.0. Writes use apply, so the in-memory value changes at once
 * and the disk write happens later. A missing key reads as the same null, false, 0 or 0.0
 * defaults, and several accessors treat those defaults as meaning unset.
 */
package com.zenvivex.patephone.infrastructure.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public final class PrefUtils {

    /**
     * The key strings are the names stored on disk, so renaming one leaves values saved under the
     * old name unreadable.
     */
    private static final String PREF_ACCESS_TOKEN = "pref_access_token";
    private static final String PREF_TUTORIAL_SHOWN = "pref_tutorial_shown";
    private static final String PREF_MERCHANT_ID = "pref_merchant_id";
    private static final String PREF_AD_TOKEN = "pref_ad_token";
    private static final String PREF_GCM_TOKEN = "pref_gcm_token";
    private static final String PREF_SUBS_EXPIRATION_DATE = "pref_expiration_date";
    private static final String PREF_EDITORS_CHOICE_TITLE = "pref_editors_choice_title";
    /**
     * The constant name and the key string differ; the key string is what is stored, so it must
     * stay unchanged for saved counts to be found.
     */
    private static final String PREF_AD_LISTENED_SECONDS = "pref_trololo_test";
    private static final String PREF_OPENED_FACEBOOK_LINK = "pref_opened_fb_link";
    private static final String PREF_RECEIVE_PUSH_NOTIFICATIONS = "pref_receive_push";
    private static final String PREF_PLAYER_SPEED = "pref_speed";

    /**
     * Route kept in memory only.
     * Not saved to SharedPreferences.
     */
    public static String appsFlyerRoute;

    /**
     * Route kept in memory only.
     * Not saved to SharedPreferences.
     */
    public static String facebookDeferredLinkRoute;

    public static String getAccessToken(Context context) {
        return getString(PREF_ACCESS_TOKEN, context);
    }

    public static void setAccessToken(String token, Context context) {
        setString(PREF_ACCESS_TOKEN, token, context);
    }

    public static String getAdToken(Context context) {
        return getString(PREF_AD_TOKEN, context);
    }

    public static void setAdToken(String token, Context context) {
        setString(PREF_AD_TOKEN, token, context);
    }

    /**
     * Reads, adds and writes back: a stored 120 plus 30 writes and returns 150. With a null
     * Context the read gives 0 and the write is skipped, so the call returns seconds without
     * storing anything.
     */
    public static long addAdsListenedSeconds(long seconds, Context context) {
        long oldValue = getLong(PREF_AD_LISTENED_SECONDS, context);
        long newValue = oldValue + seconds;
        setLong(PREF_AD_LISTENED_SECONDS, newValue, context);
        return newValue;
    }

    public static void setAdsListenedSeconds(long seconds, Context context) {
        PrefUtils.setLong(PREF_AD_LISTENED_SECONDS, seconds, context);
    }

    public static long getAdsListenedSeconds(Context context) {
        return PrefUtils.getLong(PREF_AD_LISTENED_SECONDS, context);
    }

    public static void setMerchantId(String merchantId, Context context) {
        setString(PREF_MERCHANT_ID, merchantId, context);
    }

    public static String getMerchantId(Context context) {
        return getString(PREF_MERCHANT_ID, context);
    }

    public static void setTutorialShown(boolean shown, Context context) {
        setBoolean(PREF_TUTORIAL_SHOWN, shown, context);
    }

    public static boolean isTutorialShown(Context context) {
        // Returns false until setTutorialShown(true, ...) has run, because a missing key reads as
        // false.
        return getBoolean(PREF_TUTORIAL_SHOWN, context);
    }

    public static void setGcmToken(String token, Context context) {
        setString(PREF_GCM_TOKEN, token, context);
    }

    public static String getSavedGcmToken(Context context) {
        return getString(PREF_GCM_TOKEN, context);
    }

    /**
     * Passing null removes the key, so getSubscriptionExpirationDate returns null afterwards.
     */
    public static void setSubscriptionExpirationDate(Date date, Context context) {
        setDate(PREF_SUBS_EXPIRATION_DATE, date, context);
    }

    /**
     * Returns null when nothing is stored or when the stored time is zero or negative.
     */
    public static Date getSubscriptionExpirationDate(Context context) {
        return getDate(PREF_SUBS_EXPIRATION_DATE, context);
    }

    public static void setEditorsChoiceTitle(String title, Context context) {
        setString(PREF_EDITORS_CHOICE_TITLE, title, context);
    }

    public static String getEditorsChoiceTitle(Context context) {
        return getString(PREF_EDITORS_CHOICE_TITLE, context);
    }

    public static void setOpenedFacebookLink(boolean isOpened, Context context) {
        setBoolean(PREF_OPENED_FACEBOOK_LINK, isOpened, context);
    }

    public static boolean hasOpenedFacebookLink(Context context) {
        return getBoolean(PREF_OPENED_FACEBOOK_LINK, context);
    }

    public static void setReceivePushNotifications(boolean doReceive, Context context) {
        setBoolean(PREF_RECEIVE_PUSH_NOTIFICATIONS, doReceive, context);
    }

    public static boolean getReceivePushNotifications(Context context) {
        // Returns false when the setting was never saved.
        return getBoolean(PREF_RECEIVE_PUSH_NOTIFICATIONS, context);
    }

    public static void setPlayerSpeed(float speed, Context context) {
        setFloat(PREF_PLAYER_SPEED, speed, context);
    }

    public static float getPlayerSpeed(Context context) {
        // getFloat returns 0.0 for a missing key, so zero is read as the default normal speed of
        // 1.0; an explicitly stored 0 also comes back as 1.0.
        float speed = getFloat(PREF_PLAYER_SPEED, context);
        if (speed == 0) speed = 1.0f;
        return speed;
    }

    private static void setString(String key, String value, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Null and empty strings both remove the key, so an empty value is never stored and
            // reads back as null.
            if ((value != null) && (value.length() > 0)) {
                prefs.edit().putString(key, value).apply();
            } else {
                prefs.edit().remove(key).apply();
            }
        }
    }

    private static String getString(String key, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // Null is the default for a key that was never written or was removed.
            return prefs.getString(key, null);
        }
        return null;
    }

    private static void setBoolean(String key, boolean value, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    private static boolean getBoolean(String key, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            return prefs.getBoolean(key, false);
        }
        return false;
    }

    private static void setDate(String key, Date value, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (value != null) {
                // Stored as milliseconds since the epoch through getTime, and read back the same
                // way by getDate.
                prefs.edit().putLong(key, value.getTime()).apply();
            } else {
                prefs.edit().remove(key).apply();
            }
        }
    }

    private static Date getDate(String key, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            long timestamp = prefs.getLong(key, 0L);
            // Zero is also the missing-key default, so only positive times count as set; a Date at
            // or before the epoch, such as new Date(0), reads back as null.
            if (timestamp > 0) {
                return new Date(timestamp);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private static void setLong(String key, long value, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putLong(key, value).apply();
        }
    }

    private static long getLong(String key, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing key reads as 0, which addAdsListenedSeconds uses as the starting total.
            return prefs.getLong(key, 0L);
        }
        return 0L;
    }

    private static void setFloat(String key, float value, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putFloat(key, value).apply();
        }
    }

    private static float getFloat(String key, Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // 0.0 doubles as the unset marker that getPlayerSpeed turns into 1.0.
            return prefs.getFloat(key, 0.0f);
        }
        return 0.0f;
    }

}
