/*
 * Builds attribute maps for purchase, playback, ad and dialog events from each method's arguments.
 * Shared key constants keep attribute names the same across events. Each method creates its own
 * HashMap, so no state is kept between calls. Optional values such as errors, nonzero result codes
 * and non-empty event types are added only when present.
 */
package com.zenvivex.patephone.infrastructure.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.zenvivex.patephone.infrastructure.models.Subscription;

import java.util.HashMap;
import java.util.Map;

public class TrackingUtils {

    /**
     * These key strings are the attribute names, and some literal keys inside the methods reuse
     * the same strings, such as "Product ID" and "Error".
     */
    private final static String KEY_SOURCE = "Source";
    private final static String KEY_PRODUCT_ID = "Product ID";
    private final static String KEY_SUCCESS = "Success";
    private final static String KEY_ERROR = "Error";
    private final static String KEY_RESULT_CODE = "Result code";
    private final static String KEY_AVAILABLE = "Available";

    public static void sendBuySubscriptionButtonAction(@NonNull String source, @NonNull
                                                        Subscription subscription) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(KEY_SOURCE, source);
        // The product ID is read from the Subscription, so that argument must not be null.
        attributes.put(KEY_PRODUCT_ID, subscription.getProductId());
    }

    static void sendBuyProcessError(@NonNull String errorDetails) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(KEY_ERROR, errorDetails);
    }

    static void sendTransactionEvent(@NonNull String source, @Nullable String productId, boolean isSuccess, int resultCode) {
        Map<String, Object> attributes;
        // With no product ID, a placeholder string is used and Success is forced to false whatever
        // isSuccess says.
        if (productId != null) {
            attributes = new HashMap<>();
            attributes.put(KEY_SOURCE, source);
            attributes.put(KEY_PRODUCT_ID, productId);
            attributes.put(KEY_SUCCESS, isSuccess);
            attributes.put(KEY_RESULT_CODE, resultCode);
        } else {
            attributes = new HashMap<>();
            attributes.put(KEY_SOURCE, source);
            attributes.put(KEY_PRODUCT_ID, "No product ID");
            attributes.put(KEY_SUCCESS, false);
            attributes.put(KEY_RESULT_CODE, resultCode);
        }
    }

    static void sendPurchaseEvent(@NonNull String source, @NonNull String productId, boolean isSuccess, int resultCode) {
        // ID_KEY holds the same string as KEY_PRODUCT_ID, so the purchase and transaction maps
        // share one attribute name.
        final String ID_KEY = "Product ID";
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(KEY_SOURCE, source);
        attributes.put(ID_KEY, productId);
        attributes.put(KEY_SUCCESS, isSuccess);
        // A zero result code is left out instead of being recorded.
        if (resultCode != 0) {
            attributes.put(KEY_RESULT_CODE, resultCode);
        }
    }

    public static void downloadButtonAction(@NonNull String bookState, @NonNull String source) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("Book state", bookState);
        attributes.put(KEY_SOURCE, source);
    }

    public static void sendPlaybackStarted(int bookId, boolean isStream) {
        Map<String, Object> attributes = new HashMap<>();
        // The numeric book ID goes under the same "Product ID" name that the purchase events use
        // for string IDs.
        attributes.put("Product ID", bookId);
        attributes.put("Stream", isStream);
    }

    public static void sendNewUserRequestedFinished(boolean success, String error) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(KEY_SUCCESS, success);
        // Error is included only for a non-null, non-empty message, so a success with no message
        // carries just Success.
        if (!android.text.TextUtils.isEmpty(error)) {
            attributes.put(KEY_ERROR, error);
        }
    }

    public static void sendAdmobAdsEvent(String eventType) {
        final String KEY_EVENT = "Event";

        Map<String, Object> attributes = new HashMap<>();
        // A null or empty event type leaves the map empty.
        if (!android.text.TextUtils.isEmpty(eventType)) {
            attributes.put(KEY_EVENT, eventType);
        }
    }

    public static void sendAdmobAdsEvent(String eventType, boolean state) {
        final String KEY_EVENT = "Event";
        final String KEY_EVENT_PARAM = "Param";

        Map<String, Object> attributes = new HashMap<>();
        if (!android.text.TextUtils.isEmpty(eventType)) {
            attributes.put(KEY_EVENT, eventType);
        }
        // State is added even when the event type is empty.
        attributes.put(KEY_EVENT_PARAM, state);
    }

    public static void sendAdmobAdsEvent(String eventType, int resultCode) {
        final String KEY_EVENT = "Event";
        final String KEY_EVENT_ERROR = "Error";

        Map<String, Object> attributes = new HashMap<>();
        if (!android.text.TextUtils.isEmpty(eventType)) {
            attributes.put(KEY_EVENT, eventType);
        }
        // The result code goes under "Error", the same name as KEY_ERROR, and is added even when
        // it is zero.
        attributes.put(KEY_EVENT_ERROR, resultCode);
    }

    public static void sendAdmobAdsAvailable(boolean isAvailable) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put(KEY_AVAILABLE, isAvailable);
    }

    public static void sendFullAccessDialogAction(@NonNull String source, @NonNull String action) {
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("Action", action);
        attributes.put(KEY_SOURCE, source);
    }
}
