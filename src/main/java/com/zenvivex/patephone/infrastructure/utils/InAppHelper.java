/*
 * Wraps the Google Play In-app Billing service (API version 5) behind one shared instance. The app
 * hands it a bound IInAppBillingService through setService and a package name through
 * setPackageName. setSubscriptions then caches the server's subscription list and queues SKU
 * detail queries on a background HandlerThread. Those queries fill the product and purchase-type
 * maps and announce completion with a local SKUS_LOADED broadcast. The price getters read the maps
 * and queue a load on a miss. buyProduct starts a purchase, onInAppActivityResult handles its
 * result, and loadPurchases gathers owned subscriptions and in-app items and passes them to User.
 */
package com.zenvivex.patephone.infrastructure.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Subscription;
import com.zenvivex.patephone.infrastructure.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Singleton class to manage In-App purchases
 */

public class InAppHelper {

    /**
     * Action of the local broadcast sent after each SKU detail load finishes, whether or not
     * anything was found. Listeners can re-read prices at that point.
     */
    public static final String SKUS_LOADED = "skus-loaded";

    /**
     * Purchase type strings passed to the billing service. mPurchaseTypes stores one of these per
     * product id.
     */
    public static final String BILLING_PURCHASE_TYPE_INAPPS = "inapp";
    public static final String BILLING_PURCHASE_TYPE_SUBS = "subs";

    private static final int BILLING_API_VERSION = 5;

    /**
     * Request code for the purchase screen launched by buyProduct. The result comes back to the
     * activity's onActivityResult under this code.
     */
    public static final int PURCHASE_INTENT_CODE = 1003;

    /**
     * Null until setService supplies it. loadSkus catches the NullPointerException a null service
     * throws, while the other entry points test for null first.
     */
    private IInAppBillingService mService;

    /**
     * Used for SKU detail and purchase queries, while buyProduct uses the activity's package name
     * instead. Null until setPackageName runs.
     */
    private String mPackageName;

    /**
     * SKU detail JSON from Google Play, keyed by productId. It is filled on the loader thread and
     * read by the price getters.
     */
    private final Map<String, JSONObject> mProducts = new HashMap<String, JSONObject>();

    // used to get correct IAP request params
    private final Map<String, String> mPurchaseTypes = new HashMap<>();

    // cached subscriptions from server
    private final List<Subscription> mSubscriptions = new ArrayList<>();

    /**
     * volatile, so a thread that sees a non-null reference in getInstance also sees a fully built
     * object.
     */
    private static volatile InAppHelper instance;
    private HandlerThread mSkusLoaderHandlerThread;
    private Handler mSkusLoaderHandler;

