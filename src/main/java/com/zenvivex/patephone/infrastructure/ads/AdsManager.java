package com.zenvivex.patephone.infrastructure.ads;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.User;

/**
 * Ads reach the user inside the ad stream, which Book offers to a user holding an ad token. This
 * gets that token before the ad stream plays.
 */
public class AdsManager {
    private final Context mContext;

    public AdsManager(Context context) {
        mContext = context;
    }

    /**
     * A book that is not free is heard through the ad stream unless the user subscribed or bought
     * it.
     */
    public static boolean isAdStream(Context context, Book book) {
        return !User.getInstance(context).hasSubscription() && !book.isPurchased()
                && !book.isFreeStreamAvailable();
    }

    /**
     * Runs onReady once the user holds an ad token; a token already held is only asked for again.
     * When no token comes, a dialog says so and onReady still runs: Book then gives the preview.
     */
    public void prepareAdStream(final Runnable onReady) {
        User user = User.getInstance(mContext);
        if (user.getAdToken() != null) {
            ApiManager.getInstance().getService().getAdToken(new RemoteAdTokenCallback(this));
            onReady.run();
            return;
        }
        user.requestAdToken(success -> {
            AppCompatActivity activity = PatephoneApplication.getCurrentActivity();
            if (!success && activity != null) {
                new AlertDialog.Builder(activity)
                        .setMessage(R.string.ads_unavailable)
                        .setPositiveButton(android.R.string.ok, AdsManagerClickListener.instance)
                        .show();
            }
            onReady.run();
        }, mContext);
    }
}
