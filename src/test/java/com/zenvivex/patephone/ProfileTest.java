/*
 * Robolectric tests of the Profile screen, run against the StubServer, that check the plan list
 * and the account actions. openPlans taps the Profile menu item and waits until three plan rows
 * exist and the third shows a euro price. row and text then read each plan row as one "|"-joined
 * string, where hidden labels give empty fields. The single test walks one flow in order: plans, a
 * cancelled purchase, a refresh that shows the new user, the clipboard copy, the push setting, the
 * support and privacy links, and the reset. PurchaseTest imports row, text and openPlans.
 */
package com.zenvivex.patephone;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.stubserver.StubServer;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.feedback.FeedbackActivity;
import com.zenvivex.patephone.ui.subscription.SubscriptionFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /** The texts of plan row i: name, price, discount/bonus, trial terms. */
    static String row(Activity activity, int i) {
        // Row i is the i-th child of the plan list, so i must be below getChildCount() or
        // getChildAt gives null and the next line throws; a "|" is kept for every field, so "1
        // year|€5.99|-93%|" means the trial label is hidden.
        View row = ((ViewGroup) activity.findViewById(R.id.subscription_type_list)).getChildAt(i);
        return text(row, R.id.duration_label) + "|" + text(row, R.id.price_label) + "|"
                + text(row, R.id.discount_label) + "|" + text(row, R.id.trial_info_label);
    }

    /** Opens Profile and waits for its three plans with the store's prices. */
    static void openPlans(AppTest test, MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_profile);
        // Counting rows alone could pass before prices arrive, so the euro sign in the last row is
        // taken as the sign that the store's prices are filled in.
        test.waitFor(() -> activity.findViewById(R.id.subscription_type_list) != null
                && ((ViewGroup) activity.findViewById(R.id.subscription_type_list)).getChildCount() == 3
                && row(activity, 2).contains("€"));
    }

    static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        // Hidden and gone labels both read as "", so an assertion of "" covers a label that is not
        // visible; a view missing under parent makes getVisibility throw.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void profileShowsPlansStatusAndAccount() throws Exception {
        StubServer server = server();
        MainActivity activity = startApp();
        openPlans(this, activity);
        assertEquals("Profile", activity.getSupportActionBar().getTitle().toString());
        View screen = activity.findViewById(R.id.swipe_layout);
        assertEquals("Subscribe to listen to all books without ads", text(screen, R.id.purchase_intro_label));
        assertEquals("", text(screen, R.id.active_subscription_label));
        // The trial row hides its price and discount, which gives the two empty fields, and shows
        // the monthly price only in its trial terms.
        assertEquals("7 days free|||then €6.99 per 1 month", row(activity, 0));
        assertEquals("3 months|€8.99|-57% +1 week free|", row(activity, 1));
        assertEquals("1 year|€5.99|-93%|", row(activity, 2));

        // A plan tap creates the user first, then opens the store's purchase, which ends unpaid.
        int users = server.received("/client-api/auth/createNewUser").size();
        ((ViewGroup) activity.findViewById(R.id.subscription_type_list)).getChildAt(0)
                .findViewById(R.id.subscription_button).performClick();
        // The purchase is only started: the test waits until the activity has sent an
        // intent-sender request for the store's buy screen, and no user pays.
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals(users + 1, server.received("/client-api/auth/createNewUser").size());
        // Request code 1003 marks the purchase result; the result calls below use the same code so
        // the app handles them as purchase answers.
        assertEquals(1003, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(1003, Activity.RESULT_CANCELED, null);
        // A cancelled purchase shows no toast, while RESULT_OK without data in PurchaseTest gives
        // "Purchase failed".
        assertNull(ShadowToast.getLatestToast());

        // Pull to refresh loads the new user's status: inactive, with its merchant id and settings.
        SubscriptionFragment profile = (SubscriptionFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        // onRefresh is called on the fragment directly in place of a swipe gesture.
        profile.onRefresh();
        // The label gets its "Customer ID: M…" text only after the refreshed status arrives, so
        // the test waits on that prefix.
        waitFor(() -> text(screen, R.id.merchant_id_label).startsWith("Customer ID: M"));
        assertEquals("Subscribe to listen to all books without ads", text(screen, R.id.purchase_intro_label));
        // Stripping the prefix leaves the bare id, which is what a click on the label must put on
        // the clipboard.
        String merchantId = text(screen, R.id.merchant_id_label).substring("Customer ID: ".length());
        activity.findViewById(R.id.merchant_id_label).performClick();
        assertEquals(merchantId, app.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString());

        // The number of settings requests before the toggle is the index of the request the toggle
        // sends.
        int saves = server.received("/client-api/settings").size();
        Switch push = activity.findViewById(R.id.notifications_switch);
        assertTrue(push.isShown());
        push.performClick();
        waitFor(() -> server.received("/client-api/settings").size() > saves);
        // The click switches push notifications on, so the saved body carries true.
        assertTrue(server.received("/client-api/settings").get(saves).contains("\"receive_push_notifications\":true"));

        activity.findViewById(R.id.support_button).performClick();
        // getNextStartedActivity takes the intent off the queue, so the next call returns the
        // privacy link's intent and not the support screen's.
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.privacy_policy_label).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://publisher.example/privacy.html", privacy.getDataString());

        // Reset asks first, then forgets the user.
        activity.findViewById(R.id.reset_user_label).performClick();
        // The latest dialog is the reset confirmation; nothing is reset until its positive button
        // is pressed.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the reset work posted by the button before the label and the
        // token are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(screen, R.id.merchant_id_label));
        assertNull(User.getInstance(app).getAccessToken());
    }
}