    /**
     * Returns the single instance of this class, creating it if necessary.
     */
    public static InAppHelper getInstance() {
        // Double-checked locking: the lock is taken only while no instance exists, and the second
        // read inside it stops two threads from each creating one.
        InAppHelper localInstance = instance;
        if (localInstance == null) {
            synchronized (InAppHelper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new InAppHelper();
                }
            }
        }
        return localInstance;
    }

    /**
     * The HandlerThread lives as long as the singleton and is the one thread that runs loadSkus
     * work, so queued loads run one after another in posting order.
     */
    private InAppHelper() {
        // init Google Play SKUs handler thread
        mSkusLoaderHandlerThread = new HandlerThread("SkusHandlerThread");
        mSkusLoaderHandlerThread.start();
        mSkusLoaderHandler = new Handler(mSkusLoaderHandlerThread.getLooper());
    }

    /**
     * Passing null quits the loader thread. The constructor runs only once, so the thread is never
     * restarted, and loads posted later are not run even if a new service is set afterwards.
     */
    public void setService(IInAppBillingService service) {
        mService = service;
        if (mService == null && mSkusLoaderHandlerThread != null) {
            Logger.infoLog(this, "SKUs loader handler thread quitting");
            mSkusLoaderHandlerThread.quit();
        }
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public IInAppBillingService getService() {
        return mService;
    }

    /**
     * A null list leaves the cached subscriptions untouched. Otherwise the cache is replaced and
     * one detail load is queued for all non-empty product ids. For example, ids a, empty and null
     * yield the single SKU a.
     */
    public void setSubscriptions(List<Subscription> subsList, @NonNull Context context) {
        if (subsList == null) {
            return;
        }
        mSubscriptions.clear();
        mSubscriptions.addAll(subsList);
        List<String> skus = new ArrayList<String>();
        for (Subscription subscription : subsList) {
            String productId = subscription.getProductId();
            if (productId != null && productId.length() > 0) {
                skus.add(productId);
            }
        }
        if (skus.size() <= 0) {
            // no SKUs to load
            return;
        }
        loadSkus(skus, context);
    }

    /**
     * Returns subcriptions list loaded from server
     * @return server list of subscriptions
     */
    List<Subscription> getSubscriptions() {
        return mSubscriptions;
    }

    /**
     * Returns the first subscription flagged as default, in list order. It returns null if none is
     * flagged or setSubscriptions has not run.
     */
    public Subscription getDefaultSubscription() {
        for (Subscription subscription : mSubscriptions) {
            if (subscription.isDefaultSubscription()) {
                return subscription;
            }
        }
        return null;
    }

    /**
     * Runs on the loader thread, so the binder calls do not block the caller. The same id list is
     * queried first as subscriptions, then as in-app products. An id returned by both passes ends
     * up recorded as in-app, because the second pass overwrites it.
     */
    private void loadSkus(List<String> skus, @NonNull Context context) {
        mSkusLoaderHandler.post(() -> {
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST",
                    new ArrayList<>(skus));
            Bundle skuDetails = null;
            try {
                // A RemoteException or a null service is swallowed, leaving skuDetails null so
                // this pass adds nothing.
                skuDetails = mService.getSkuDetails(BILLING_API_VERSION,
                        mPackageName, BILLING_PURCHASE_TYPE_SUBS, querySkus);
            } catch (RemoteException | NullPointerException ignored) {

            }
            if (skuDetails != null) {
                ArrayList<String> skuDetailsList =
                        skuDetails.getStringArrayList("DETAILS_LIST");
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    for (String response : skuDetailsList) {
                        try {
                            JSONObject object = new JSONObject(response);
                            String productId = object.getString("productId");
                            // Entries whose JSON fails to parse or lacks productId are skipped one
                            // at a time.
                            mProducts.put(productId, object);
                            mPurchaseTypes.put(productId, BILLING_PURCHASE_TYPE_SUBS);
                        } catch (Exception ignored) {

                        }
                    }
                }
            }
            // Reset so that a failed second query is not mistaken for the first result.
            skuDetails = null;
            try {
                skuDetails = mService.getSkuDetails(BILLING_API_VERSION,
                        mPackageName, BILLING_PURCHASE_TYPE_INAPPS, querySkus);
            } catch (RemoteException | NullPointerException ignored) {

            }
            if (skuDetails != null) {
                ArrayList<String> skuDetailsList =
                        skuDetails.getStringArrayList("DETAILS_LIST");
                if (skuDetailsList != null && skuDetailsList.size() > 0) {
                    for (String response : skuDetailsList) {
                        try {
                            JSONObject object = new JSONObject(response);
                            String productId = object.getString("productId");
                            mProducts.put(productId, object);
                            mPurchaseTypes.put(productId, BILLING_PURCHASE_TYPE_INAPPS);
                        } catch (Exception ignored) {

                        }
                    }
                }
            }
            // Sent even when both queries failed, so listeners cannot take it as proof that prices
            // are present.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SKUS_LOADED));
        });
    }

    /**
     * Returns the formatted price string from the cached details, or null when it is unknown. On a
     * cache miss it queues a load for this id, so the caller can retry after SKUS_LOADED.
     */
    public String getPriceForSku(String productId, @NonNull Context context) {
        JSONObject jsonSku = mProducts.get(productId);
        if (jsonSku != null) {
            try {
                return jsonSku.getString("price");
            } catch (JSONException ignored) {
            }
        } else {
            // could happen if SKUs still are not acquired
            loadSkus(Collections.singletonList(productId), context);
        }
        return null;
    }

    public double getPriceValueForSku(String productId, @NonNull Context context) {
        JSONObject jsonSku = mProducts.get(productId);
        if (jsonSku != null) {
            try {
                // The billing API gives prices in micro-units, so 1990000 becomes 1.99.
                return jsonSku.getDouble("price_amount_micros") / 1000000.0;
            } catch (JSONException ignored) {
            }
        } else {
            // could happen if SKUs still are not acquired
            loadSkus(Collections.singletonList(productId), context);
        }
        // 0.0 stands for unknown, both on a cache miss and when the field is missing.
        return 0.0;
    }

    /**
     * Runs the purchase queries on the calling thread. Subscriptions are gathered before in-app
     * items into three parallel lists (ids, purchase JSON, signatures), which User then receives
     * together with the listener.
     */
    public void loadPurchases(@NonNull Context context,
                              User.SubscriptionStatusCallback subscriptionListener) {
        if (mService == null) {
            // With no service, User gets a null status update instead, and the listener is not
            // passed on.
            User.getInstance(context).updateRemoteSubscriptionStatus(null, context);
            return;
        }
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> datas = new ArrayList<>();
        ArrayList<String> sigs = new ArrayList<>();
        loadPurchasedSubscriptions(items, datas, sigs, null, context);
        loadPurchasedBooks(items, datas, sigs, null, context);
        // update user info
        User.getInstance(context).purchasesLoaded(items, datas, sigs, context,
                subscriptionListener);
    }

    /**
     * Appends one page of owned subscriptions and recurses with the continuation token until the
     * service returns none. A null bundle after a RemoteException ends the walk silently. A
     * non-zero response code shows a toast and stops the walk, keeping pages already added.
     */
    private void loadPurchasedSubscriptions(ArrayList<String> items, ArrayList<String> datas,
                                            ArrayList<String> sigs, String continuationToken,
                                            @NonNull Context context) {
        Bundle ownedItems = null;
        try {
            ownedItems = mService.getPurchases(BILLING_API_VERSION,
                    mPackageName, BILLING_PURCHASE_TYPE_SUBS, continuationToken);
        } catch (RemoteException ignored) {
        }
        if (ownedItems == null) {
            return;
        }
        int response = ownedItems.getInt("RESPONSE_CODE");
        switch (response) {
            case 0: // billing response OK
                ArrayList<String> subscriptions =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDatas =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (subscriptions != null) {
                    items.addAll(subscriptions);
                }
                if (purchaseDatas != null) {
                    datas.addAll(purchaseDatas);
                }
                if (signatures != null) {
                    sigs.addAll(signatures);
                }
                // A null token marks the last page.
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                if (continuationToken != null) {
                    loadPurchasedSubscriptions(items, datas, sigs, continuationToken, context);
                }
                break;
            default:
                Toast.makeText(context, context.getString(R.string.toast_failed_load_purchased_subs),
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Same paging walk as loadPurchasedSubscriptions, but for in-app items and with its own toast
     * text.
     */
    private void loadPurchasedBooks(ArrayList<String> items, ArrayList<String> datas,
                                    ArrayList<String> sigs, String continuationToken,
                                    @NonNull Context context) {
        Bundle ownedItems = null;
        try {
            ownedItems = mService.getPurchases(BILLING_API_VERSION,
                    mPackageName, BILLING_PURCHASE_TYPE_INAPPS, continuationToken);
        } catch (RemoteException ignored) {
        }
        if (ownedItems == null) {
            return;
        }
        int response = ownedItems.getInt("RESPONSE_CODE");
        switch (response) {
            case 0: // billing response OK
                ArrayList<String> subscriptions =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDatas =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures =
                        ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (subscriptions != null) {
                    items.addAll(subscriptions);
                }
                if (purchaseDatas != null) {
                    datas.addAll(purchaseDatas);
                }
                if (signatures != null) {
                    sigs.addAll(signatures);
                }
                continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
                if (continuationToken != null) {
                    loadPurchasedBooks(items, datas, sigs, continuationToken, context);
                }
                break;
            default:
                Toast.makeText(context, context.getString(R.string.toast_failed_load_purchased_inapps),
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Returns ids only, from the first page of each type, since no continuation token is followed.
     * Returns null when there is no service or a call fails remotely.
     */
    private List<String> loadPurchasedSkus() {
        if (mService == null) {
            return null;
        }
        try {
            ArrayList<String> subscriptions = mService.getPurchases(BILLING_API_VERSION,
                    mPackageName, BILLING_PURCHASE_TYPE_SUBS, null)
                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> inAppItems = mService.getPurchases(BILLING_API_VERSION,
                    mPackageName, BILLING_PURCHASE_TYPE_INAPPS, null)
                    .getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            List<String> items = new ArrayList<>();
            if (subscriptions != null) {
                items.addAll(subscriptions);
            }
            if (inAppItems != null) {
                items.addAll(inAppItems);
            }
            return items;
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Steps run in order: return early without an activity or a service, check billing support for
     * the type, make sure the user has a merchant id, then request a buy intent and launch it.
     */
    public void buyProduct(String sku, String type, AppCompatActivity activity) {
        final IInAppBillingService service = getService();
        if (activity == null) { // no need if activity already destroyed
            return;
        }
        if (service == null) {
            Toast.makeText(activity, R.string.failed_to_initiate_purchase, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            int response = service.isBillingSupported(BILLING_API_VERSION, activity.getPackageName(), type); // will check if In-Apps are available
            // Any non-zero code means this purchase type is unavailable. The user sees a toast and
            // nothing is launched.
            if (response != 0) {
                Logger.infoLog(this, "Subscription purchase is not available");
                Toast.makeText(activity, R.string.failed_to_purchase_not_available,
                        Toast.LENGTH_LONG).show();
                return;
            }
        } catch (RemoteException e) {
            Logger.errorLog(this, "Buy subscription exception: " + e);
            Toast.makeText(activity, R.string.failed_to_purchase_unknown_error, Toast.LENGTH_LONG).show();
            return;
        }

        try {
            String merchantId = User.getInstance(activity).getMerchantId(activity);
            // Without a merchant id, a non-cancelable progress dialog covers the wait while User
            // creates one. On success, buyProduct starts again from the top and now finds the id.
            if (merchantId == null) {
                final ProgressDialog dialog = new ProgressDialog(activity);
                dialog.setCancelable(false);
                dialog.setIndeterminate(true);
                dialog.setMessage(activity.getString(R.string.starting_purchase));
                dialog.show();
                // need to request new user on server first
                User.getInstance(activity).requestNewUser(new User.NewUserCallback() {
                    @Override
                    public void onUserCreated(boolean success) {
                        if (dialog.getWindow() != null) {
                            dialog.dismiss();
                        }
                        if (success) {
                            buyProduct(sku, type, activity);
                        } else {
                            Logger.errorLog(this, "Failed to create user");
                            Toast.makeText(activity, R.string.failed_to_create_user,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }, activity);
                return;
            }

            // The merchant id travels as the developer payload in a small JSON object. Merchant id
            // 42 gives {"merchantId": "42"}.
            String signature = "{\"merchantId\": \"" + merchantId + "\"}";

            String packageName = activity.getPackageName();
            // we need to check if user already has purchased subscription and then use it in
            // replace params
            String oldSku = null;
            // For subscriptions, the first owned id containing the text subscription is passed as
            // the plan to replace. Google Play then swaps it for the new sku instead of adding a
            // second subscription.
            if (BILLING_PURCHASE_TYPE_SUBS.equals(type)) {
                List<String> list = loadPurchasedSkus();
                if (list != null) {
                    for (String item : list) {
                        if (item.contains("subscription")) {
                            oldSku = item;
                            break;
                        }
                    }
                }
            }
            Bundle buyIntentBundle;
            if (oldSku != null) {
                buyIntentBundle = service.getBuyIntentToReplaceSkus(BILLING_API_VERSION, packageName,
                        Collections.singletonList(oldSku), sku, type, signature);
            } else {
                buyIntentBundle = service.getBuyIntent(BILLING_API_VERSION, packageName,
                        sku, type, signature);
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // When the response code is non-zero or no intent came back, the method returns
            // without any message.
            if (buyIntentBundle.getInt("RESPONSE_CODE") == 0 &&
                    pendingIntent != null) {
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        PURCHASE_INTENT_CODE, new Intent(), 0, 0, 0);
            }

        } catch (RemoteException e) {
            Logger.errorLog(this, "No connection: " + e);
            Toast.makeText(activity, R.string.no_network_connection, Toast.LENGTH_LONG).show();
        } catch (IntentSender.SendIntentException e) {
            Logger.errorLog(this, "Unable to initiate purchase: " + e);
            Toast.makeText(activity, R.string.failed_to_initiate_purchase, Toast.LENGTH_LONG).show();
        } catch (NullPointerException e) {
            Logger.errorLog(this, "buySubscription fail: " + e);
            Toast.makeText(activity, R.string.failed_to_purchase_unknown_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the purchase JSON and signature from the result extras. A missing extra or unparsable
     * JSON leaves productId null. Processing continues only when both extras exist and requestCode
     * equals Activity.RESULT_OK. A RESULT_CANCELED value shows nothing, and any other value shows
     * an error toast.
     */
    public void onInAppActivityResult(int requestCode, Intent data, AppCompatActivity activity,
                                      @NonNull String type) {
        String purchaseData = null;
        String signature = null;
        String productId = null;
        try {
            purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            JSONObject parsed = new JSONObject(purchaseData);
            productId = parsed.getString("productId");
        } catch (JSONException | NullPointerException ignored) {

        }

        if (purchaseData != null && signature != null && requestCode == Activity.RESULT_OK) {
            Utils.showAdsOnPurchaseCancel = false;
            productPurchased(type, productId, requestCode, activity);
            return;
        }

        if (requestCode != Activity.RESULT_CANCELED) {
            Toast.makeText(activity, R.string.failed_to_purchase_unknown_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Decides whether the product is a subscription from mPurchaseTypes, which only holds ids seen
     * by loadSkus, so an unknown or null id counts as not a subscription. It then reloads all
     * purchases. In the callback, status 0 means success, 1 and 2 show error toasts, and any other
     * value is treated as success.
     */
    private void productPurchased(@NonNull final String type, String productId, int response,
                                  @NonNull final Context context) {
        final boolean isSubscription =
                BILLING_PURCHASE_TYPE_SUBS.equals(getPurchaseTypeForSku(productId));

        loadPurchases(context, status -> {
            boolean subscriptionInfoLoaded = true;
            switch (status) {
                case 0: // no error
                    break;
                case 1: // no purchase data
                    Logger.errorLog(this, "NO_PURCHASE_DATA");
                    subscriptionInfoLoaded = false;
                    Toast.makeText(context, R.string.failed_to_purchase_unknown_error,
                            Toast.LENGTH_LONG).show();
                    break;
                case 2: // no user info
                    subscriptionInfoLoaded = false;
                    Toast.makeText(context, R.string.failed_to_create_user, Toast.LENGTH_LONG).show();
                    break;
            }

            if (isSubscription) {

                // Reports failure when a subscription purchase reloaded fine but User still has no
                // subscription. When the reload itself failed, the toast above has already told
                // the user.
                if (!User.getInstance(context).hasSubscription() && subscriptionInfoLoaded) {
                    Logger.errorLog(this, "NO_PURCHASE_DATA");
                    Toast.makeText(context, R.string.failed_to_purchase_unknown_error,
                            Toast.LENGTH_LONG).show();
                }

            }
        });
    }

    /**
     * Returns null for ids that no SKU detail query has returned.
     */
    private String getPurchaseTypeForSku(String sku) {
        return mPurchaseTypes.get(sku);
    }

}
