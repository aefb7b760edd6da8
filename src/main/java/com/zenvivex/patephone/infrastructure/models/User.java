/*
 * Keeps one process-wide account record: access token, ad token, subscription expiry and
 * subscription info. The first three are loaded from PrefUtils when the record is created, and
 * every change is written back there. Purchases enter through purchasesLoaded, which sends them to
 * loginWithReceipts when there is no token and to syncPurchases when there is one. On a successful
 * reply both paths refresh the status through updateRemoteSubscriptionStatus. Results reach
 * callers through the nested callback interfaces and through local broadcasts of
 * SUBSCRIPTION_STATE_CHANGED or PROFILE_LOADED, and fields change only when the asynchronous
 * Retrofit callbacks fire.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.api.ApiService;
import com.zenvivex.patephone.infrastructure.utils.Logger;
import com.zenvivex.patephone.infrastructure.utils.PrefUtils;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.ui.feedback.FeedbackActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class User {

    /**
     * Local broadcast action sent after purchase sync, receipt login or a status refresh produces
     * a result, telling listeners to re-read hasSubscription and the other subscription fields.
     */
    public static final String SUBSCRIPTION_STATE_CHANGED = "subs_state_changed";
    /**
     * Local broadcast action sent after a profile load reply, and after a saved push setting has
     * been stored locally.
     */
    public static final String PROFILE_LOADED = "profile_loaded";
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * built object.
     */
    private static volatile User instance = null;

    /**
     * Never persisted, so it is null after each process start until a status refresh succeeds, and
     * reset clears it again.
     */
    @Nullable private SubscriptionInfo mSubscriptionInfo = null;
    @Nullable private String mAccessToken;
    @Nullable private String mAdToken;
    @Nullable private Date mSubscriptionExpirationDate;

    /**
     * The context is used only to read the stored values; it is not kept.
     */
    private User(@NonNull Context context) {
        mAccessToken = PrefUtils.getAccessToken(context);
        mAdToken = PrefUtils.getAdToken(context);
        mSubscriptionExpirationDate = PrefUtils.getSubscriptionExpirationDate(context);
    }

    /**
     * The unlocked read is the fast path once the instance exists. The second read inside the lock
     * stops two threads that both saw null from building two records. Only the first caller's
     * context is ever used.
     */
    public static User getInstance(@NonNull Context context) {
        User localInstance = instance;
        if (localInstance == null) {
            synchronized (User.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new User(context);
                }
            }
        }
        return localInstance;
    }

    /**
     * returns possible subscription info values to be displayed to user
     *
     * @return possible subscription info values
     */
    public SubscriptionInfo getSubscriptionInfo() {
        return mSubscriptionInfo;
    }

    /**
     * Handles loaded purchases.
     * For a non-logged in user the purchases are used to log in; otherwise they are synced with the server.
     *
     * @param orderIds                    list of purchased products ids
     * @param purchaseData                list of purchase receiptdata
     * @param signatures                  list of responses signatures
     * @param context                     Context
     * @param subscriptionStatusCallback  optional callback notified when the subscription status is loaded
     */
    public void purchasesLoaded(List<String> orderIds, ArrayList<String> purchaseData,
                                ArrayList<String> signatures,
                                @NonNull Context context,
                                SubscriptionStatusCallback subscriptionStatusCallback) {

        // if not logged in, make users from purchases
        if (mAccessToken == null) {
            List<ApiService.BuySubscriptionRequest> receipts = new ArrayList<>();

            // purchaseData and signatures are read at the positions of orderIds, so they must hold
            // at least orderIds.size() entries in the same order. A null orderIds yields no
            // receipts.
            if (orderIds != null) {
                for (int i = 0; i < orderIds.size(); ++i) {
                    ApiService.BuySubscriptionRequest r = new ApiService.BuySubscriptionRequest(
                            purchaseData.get(i), signatures.get(i));

                    receipts.add(r);
                }
            }

            // With no receipts no login is tried, and the callback is not invoked.
            if (receipts.size() > 0) {
                loginWithReceipts(receipts, subscriptionStatusCallback, context);
            }

            // if logged in, just sync them
        } else {
            // The logged-in path ignores orderIds and pairs purchaseData with signatures by index.
            syncPurchases(purchaseData, signatures, subscriptionStatusCallback, context);
        }
    }

    /**
     * Sends a list of user purchases (represented by purchase data and signatures) to the server.
     *
     * @param purchaseData                list of user purchases
     * @param signatures                  list of response signatures
     * @param subscriptionStatusCallback  optional callback notified when the subscription status is loaded
     * @param context                     Context object
     */
    private void syncPurchases(List<String> purchaseData,
                               List<String> signatures,
                               final SubscriptionStatusCallback subscriptionStatusCallback,
                               @NonNull final Context context) {

        // Final so the inconsistency branch of the reply handler can reuse the same receipts for a
        // fresh login.
        final List<ApiService.BuySubscriptionRequest> receipts = new ArrayList<>();

        for (int i = 0; i < purchaseData.size(); ++i) {
            String data = purchaseData.get(i);
            String signature = signatures.get(i);

            receipts.add(new ApiService.BuySubscriptionRequest(data, signature));
        }

        ApiManager.getInstance().getService().buyProducts(receipts, new Callback<SubscriptionStatusResponse>() {
            @Override
            public void success(SubscriptionStatusResponse purchaseResponse, Response response) {
                if (purchaseResponse.isSuccess()) {
                    SubscriptionStatus status = purchaseResponse.getSubscriptionStatus();
                    // An inactive status leaves the cached expiry unchanged. getEnd is passed to
                    // Date as milliseconds since the epoch.
                    if (status.isActive()) {
                        long subscriptionEnd = status.getEnd();
                        mSubscriptionExpirationDate = new Date(subscriptionEnd);
                        PrefUtils.setSubscriptionExpirationDate(mSubscriptionExpirationDate, context);
                    }
                } else {
                    String error = purchaseResponse.getError();
                    // if user is not consistent, then destroy the auth data and log in with the receipts.
                    if (error != null && "account_inconsistency".equals(error)) {
                        reset(context);
                        loginWithReceipts(receipts, subscriptionStatusCallback, context);
                        return;
                    }
                }

                // Update subscription status after subscriptions were sent to server
                User.getInstance(context).updateRemoteSubscriptionStatus(
                        success -> {
                            // Reports NO_ERROR whatever status value the refresh passed in, then
                            // broadcasts. This runs only if the refresh invokes its callback, and
                            // it skips that when the token is empty.
                            if (subscriptionStatusCallback != null) {
                                subscriptionStatusCallback.onSubscriptionStatusLoaded(PurchaseError.NO_ERROR);
                            }
                            LocalBroadcastManager.getInstance(context)
                                    .sendBroadcast(new Intent(SUBSCRIPTION_STATE_CHANGED));
                        },
                        context);
            }

            @Override
            public void failure(RetrofitError error) {
                // A transport failure is reported as NO_PURCHASE_DATA; the broadcast still goes
                // out so listeners can stop waiting.
                if (subscriptionStatusCallback != null) {
                    subscriptionStatusCallback.onSubscriptionStatusLoaded(PurchaseError.NO_PURCHASE_DATA);
                }

                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent(SUBSCRIPTION_STATE_CHANGED));
            }
        });
    }

    /**
     * Logs in using purchase receipts.
     *
     * @param receipts                    purchase receipts to log in with
     * @param subscriptionStatusCallback  optional callback notified when the subscription status is loaded
     * @param context Context
     */
    private void loginWithReceipts(List<ApiService.BuySubscriptionRequest> receipts,
                                   final SubscriptionStatusCallback subscriptionStatusCallback,
                                   @NonNull final Context context) {
        // Exchanges receipts for a new account token. On success it stores the token and merchant
        // id, then refreshes status. On account inconsistency it clears everything and may open
        // the feedback screen.
        ApiManager.getInstance().getService().loginWithPurchases(receipts,
                new Callback<UserResponse>() {
                    @Override
                    public void success(UserResponse userResponse, Response response) {
                        if (userResponse.isSuccess()) {
                            // Stored before the refresh so updateRemoteSubscriptionStatus sees a
                            // non-empty token instead of returning early.
                            mAccessToken = userResponse.getToken();
                            String merchantId = userResponse.getMerchantId();
                            PrefUtils.setAccessToken(mAccessToken, context);
                            PrefUtils.setMerchantId(merchantId, context);

                            // getInstance returns this same object, so the refresh reads the token
                            // just set.
                            User.getInstance(context).updateRemoteSubscriptionStatus(
                                    subscriptionStatusCallback, context);

                        } else {

                            // if user is not consistent, then destroy the auth data and open the feedback screen.
                            String error = userResponse.getError();
                            if (error != null && "account_inconsistency".equals(error)) {
                                reset(context);

                                // construct message, at most once per 5 minutes
                                long timestamp = new Date().getTime();
                                // Throttles the feedback screen through a static timestamp shared
                                // by the whole process. Example: previous at 0 ms and now at
                                // 299999 ms gives toMinutes 4, so it is skipped; at 300000 ms it
                                // gives 5, so it is shown.
                                if (TimeUnit.MILLISECONDS.toMinutes(
                                        timestamp - Utils.PREV_ACCOUNT_INCONSISTENCY_TIMESTAMP) >= 5L) {
                                    // Updated before the message is built, so every inconsistency
                                    // within the next 5 minutes is silently dropped.
                                    Utils.PREV_ACCOUNT_INCONSISTENCY_TIMESTAMP = timestamp;

                                    StringBuilder builder = new StringBuilder();
                                    builder.append(context.getString(R.string.account_inconsistency_header)).append("\n");

                                    builder.append(context.getString(R.string.purchase_timestamp)).append(" ")
                                            .append(timestamp).append("\n");
                                    builder.append(context.getString(R.string.purchases_list)).append("\n");

                                    // Each receipt is listed by its orderId when the data parses
                                    // as JSON with that key. Otherwise the raw data is listed:
                                    // getString throws on a missing key, leaving productId null.
                                    for (ApiService.BuySubscriptionRequest _request : receipts) {
                                        String data = _request.getData();
                                        String productId = null;
                                        try {
                                            JSONObject json = new JSONObject(data);
                                            productId = json.getString("orderId");
                                        } catch (JSONException e) {
                                            // fall back to the raw purchase data
                                        } finally {
                                            if (!TextUtils.isEmpty(productId)) {
                                                data = productId;
                                            }
                                        }

                                        builder.append(data).append("\n");
                                    }

                                    String message = builder.toString();

                                    // Opens the feedback screen with the assembled text under the
                                    // "message" extra; the receipt callback is not invoked on this
                                    // path.
                                    Intent intent = new Intent(context, FeedbackActivity.class);
                                    intent.putExtra("message", message);
                                    context.startActivity(intent);
                                }
                            } else {
                                // Other server errors only broadcast; the callback is not invoked
                                // and the token stays null.
                                LocalBroadcastManager.getInstance(context)
                                        .sendBroadcast(new Intent(SUBSCRIPTION_STATE_CHANGED));
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // Logs and broadcasts, but the callback is not invoked on a login
                        // transport failure.
                        Logger.errorLog(this, "Failed to login with receipts: " + retrofitError.toString());
                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(new Intent(SUBSCRIPTION_STATE_CHANGED));
                    }
                });
    }

    /**
     * Updates subscription status using remote server
     *
     * @param subscriptionStatusCallback Optional callback
     * @param context Context object
     */
    public void updateRemoteSubscriptionStatus(
            @Nullable final SubscriptionStatusCallback subscriptionStatusCallback,
            @NonNull final Context context) {
        // Null or empty token: nothing is requested, and no callback or broadcast happens.
        if (TextUtils.isEmpty(mAccessToken)) {
            return;
        }

        ApiManager.getInstance().getService().getSubscriptionStatus(
                new Callback<SubscriptionStatusResponse>() {
                    @Override
                    public void success(SubscriptionStatusResponse subscriptionStatusResponse, Response response) {
                        if (subscriptionStatusResponse.isSuccess()) {
                            // Info and expiry are replaced only on a successful reply; an
                            // unsuccessful one keeps the cached values.
                            mSubscriptionInfo = subscriptionStatusResponse.getSubscriptionInfo();
                            SubscriptionStatus status = subscriptionStatusResponse.getSubscriptionStatus();
                            if (status.isActive()) {
                                long subscriptionEnd = status.getEnd();
                                mSubscriptionExpirationDate = new Date(subscriptionEnd);
                                PrefUtils.setSubscriptionExpirationDate(mSubscriptionExpirationDate, context);
                            }
                        }

                        // NO_ERROR is reported for any reply that arrives, even when isSuccess was
                        // false.
                        if (subscriptionStatusCallback != null) {
                            subscriptionStatusCallback.onSubscriptionStatusLoaded(PurchaseError.NO_ERROR);
                        }

                        LocalBroadcastManager.getInstance(context)
                                .sendBroadcast(new Intent(SUBSCRIPTION_STATE_CHANGED));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure only the callback hears about it; no broadcast is sent.
                        if (subscriptionStatusCallback != null) {
                            subscriptionStatusCallback.onSubscriptionStatusLoaded(PurchaseError.NO_PURCHASE_DATA);
                        }
                    }
                });
    }

    /**
     * Checks if user has an active subscription
     *
     * @return true if a subscription is active or false otherwise
     */
    public boolean hasSubscription() {
        // Strict comparison: an expiry equal to the current millisecond already counts as lapsed.
        // With no cached date the answer is false.
        if (mSubscriptionExpirationDate != null) {
            Date now = new Date();
            return mSubscriptionExpirationDate.after(now);
        } else {
            return false;
        }
    }

    /**
     * Checks if users have a subscription for ads handling
     *
     * @return true if a user doesn't have a subscription and ads subscription is active
     */
    boolean hasAdsSubscription() {
        // Ads are handled only for users without a paid subscription who hold an ad token.
        // Example: expiry in the past and ad token "x" gives true; a future expiry gives false
        // whatever the token.
        boolean result = !hasSubscription() && (mAdToken != null);
        return result;
    }

    /**
     * Sets new ads subscription token
     */
    public void setAdToken(String value, Context context) {
        // Kept in memory and in preferences together so a new process reads the same value.
        mAdToken = value;
        PrefUtils.setAdToken(mAdToken, context);
    }

    /**
     * Get user's ad token
     */
    @Nullable
    public String getAdToken() {
        return mAdToken;
    }

    /**
     * Get user's subscription expiration date
     */
    @Nullable
    public Date getSubscriptionExpirationDate() {
        return mSubscriptionExpirationDate;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Asks the server for a fresh account and stores its token and merchant id. The callback gets
     * true only when both were stored, and false on an unsuccessful reply or transport failure.
     */
    public void requestNewUser(final NewUserCallback newUserCallback, @NonNull final Context context) {
        final ApiService apiService = ApiManager.getInstance().getService();
        apiService.createNewUser("", new Callback<UserResponse>() {
            @Override
            public void success(UserResponse userResponse, Response response) {
                boolean success = false;
                if (userResponse.isSuccess()) {
                    mAccessToken = userResponse.getToken();
                    String merchantId = userResponse.getMerchantId();

                    PrefUtils.setAccessToken(mAccessToken, context);
                    PrefUtils.setMerchantId(merchantId, context);

                    success = true;
                } else {
                    Logger.errorLog(this, "Failed to create new user");
                }

                if (newUserCallback != null) {
                    newUserCallback.onUserCreated(success);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Logger.errorLog(this, "Failed to create new user: " + retrofitError.toString());
                if (newUserCallback != null) {
                    newUserCallback.onUserCreated(false);
                }
            }
        });
    }

    /**
     * Requests an ads subscription token from the server
     */
    public void requestAdToken(final AdTokenCallback tokenCallback, @NonNull final Context context) {
        // Without a token an account is created first, and the ad token is requested only if that
        // succeeds; otherwise the callback gets false.
        if (mAccessToken == null) {
            requestNewUser(success -> {
                if (success) {
                    innerRequestAdToken(tokenCallback, context);
                } else {
                    if (tokenCallback != null) {
                        tokenCallback.onTokenReceived(false);
                    }
                }
            }, context);
        } else {
            innerRequestAdToken(tokenCallback, context);
        }
    }

    private void innerRequestAdToken(final AdTokenCallback tokenCallback, @NonNull final Context context) {
        ApiService apiService = ApiManager.getInstance().getService();
        apiService.getAdToken(new Callback<RemoteResponse>() {
            @Override
            public void success(RemoteResponse remoteResponse, Response response) {
                // An unsuccessful reply or failure leaves the previous ad token in place.
                if (remoteResponse.isSuccess()) {
                    mAdToken = remoteResponse.getAdToken();
                    PrefUtils.setAdToken(mAdToken, context);

                    if (tokenCallback != null) {
                        tokenCallback.onTokenReceived(true);
                    }
                } else if (tokenCallback != null) {
                    tokenCallback.onTokenReceived(false);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (tokenCallback != null) {
                    tokenCallback.onTokenReceived(false);
                }
            }
        });
    }

    /**
     * Read from preferences on each call rather than cached, so it reflects the latest login or
     * reset.
     */
    public String getMerchantId(@NonNull Context context) {
        return PrefUtils.getMerchantId(context);
    }

    /**
     * Clears both the in-memory fields and their stored copies, including the merchant id, so a
     * later getInstance in a new process starts logged out.
     */
    public void reset(@NonNull Context context) {
        mAccessToken = null;
        mAdToken = null;
        mSubscriptionExpirationDate = null;
        mSubscriptionInfo = null;

        PrefUtils.setAccessToken(null, context);
        PrefUtils.setAdToken(null, context);
        PrefUtils.setMerchantId(null, context);
        PrefUtils.setSubscriptionExpirationDate(null, context);
    }

    public interface AdTokenCallback {
        void onTokenReceived(boolean success);
    }

    public interface NewUserCallback {
        void onUserCreated(boolean success);
    }

    public interface SubscriptionStatusCallback {
        void onSubscriptionStatusLoaded(int status);
    }

    /**
     * Status codes passed to onSubscriptionStatusLoaded.
     */
    public final class PurchaseError {
        public static final int NO_ERROR = 0;
        public static final int NO_PURCHASE_DATA = 1;
        public static final int FAILED_TO_CREATE_USER = 2;
    }

    /**
     * Fetches server-side profile settings when logged in and reconciles the local push flag,
     * broadcasting PROFILE_LOADED after any reply.
     */
    public void loadProfileSettings(@NonNull final Context context) {
        if (mAccessToken == null) {
            return;
        }

        ApiManager.getInstance().getService().getProfileSettings(new Callback<ProfileResponse>() {
            @Override
            public void success(ProfileResponse profileResponse, Response response) {
                if (profileResponse != null && profileResponse.getSettings() != null) {
                    boolean isPushNotificationsEnabled = profileResponse.getSettings().receivePushNotifications;
                    boolean localPushNotificationsEnabled = PrefUtils.getReceivePushNotifications(context);

                    // When the flags differ the server value wins. It is sent back through
                    // setPushNotificationsEnabled, which stores whatever the save reply returns.
                    // Equal flags are written locally directly.
                    if (localPushNotificationsEnabled && !isPushNotificationsEnabled) {
                        setPushNotificationsEnabled(false, context);
                    } else if (!localPushNotificationsEnabled && isPushNotificationsEnabled) {
                        setPushNotificationsEnabled(true, context);
                    } else {
                        // Reached only when local and server flags already agree.
                        PrefUtils.setReceivePushNotifications(profileResponse.getSettings().receivePushNotifications, context);
                    }
                }

                LocalBroadcastManager.getInstance(context)
                        .sendBroadcast(new Intent(PROFILE_LOADED));
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * The local flag changes only from the server's save reply, so a failed save leaves it as it
     * was.
     */
    public void setPushNotificationsEnabled(boolean isEnabled, @NonNull final Context context) {
        ProfileResponse.ProfileSettings settings = new ProfileResponse.ProfileSettings();
        settings.receivePushNotifications = isEnabled;

        ApiManager.getInstance().getService().saveProfileSettings(settings, new Callback<ProfileResponse>() {
            @Override
            public void success(ProfileResponse profileResponse, Response response) {
                if (profileResponse != null && profileResponse.getSettings() != null) {
                    PrefUtils.setReceivePushNotifications(profileResponse.getSettings().receivePushNotifications, context);

                    LocalBroadcastManager.getInstance(context)
                            .sendBroadcast(new Intent(PROFILE_LOADED));
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }
}
