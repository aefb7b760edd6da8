// Stand-in for the Play Store's billing service (not the real store), answering unpaid: products have
// prices, nothing is owned, and a purchase flow never completes.
package com.zenvivex.patephone.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlayStoreBilling extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;

    private final Context mContext;

    public PlayStoreBilling(Context context) {
        mContext = context;
    }

    /** Purchase data JSONs (with "productId") the user owns of this type: none. */
    protected List<String> ownedPurchases(String type) {
        return Collections.emptyList();
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        boolean known = "subs".equals(type) || "inapp".equals(type);
        return known && apiVersion >= 3 && apiVersion <= 5 ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException {
        ArrayList<String> details = new ArrayList<>();
        try {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                // A product is a subscription or an in-app item, never both: the app's subscription
                // SKUs name themselves so.
                if (sku.contains("subscription") != "subs".equals(type)) continue;
                // Prices come from the SKU length, not from a store listing: a 12-character SKU
                // gives 1 + 12 % 9 = 4, shown as €4.99 and 4990000 micros.
                int euros = 1 + sku.length() % 9;
                details.add(new JSONObject()
                        .put("productId", sku)
                        .put("type", type)
                        .put("title", sku)
                        .put("price", "€" + euros + ".99")
                        .put("price_amount_micros", euros * 1000000L + 990000L)
                        .put("price_currency_code", "EUR")
                        .toString());
            }
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> datas = new ArrayList<>(ownedPurchases(type));
        ArrayList<String> signatures = new ArrayList<>();
        try {
            for (String data : datas) {
                items.add(new JSONObject(data).getString("productId"));
                // The signature is a Base64 SHA-256 digest of the purchase data, not an RSA
                // signature made with the app's key as Play returns, so a real key check would
                // reject it.
                signatures.add(Base64.encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
            }
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new RemoteException(e.getMessage());
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                               String developerPayload) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(mContext.getPackageName());
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        // The buy intent reopens the app's own launcher activity instead of a Play purchase
        // dialog, so no purchase result ever comes back.
        result.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(mContext, 0, launcher, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                                            String newSku, String type, String developerPayload) {
        return getBuyIntent(apiVersion, packageName, newSku, type, developerPayload);
    }
}
