/*
 * Robolectric tests of the Play Store purchase paths, run with a Store subclass of
 * PlayStoreBilling that each test binds through Host.bindBilling before the app starts. Store
 * answers ownership queries from its owned list and records the last "sku type" sent to
 * getBuyIntent, and waitForPurchase waits on that record and then clears it. purchase builds the
 * JSON of a paid purchase with fresh random ids, and tests add it to owned or pass it back as the
 * store's result. The tests cover buying from the ads and trial dialogs, syncing a paid monthly
 * plan to the server, and one device that holds purchases from two accounts.
 */
package com.zenvivex.patephone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvivex.patephone.host.Host;
import com.zenvivex.patephone.host.PlayStoreBilling;
import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.infrastructure.utils.InAppHelper;
import com.zenvivex.patephone.stubserver.StubServer;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.feedback.FeedbackActivity;
import com.zenvivex.patephone.ui.subscription.FirstAdsInfoFragment;
import com.zenvivex.patephone.ui.subscription.TrialInfoFragment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static com.zenvivex.patephone.ProfileTest.openPlans;
import static com.zenvivex.patephone.ProfileTest.row;
import static com.zenvivex.patephone.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PurchaseTest extends AppTest {
    /**
     * Store files a SKU by whether "subscription" appears in it, so BOOK counts as an in-app item
     * and MONTH and QUARTER as subscriptions.
     */
    private static final String BOOK = "com.zenvivex.patephone.book.1";
    private static final String MONTH = "com.zenvivex.patephone.subscription.month";
    private static final String QUARTER = "com.zenvivex.patephone.subscription.quarter";

    /** The Play Store as a test pays it: it owns what the test puts in owned and keeps the SKU last asked for. */
    static class Store extends PlayStoreBilling {
        /**
         * Holds purchase JSON strings; tests add, replace or append entries to change what the
         * store reports to the app on its next query.
         */
        final List<String> owned = new ArrayList<>();
        /**
         * Set to "sku type", for example "com.zenvivex.patephone.subscription.month subs";
         * waitForPurchase sets it back to null.
         */
        String asked;

        Store(Context context) {
            super(context);
        }

        @Override
        protected List<String> ownedPurchases(String type) {
            List<String> ofType = new ArrayList<>();
            for (String data : owned) {
                // The two booleans must match: an entry whose JSON contains "subscription" is
                // returned only for "subs", and any other entry only for other types such as
                // "inapp".
                if (data.contains("subscription") == "subs".equals(type)) ofType.add(data);
            }
            return ofType;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            // The request is recorded before the call is passed on, and the parent's result is
            // returned unchanged, so the buy flow goes on as it would without the record.
            asked = sku + " " + type;
            return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
        }
    }

    private Store store;
    private StubServer server;

    @Before
    public void bindStore() throws Exception {
        // A new Store for each test, bound before any test calls startApp, so the app's first
        // billing calls already go to it.
        store = new Store(app);
        Host.bindBilling(app, store);
        server = server();
    }

    private static String purchase(String sku) throws Exception {
        // Random order ids and tokens make each call distinct, so a test can find one purchase's
        // orderId in server requests or in a feedback message.
        return new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", UUID.randomUUID().toString())
                .put("autoRenewing", true).toString();
    }

    private void waitForPurchase(String asked) {
        // Waits for the exact "sku type" string and then clears it, so a later call cannot match a
        // request left over from an earlier purchase.
        waitFor(() -> asked.equals(store.asked));
        store.asked = null;
    }

    @Test
    public void dialogsBuyThroughTheStoreAndEndUnpaid() {
        MainActivity activity = startApp();
        // Counted before both purchases, so the later users + 1 checks show that only the first
        // purchase created a user.
        int users = server.received("/client-api/auth/createNewUser").size();

        // "Listen with ads or subscribe" without its ads section offers the book once the store knows its price.
        FirstAdsInfoFragment.newInstance("Book screen", true, BOOK).show(activity.getSupportFragmentManager(),
                FirstAdsInfoFragment.TAG);
        // The dialog shows its purchase section only once the book's price is known, so the wait
        // also covers the price lookup.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.section_purchase).isShown());
        Dialog ads = ShadowDialog.getLatestDialog();
        assertEquals("Buy this book for €3.99", ((TextView) ads.findViewById(R.id.price_label)).getText().toString());
        ads.findViewById(R.id.button_buy_book).performClick();
        // The book is requested as an in-app item, not a subscription.
        waitForPurchase(BOOK + " inapp");
        assertEquals(users + 1, server.received("/client-api/auth/createNewUser").size());

        // The trial dialog's subscribe button buys the server's default plan.
        TrialInfoFragment trial = new TrialInfoFragment();
        trial.setArguments(new Bundle());
        trial.show(activity.getSupportFragmentManager(), TrialInfoFragment.TAG);
        // Idling lets the dialog show before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Subscribe", ((TextView) info.findViewById(R.id.button_listen_subs)).getText().toString());
        info.findViewById(R.id.button_listen_subs).performClick();
        // The server's default plan here is the yearly subscription.
        waitForPurchase("com.zenvivex.patephone.subscription.year subs");
        // A store answer without purchase data is a failed purchase.
        shadowOf(activity).callOnActivityResult(1003, Activity.RESULT_OK, null);
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
        // The count is unchanged by the trial purchase, since a user already exists from the book
        // purchase.
        assertEquals(users + 1, server.received("/client-api/auth/createNewUser").size());
    }

    @Test
    public void paidPlanIsSyncedAndShown() throws Exception {
        MainActivity activity = startApp();
        openPlans(this, activity);
        ((ViewGroup) activity.findViewById(R.id.subscription_type_list)).getChildAt(0)
                .findViewById(R.id.subscription_button).performClick();
        // Row 0 of the plan list buys the monthly plan.
        waitForPurchase(MONTH + " subs");

        String paid = purchase(MONTH);
        // The purchase is added to owned before the result is delivered, so any store query made
        // while it is handled already finds it.
        store.owned.add(paid);
        int syncs = server.received("/client-api/inapp/sync/play").size();
        // The purchase JSON and a signature are passed under the extras INAPP_PURCHASE_DATA and
        // INAPP_DATA_SIGNATURE, as the result intent of the store's buy screen carries them.
        shadowOf(activity).callOnActivityResult(1003, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", paid).putExtra("INAPP_DATA_SIGNATURE", "signature"));
        View screen = activity.findViewById(R.id.swipe_layout);
        // The intro label changes to "Your subscription" once the synced status is loaded.
        waitFor(() -> text(screen, R.id.purchase_intro_label).equals("Your subscription"));
        // The sync request at index syncs is the first one sent after the purchase and must carry
        // its orderId.
        assertTrue(server.received("/client-api/inapp/sync/play").get(syncs).contains(new JSONObject(paid).getString("orderId")));
        assertTrue(text(screen, R.id.active_subscription_label).startsWith("Active until "));
        // Row 0 now shows the monthly plan marked as current, where before it showed the seven-day
        // trial.
        assertEquals("1 month|€6.99|Current plan|", row(activity, 0));
        assertTrue(User.getInstance(app).hasSubscription());
    }

    @Test
    public void purchasesOfTwoAccountsOpenFeedback() throws Exception {
        // Owned purchases log the user in at start.
        String first = purchase(MONTH);
        // A second purchase of another plan, with its own orderId.
        String second = purchase(QUARTER);
        // Only the first purchase is owned when the app starts.
        store.owned.add(first);
        MainActivity activity = startApp();
        // The app logs in from the owned purchase at start, and that token identifies the first
        // account.
        waitFor(() -> User.getInstance(app).getAccessToken() != null);
        String firstUser = User.getInstance(app).getAccessToken();

        // After a reset, another purchase makes another user.
        store.owned.set(0, second);
        // With the second purchase now the only owned one, the reset and reload must log in a
        // different user.
        User.getInstance(app).reset(app);
        InAppHelper.getInstance().loadPurchases(activity, null);
        // Waiting for a token that differs from the first one shows that a second account was
        // made.
        waitFor(() -> User.getInstance(app).getAccessToken() != null
                && !firstUser.equals(User.getInstance(app).getAccessToken()));

        // Both purchases on one device: the sync finds them in two accounts, and so does the login that follows.
        store.owned.add(first);
        // Both purchases are now owned, so the sync finds them in two accounts.
        InAppHelper.getInstance().loadPurchases(activity, null);
        // peekNextStartedActivity leaves the intent in the queue, so getNextStartedActivity below
        // still returns it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The feedback message must name both order ids.
        String message = feedback.getStringExtra("message");
        assertTrue(message.contains(new JSONObject(first).getString("orderId")));
        assertTrue(message.contains(new JSONObject(second).getString("orderId")));
        // The conflict leaves no user logged in.
        assertNull(User.getInstance(app).getAccessToken());
    }
}
