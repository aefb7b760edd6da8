/*
 * Static helpers used across the app: building a user agent string, formatting durations, deleting
 * files, checking connectivity, turning route strings into screens or external intents, starting a
 * subscription purchase, and a few view and layout helpers. State lives in public static fields.
 * USER_AGENT is filled only once createUserAgent runs, and isNetworkAvailable with a null context
 * relies on connectivityManager having been set beforehand. The purchase path runs
 * startSubscriptionPurchaseFlow, which loads and caches the subscription list in InAppHelper when
 * the cache is empty, and then purchaseSubscription, which buys from that cache.
 */
package com.zenvivex.patephone.infrastructure.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.Collection;
import com.zenvivex.patephone.infrastructure.models.Genre;
import com.zenvivex.patephone.infrastructure.models.Subscription;
import com.zenvivex.patephone.infrastructure.models.SubscriptionsResponse;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.author.AuthorFragment;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.collections.CollectionFragment;
import com.zenvivex.patephone.ui.genre.GenreFragment;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Utils {
    /**
     * Fallback used by isNetworkAvailable when it gets no context; while this is null, that call
     * reports no network.
     */
    public static ConnectivityManager connectivityManager;

    /**
     * These two start as empty strings, so reading them before they are set gives "" rather than
     * null, unlike DEVICE_ID and AD_ID.
     */
    public static String APPSFLYER_UID = "";
    public static String USER_AGENT = "";
    public static String DEVICE_ID;
    public static String AD_ID;

    public static long PREV_ACCOUNT_INCONSISTENCY_TIMESTAMP;
    public static boolean showAdsOnPurchaseCancel;

    /**
     * Fills USER_AGENT from a fixed app prefix, the device name from getDeviceName and the Android
     * release string, as "<prefix> (<device>; Android <release>)".
     */
    public static void createUserAgent() {
        String release = Build.VERSION.RELEASE;
        USER_AGENT = "PatephoneDeAndroid/7.1.5(152) (" + getDeviceName() + "; Android " + release + ")";
    }

    /**
     * The prefix check is case-sensitive: manufacturer "acme" with model "acme X1" gives "acme
     * X1", while model "X1" gives "ACME X1".
     */
    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) return model;
        else return manufacturer.toUpperCase() + " " + model;
    }

    /**
     * Hours do not wrap at a day. For example, 3725 gives 3725 % 60 = 5 s, 62 % 60 = 2 min and 1
     * h, so "01:02:05"; 90000 gives "25:00:00".
     */
    public static String formatSeconds(long seconds) {
        int secs = (int) (seconds % 60);
        int mins = (int) ((seconds / 60) % 60);
        int hours = (int) (seconds / 60 / 60);
        return String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs);
    }

    /**
     * Children are deleted before their directory because a directory must be empty for
     * File.delete to succeed; a plain file goes straight to the delete.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    public static <T> void removeDuplicates(@NonNull List<T> list) {
        // LinkedHashSet keeps the first occurrence of each element in its original order, using
        // equals and hashCode, so [3, 1, 3, 2] becomes [3, 1, 2]; the list is changed in place, so
        // it must be modifiable.
        Set<T> set = new LinkedHashSet<>(list);
        list.clear();
        list.addAll(set);
    }

    public static boolean isNetworkAvailable(boolean showToast, @Nullable Context context) {
        NetworkInfo activeNetworkInfo;
        // A given context takes priority; a null context falls back to the static
        // connectivityManager.
        if (context != null) {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            activeNetworkInfo = cm.getActiveNetworkInfo();
        } else {
            if (connectivityManager == null) return false;
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // A network that is still connecting counts as available.
        boolean isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
        if (!isConnected && showToast) {
            // The toast is posted to the main looper so this check can run on any thread. It is
            // shown on whichever activity is current when the post runs, and skipped if there is
            // none.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> {
                AppCompatActivity activity = PatephoneApplication.getCurrentActivity();
                if (activity != null) {
                    Toast.makeText(activity, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
                }
            });
        }
        return isConnected;
    }

    /**
     * Same as the three-argument form with a null title, so only a title inside the route is used.
     */
    public static void routeTo(String route, final AppCompatActivity activity) {
        Utils.routeTo(route, activity, null);
    }

    /**
     * Routes look like "action/id" or "action/id/title", such as "book/42/Some title", and a title
     * in the route overrides the argument. Nothing happens with fewer than two parts, a blank
     * action or id, an id that is not a number (except for "url" and "screen" routes), or an
     * unknown action.
     */
    public static void routeTo(@NonNull String route, final AppCompatActivity activity, String title) {
        // Anything starting with "http", including "https", opens in an external app if one can
        // handle it; if none resolves or parsing throws, nothing happens.
        if (route.startsWith("http")) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(route));
                if (i.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(i);
                }
            } catch (Exception ignored) {
            }
            return;
        }
        // split drops trailing empty parts, so "book/42/" has two parts and keeps the title
        // argument.
        String[] components = route.split("/");
        if (components.length > 1) {
            String action = components[0].trim();
            String id = components[1].trim();
            if (components.length > 2) {
                title = components[2].trim();
            }
            if (action.length() > 0 && id.length() > 0) {
                // For book, genre, collection, author and reader, an id that is not a number opens
                // nothing.
                if (!id.matches("\\d{1,9}") && !"url".equals(action) && !"screen".equals(action)) {
                    return;
                }
                if ("book".equals(action)) {
                    BookFragment fragment = BookFragment.newInstance(Book.newInstance(Integer.parseInt(id), title));
                    // Each screen replaces whatever is in R.id.container and joins the back stack,
                    // so Back returns to the previous screen.
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit();
                } else if ("genre".equals(action)) {
                    GenreFragment fragment = GenreFragment.newInstance(Genre.newInstance(Integer.parseInt(id)));
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit();
                } else if ("collection".equals(action)) {
                    // Collections always get a null title, whatever the route or argument holds.
                    CollectionFragment fragment = CollectionFragment.newInstance(Collection.newInstance(Integer.parseInt(id), null));
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit();
                } else if ("author".equals(action) || "reader".equals(action)) {
                    // Author and reader routes open the same screen, with the title passed as the
                    // name.
                    AuthorFragment fragment = AuthorFragment.newInstance(Integer.parseInt(id), title);
                    activity.getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, fragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null)
                            .commit();
                } else if ("url".equals(action)) {
                    try {
                        // Everything after "url/" is the URI to open, slashes included.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(route.substring(route.indexOf('/') + 1).trim()));
                        if (i.resolveActivity(activity.getPackageManager()) != null) {
                            activity.startActivity(i);
                        }
                    } catch (Exception ignored) {
                    }
                } else if ("screen".equals(action) && "profile".equals(id)) {
                    // Only "screen/profile" does anything here, and it casts the activity to
                    // MainActivity.
                    if (activity != null) {
                        ((MainActivity) activity).openProfile();
                    }
                }
            }
        }
    }

    /**
     * Returns the path of a uri whose host is "route", with '/' trimmed by TextUtils.trimAll, for
     * use as a route with routeTo. A null uri, another host, a null path or a path left empty
     * gives null.
     */
    public static String getRouteFromFacebookAppLink(Uri targetUri) {
        if (targetUri != null) {
            if ("route".equals(targetUri.getHost())) {
                String path = targetUri.getPath();
                if (path != null) {
                    path = TextUtils.trimAll(path, '/');
                    if (path.length() > 0) {
                        return path;
                    }
                }
            }
        }
        return null;
    }

    public static void startSubscriptionPurchaseFlow(final AppCompatActivity activity, final String placement) {
        // The list is fetched only while the cached one is empty; otherwise the purchase starts at
        // once from the cache.
        if (InAppHelper.getInstance().getSubscriptions().isEmpty()) {
            ApiManager.getInstance().getService().getSubscriptionList(new Callback<SubscriptionsResponse>() {
                @Override
                public void success(SubscriptionsResponse response, Response httpResponse) {
                    // An unsuccessful response neither purchases nor shows a toast; only a request
                    // failure shows one.
                    if (response.isSuccess()) {
                        List<Subscription> subscriptions = response.getSubscriptions();
                        // Sorts by ascending period, so periods 12, 1, 3 are stored as 1, 3, 12.
                        Collections.sort(subscriptions, (o1, o2) -> o1.getPeriod() - o2.getPeriod());
                        InAppHelper.getInstance().setSubscriptions(subscriptions, activity);
                        purchaseSubscription(activity, placement);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    if (activity != null) {
                        Toast.makeText(activity, R.string.failed_load_subscriptions_short, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            purchaseSubscription(activity, placement);
        }
    }

    private static void purchaseSubscription(AppCompatActivity activity, String placement) {
        List<Subscription> subscriptions = InAppHelper.getInstance().getSubscriptions();
        // Starts a "subs" purchase for each subscription flagged as default; with none flagged,
        // nothing happens.
        for (Subscription subscription : subscriptions) {
            if (subscription.isDefaultSubscription() && activity != null) {
                InAppHelper.getInstance().buyProduct(subscription.getProductId(), "subs",
                        activity);
            }
        }
    }

    public static float convertDpToPixel(final float dp, final Context context) {
        // 160 dpi is the baseline density, so 2 dp on a 480 dpi screen is 2 * 3 = 6 px; the result
        // is not rounded.
        return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
    }

    public static AppCompatActivity getActivity(View view) {
        if (view != null) {
            Context context = view.getContext();
            // Walks the ContextWrapper chain, because a view's context can wrap its activity, for
            // example in a theme wrapper. Returns null for a null view or when no
            // AppCompatActivity is found.
            while (context instanceof ContextWrapper) {
                if (context instanceof AppCompatActivity) {
                    return (AppCompatActivity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        }
        return null;
    }

    public static int getNumberOfGridColumns(final Configuration config) {
        // Any orientation other than landscape, portrait included, gives 2.
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 2;
    }
}
