/*
 * Shows the user's subscription status and a list of plans they can buy, along with account
 * helpers: support, copying the merchant id, resetting the user, and the privacy policy. Plans are
 * fetched from the remote API, sorted by period and handed to InAppHelper. reloadSubscriptionsList
 * then builds one row per plan from InAppHelper prices and the user's SubscriptionInfo. reloadData
 * refreshes the status header from the User singleton. While the fragment is resumed, local
 * broadcasts rebuild both parts, and swipe-to-refresh repeats the remote loads. Tapping a row
 * starts a "subs" purchase for the Subscription stored in that row button's tag.
 */
package com.zenvivex.patephone.ui.subscription;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.Subscription;
import com.zenvivex.patephone.infrastructure.models.SubscriptionInfo;
import com.zenvivex.patephone.infrastructure.models.SubscriptionsResponse;
import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.infrastructure.utils.Constants;
import com.zenvivex.patephone.infrastructure.utils.InAppHelper;
import com.zenvivex.patephone.infrastructure.utils.PrefUtils;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;
import com.zenvivex.patephone.shared.TitledFragment;
import com.zenvivex.patephone.ui.feedback.FeedbackActivity;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;

import java.text.DateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SubscriptionFragment extends DialogFragment
		implements SwipeRefreshLayout.OnRefreshListener, TitledFragment {
	private static final String ACTION_SOURCE = "actionSource";

	public static final String TAG = "SubscriptionFragment";

	private SwipeRefreshLayout mSwipeRefreshLayout;
	private LinearLayout mSubscriptionsList;
	private CustomFontTextView mPurchaseIntroView;
	private ProgressBar mProgressBar;
	/**
	 * Plans from the last successful API response, sorted by ascending period, and null before any
	 * response. A failed request leaves the previous value in place.
	 */
	private List<Subscription> mSubscriptions;
	private String mActionSource;

	public static SubscriptionFragment newInstance(String actionSource) {
		final Bundle arguments = new Bundle();
		arguments.putString(ACTION_SOURCE, actionSource);
		final SubscriptionFragment fragment = new SubscriptionFragment();
		fragment.setArguments(arguments);
		return fragment;
	}

	public SubscriptionFragment() {
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_subscription, container, false);

		mProgressBar = v.findViewById(R.id.progress_bar);
		mSwipeRefreshLayout = v.findViewById(R.id.swipe_layout);
		mSwipeRefreshLayout.setOnRefreshListener(this);
		mSwipeRefreshLayout.setColorSchemeResources(R.color.text_6);
		mSubscriptionsList = v.findViewById(R.id.subscription_type_list);
		mPurchaseIntroView = v.findViewById(R.id.purchase_intro_label);
		CustomFontTextView supportButton = v.findViewById(R.id.support_button);
		CustomFontTextView merchantIdLabel = v.findViewById(R.id.merchant_id_label);
		CustomFontTextView helpButton = v.findViewById(R.id.help_button);
		CustomFontTextView resetUserButton = v.findViewById(R.id.reset_user_label);
		CustomFontTextView privacyPolicyLabel = v.findViewById(R.id.privacy_policy_label);

		Bundle arguments = getArguments();
		// getString with a default also returns the default when newInstance stored a null source.
		mActionSource = arguments.getString(ACTION_SOURCE, "Subscriptions screen");

		supportButton.setOnClickListener(view -> startActivity(new Intent(getActivity(), FeedbackActivity.class)));
		// Copies the merchant id to the clipboard and shows a toast; nothing happens when the user
		// has no merchant id.
		merchantIdLabel.setOnClickListener(view -> {
			Activity activity = getActivity();
			String merchantId = User.getInstance(activity).getMerchantId(activity);
			if (merchantId != null) {
				ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setPrimaryClip(ClipData.newPlainText("merchant id", merchantId));
				Toast.makeText(activity, R.string.merchant_id_copied, Toast.LENGTH_SHORT).show();
			}
		});
		helpButton.setOnClickListener(view -> startActivity(new Intent(getActivity(), HelpActivity.class)));

		resetUserButton.setOnClickListener(view -> {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.reset_user_alert_title);
			builder.setMessage(R.string.reset_user_alert_message);
			builder.setNeutralButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
			// After the user is reset, the header is rebuilt and purchases are reloaded through
			// InAppHelper with a null callback.
			builder.setPositiveButton(R.string.yes, (dialog, which) -> {
				FragmentActivity activity = getActivity();
				User.getInstance(activity).reset(activity);
				reloadData();
				InAppHelper.getInstance().loadPurchases(activity, null);
			});
			builder.create().show();
		});

		privacyPolicyLabel.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://publisher.example/privacy.html"))));

		// These rows are forced visible and help is hidden; reloadData hides the merchant id label
		// again when there is no id.
		v.findViewById(R.id.support_button).setVisibility(View.VISIBLE);
		merchantIdLabel.setVisibility(View.VISIBLE);
		resetUserButton.setVisibility(View.VISIBLE);
		privacyPolicyLabel.setVisibility(View.VISIBLE);
		helpButton.setVisibility(View.GONE);

		reloadData();
		loadRemoteData();

		return v;
	}

	@Override
	public void onDestroy() {
		getLoaderManager().destroyLoader(Constants.SUBSCRIPTION_LOADER_ID);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Any of these three actions triggers mMessageReceiver, which is registered only between
		// resume and pause.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("skus-loaded");
		intentFilter.addAction("subs_state_changed");
		intentFilter.addAction("profile_loaded");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onPause();
	}

	/**
	 * This is called when the subscription data is loaded and when subscription state changed
	 */
	private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Rebuilds with no error toast and without stopping the refresh indicator; the
			// plan-list callback takes care of that.
			reloadData();
			reloadSubscriptionsList(false, false);
		}
	};

	/**
	 * Updates the header from User: the intro text, the expiry line, the merchant id label and the
	 * push-notification switch. It returns early when there is no view or activity, so it does
	 * nothing before the view exists or after the fragment is detached.
	 */
	private void reloadData() {
		View view = getView();
		if (view == null) {
			return;
		}
		View activeContainer = view.findViewById(R.id.active_subscription_layout);
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		User user = User.getInstance(activity);
		if (!user.hasSubscription()) {
			mPurchaseIntroView.setText(R.string.subscriptions_intro);
			activeContainer.setVisibility(View.GONE);
		} else {
			mPurchaseIntroView.setText(R.string.active_subscriptions_intro);
			CustomFontTextView activeSubsText = view.findViewById(R.id.active_subscription_label);
			Date endTime = user.getSubscriptionExpirationDate();

			Date now = new Date();
			// toDays truncates. With 36 hours left, days is 1 and the tomorrow text is used. With
			// 5 hours left, days is 0 and the hour count is shown. With under one hour, the
			// in-an-hour text is used.
			long diff = endTime.getTime() - now.getTime();
			long days = TimeUnit.MILLISECONDS.toDays(diff);

			String expirationDate;
			if (days == 1) {
				expirationDate = getString(R.string.subs_expiration_tomorrow,
						DateFormat.getDateInstance(DateFormat.MEDIUM).format(endTime));
			} else if (days == 0) {
				int hours = (int) TimeUnit.MILLISECONDS.toHours(diff);
				if (hours > 0) {
					expirationDate = getString(R.string.subs_expiration_hours_format,
							getResources().getQuantityString(R.plurals.hours, hours, hours));
				} else {
					expirationDate = getString(R.string.subs_expiration_in_hour);
				}
			} else {
				expirationDate = getString(R.string.subs_expiration_format,
						DateFormat.getDateInstance(DateFormat.MEDIUM).format(endTime));
			}
			activeSubsText.setText(expirationDate);
			activeContainer.setVisibility(View.VISIBLE);
			// An active subscription also hides the progress bar and stops the refresh indicator
			// here.
			mProgressBar.setVisibility(View.GONE);
			mSwipeRefreshLayout.setRefreshing(false);
		}

		CustomFontTextView merchantIdLabel = view.findViewById(R.id.merchant_id_label);
		if (user.getMerchantId(activity) != null) {
			merchantIdLabel.setText(getString(R.string.merchant_id_format, user.getMerchantId(activity)));
			merchantIdLabel.setVisibility(View.VISIBLE);
		} else {
			merchantIdLabel.setText(null);
			merchantIdLabel.setVisibility(View.GONE);
		}

		// The notification switch is shown only when the user has an access token. Its state comes
		// from preferences, and each toggle is passed to User.setPushNotificationsEnabled.
		if (user.getAccessToken() != null) {
			view.findViewById(R.id.notifications_settings).setVisibility(View.VISIBLE);
			Switch receivePushNotifiSwitch = view.findViewById(R.id.notifications_switch);
			receivePushNotifiSwitch.setChecked(PrefUtils.getReceivePushNotifications(activity));
			receivePushNotifiSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> user.setPushNotificationsEnabled(isChecked, activity));
		}
	}

	/**
	 * Rebuilds the plan rows from mSubscriptions. showErrorNotification shows a toast when there
	 * are no plans, and stopRefreshing hides the progress bar and refresh indicator at the end.
	 */
	private void reloadSubscriptionsList(boolean showErrorNotification, boolean stopRefreshing) {
		AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity == null) {
			return;
		}
		// Old rows are removed first so that repeated broadcast-driven calls do not add
		// duplicates.
		mSubscriptionsList.removeAllViews();
		if (mSubscriptions == null || mSubscriptions.size() <= 0) {
			if (showErrorNotification) {
				Toast.makeText(getActivity(), R.string.failed_load_subscriptions, Toast.LENGTH_SHORT).show();
			}
		} else {
			LayoutInflater inflater = activity.getLayoutInflater();
			int minSubsPeriod = Integer.MAX_VALUE;
			Subscription minSubscription = null;
			// Finds the plan with the shortest period; on a tie the earlier plan in the list wins,
			// because the comparison is strict.
			for (Subscription subscription : mSubscriptions) {
				int period = subscription.getPeriod();
				if (period < minSubsPeriod) {
					minSubsPeriod = Math.min(minSubsPeriod, subscription.getPeriod());
					minSubscription = subscription;
				}
			}
			// The shortest plan's price per day is the baseline for every discount. It stays 0
			// when that plan's period or price is not positive, and then no discount is shown.
			double minSubsDayPrice = 0;
			if (minSubsPeriod > 0 && minSubscription != null) {
				minSubsDayPrice = InAppHelper.getInstance().getPriceValueForSku(minSubscription.getProductId(), activity) / minSubsPeriod;
			}
			User user = User.getInstance(activity);
			SubscriptionInfo subInfo = user.getSubscriptionInfo();
			// Without SubscriptionInfo, the trial counts as unused and there is no current or next
			// plan.
			boolean isTrialUsed = subInfo != null && subInfo.isTrialUsed();
			String currentSubscriptionId = subInfo == null ? null : subInfo.getCurrentSubscriptionId();
			String nextSubscriptionId = subInfo == null ? null : subInfo.getNextSubscriptionId();
			for (Subscription subscription : mSubscriptions) {
				View itemView = inflater.inflate(R.layout.item_subscription, mSubscriptionsList, false);
				View button = itemView.findViewById(R.id.subscription_button);
				CustomFontTextView labelView = itemView.findViewById(R.id.duration_label);
				CustomFontTextView priceLabelView = itemView.findViewById(R.id.price_label);
				ImageView giftIcon = itemView.findViewById(R.id.gift_view);
				CustomFontTextView saleLabelView = itemView.findViewById(R.id.discount_label);
				CustomFontTextView trialInfoView = itemView.findViewById(R.id.trial_info_label);

				int subscriptionPeriod = subscription.getPeriod();
				String priceValue = InAppHelper.getInstance().getPriceForSku(subscription.getProductId(), activity);
				int trialPeriod = subscription.getTrialPeriod();
				// A plan whose trial the user has not used appears as a free offer with a gift
				// icon, and without a price or discount label.
				if (trialPeriod > 0 && !isTrialUsed) {
					button.setBackgroundResource(R.drawable.blue_button_background);
					giftIcon.setVisibility(View.VISIBLE);
					labelView.setText(getString(R.string.free_format, getResources().getQuantityString(R.plurals.days, trialPeriod, trialPeriod)));
					priceLabelView.setVisibility(View.GONE);
					priceLabelView.setText(null);
					saleLabelView.setVisibility(View.GONE);
					saleLabelView.setText(null);

					String period = null;
					if (priceValue != null && subscriptionPeriod > 0) {
						// The paid period after the trial is shown as one year for 360 days or
						// more. Otherwise it is whole months by integer division (90 gives 3
						// months, 45 gives 1 month), or days when under 30 (14 gives 14 days).
						if (subscriptionPeriod >= 360) {
							period = getResources().getQuantityString(R.plurals.years, 1);
						} else {
							int months = subscriptionPeriod / 30;
							if (months >= 1) {
								period = getResources().getQuantityString(R.plurals.months, months, months);
							} else {
								period = getResources().getQuantityString(R.plurals.days, subscriptionPeriod, subscriptionPeriod);
							}
						}
					}
					// Without a price or a positive period, the short trial text is used.
					if (period != null) {
						trialInfoView.setText(getString(R.string.trial_info, priceValue, period));
					} else {
						trialInfoView.setText(R.string.trial_info_short);
					}
					trialInfoView.setVisibility(View.VISIBLE);
				} else {
					button.setBackgroundResource(R.drawable.blue_button_background_empty);
					giftIcon.setVisibility(View.GONE);
					labelView.setText(subscription.getName());
					priceLabelView.setText(priceValue);
					priceLabelView.setVisibility(View.VISIBLE);
					String discountLabel = null;
					// The user's current plan and their queued next plan get a status label and a
					// disabled button instead of a discount.
					if (user.hasSubscription() && subscription.getProductId().equals(currentSubscriptionId)) {
						button.setEnabled(false);
						discountLabel = getString(R.string.current_subscription);
					} else if (user.hasSubscription()
							&& subscription.getProductId().equals(nextSubscriptionId)) {
						button.setEnabled(false);
						discountLabel = getString(R.string.next_subscription);
					} else {
						// The discount compares this plan's day price to the baseline. If the
						// baseline is 3.00 for 30 days, it costs 0.10 a day. A 360-day plan at
						// 18.00 costs 0.05 a day, so the discount is 100 × (1 − 0.05/0.10) = 50.
						// Only values strictly between 0 and 100 are shown, so the baseline plan
						// itself and dearer plans get no discount label.
						if (minSubsDayPrice > 0 && priceLabelView.getText() != null) {
							double planPrice = InAppHelper.getInstance().getPriceValueForSku(subscription.getProductId(), activity);
							if (subscriptionPeriod > 0 && planPrice > 0) {
								double discount = 100 * (1 - (planPrice / subscriptionPeriod) / minSubsDayPrice);
								if (discount < 100 && discount > 0) {
									discountLabel = getString(R.string.sale, discount);
								}
							}
						}
						int bonusDays = subscription.getBonusDays();
						// Bonus days read as one week only at exactly 7, as whole months from 30
						// upward (45 gives 1 month), and as days otherwise (10 gives 10 days). The
						// bonus text is appended after any discount text.
						if (bonusDays > 0) {
							String daysFormat;
							if (bonusDays == 7) {
								int weeksCount = bonusDays / 7;
								daysFormat = getResources().getQuantityString(R.plurals.weeks, weeksCount, weeksCount);
							} else if (bonusDays >= 30) {
								int monthsCount = bonusDays / 30;
								daysFormat = getResources().getQuantityString(R.plurals.months, monthsCount, monthsCount);
							} else {
								daysFormat = getResources().getQuantityString(R.plurals.days, bonusDays, bonusDays);
							}
							daysFormat = getString(R.string.bonus_format, daysFormat);
							if (discountLabel != null) {
								discountLabel = discountLabel + " " + daysFormat;
							} else {
								discountLabel = daysFormat;
							}
						}
					}
					if (discountLabel != null) {
						saleLabelView.setText(discountLabel);
						saleLabelView.setVisibility(View.VISIBLE);
					} else {
						saleLabelView.setVisibility(View.GONE);
						saleLabelView.setText(null);
					}

					trialInfoView.setVisibility(View.GONE);
					trialInfoView.setText(null);
				}

				mSubscriptionsList.addView(itemView);
				// The tag carries the Subscription that subscriptionButtonListener reads.
				button.setTag(subscription);
				button.setOnClickListener(subscriptionButtonListener);
			}
		}
		if (stopRefreshing) {
			mProgressBar.setVisibility(View.GONE);
			mSwipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Reads the Subscription from the tapped button's tag and starts a "subs" purchase through
	 * InAppHelper.
	 */
	private final View.OnClickListener subscriptionButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Subscription subscription = (Subscription) v.getTag();
			InAppHelper.getInstance().buyProduct(subscription.getProductId(), "subs", (AppCompatActivity) getActivity());

			String actionSource = mActionSource;
		}
	};

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Removes the title bar when the fragment is shown as a dialog; requestFeature must run
		// before content is added, so it is done at creation.
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		final Window interfaceWindow = dialog.getWindow();
		if (interfaceWindow != null) {
			interfaceWindow.requestFeature(Window.FEATURE_NO_TITLE);
		}
		return dialog;
	}

	/**
	 * Requests the plan list again and asks User to refresh the subscription status with a null
	 * callback; swipe-to-refresh also comes here.
	 */
	private void loadRemoteData() {
		loadSubscriptionsList();

		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		if (activity != null) {
			User.getInstance(activity).updateRemoteSubscriptionStatus(null, activity);
		}
	}

	private void loadSubscriptionsList() {
		// When the response reports success, the plans are stored, sorted and passed to
		// InAppHelper; any other outcome keeps the old list. Both paths rebuild the rows with the
		// error toast enabled and stop the refresh indicators.
		ApiManager.getInstance().getService().getSubscriptionList(new Callback<SubscriptionsResponse>() {
			@Override
			public void success(SubscriptionsResponse subscriptionsResponse, Response response) {
				if (subscriptionsResponse.isSuccess()) {
					mSubscriptions = subscriptionsResponse.getSubscriptions();
					// Shorter periods come first; for example, 360, 30 and 90 become 30, 90 and
					// 360.
					Collections.sort(mSubscriptions, (left, right) -> left.getPeriod() - right.getPeriod());
					InAppHelper.getInstance().setSubscriptions(mSubscriptions, getActivity());
				}
				reloadSubscriptionsList(true, true);
			}

			@Override
			public void failure(RetrofitError error) {
				reloadSubscriptionsList(true, true);
			}
		});
	}

	@Override
	public void onRefresh() {
		loadRemoteData();
	}

	@Override
	public SpannableString getTitle() {
		final SpannableString s = new SpannableString(getString(R.string.menu_profile));
		s.setSpan(new TypefaceSpan(getContext(), "Circe-Regular.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
}
