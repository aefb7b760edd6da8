/*
 * Shows a dialog with up to three ways to go on: listen with ads, start a subscription, or buy a
 * single book. newInstance stores an optional source, a flag that hides the ads section, and an
 * optional book sku in the arguments. onCreateDialog reads these arguments, inflates the layout
 * and wires each button to close the dialog before acting. The book price comes from InAppHelper.
 * updatePriceButton runs once when the dialog is built, again on each resume, and on every
 * "skus-loaded" local broadcast until a price is found.
 */
package com.zenvivex.patephone.ui.subscription;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Subscription;
import com.zenvivex.patephone.infrastructure.utils.FontUtil;
import com.zenvivex.patephone.infrastructure.utils.InAppHelper;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;

import java.util.Locale;

public class FirstAdsInfoFragment extends DialogFragment {
	public static final String TAG = "FIRST_ADS_FRAGMENT";
	private static final String ARG_HIDE_ADS_SECTION = "hide_ads_section";
	private static final String ARG_BOOK_SKU = "sku";
	private static final String ARG_SOURCE = "source";
	private View mView;
	/**
	 * Becomes true only when the ads section is left visible; onCancel reads it.
	 */
	private boolean mShowAdsOnCancel = false;

	/**
	 * A null source or sku is not stored, so reading it later gives null for the sku and the fixed
	 * fallback label for the source.
	 */
	public static FirstAdsInfoFragment newInstance(String source, boolean hideAdsSection, String sku) {
		FirstAdsInfoFragment fragment = new FirstAdsInfoFragment();
		Bundle args = new Bundle();
		if (source != null) {
			args.putString(ARG_SOURCE, source);
		}
		args.putBoolean(ARG_HIDE_ADS_SECTION, hideAdsSection);
		if (sku != null) {
			args.putString(ARG_BOOK_SKU, sku);
		}
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Listens only between resume and pause so that prices loaded later still update the
		// button; the direct call below handles prices that are already available.
		LocalBroadcastManager.getInstance(getActivity())
							 .registerReceiver(mPriceLoadReceiver,
											   new IntentFilter("skus-loaded"));

		updatePriceButton();
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPriceLoadReceiver);
	}

	/**
	 * This is called when the price data is loaded
	 */
	private final BroadcastReceiver mPriceLoadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updatePriceButton();
		}
	};

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		mView = getActivity().getLayoutInflater().inflate(R.layout.dialog_first_ads_info, null);
		// With the flag set, the ads section is removed and the buy-book button is wired instead;
		// the arguments bundle is always present when the dialog comes from newInstance.
		if (getArguments().getBoolean(ARG_HIDE_ADS_SECTION, false)) {
			mView.findViewById(R.id.section_ads).setVisibility(View.GONE);
			Button button = mView.findViewById(R.id.button_buy_book);
			button.setTypeface(FontUtil.get(mView.getContext(), "Circe-Regular.otf"));
			button.setOnClickListener(v -> {
				getDialog().dismiss();
				String sku = getArguments().getString(ARG_BOOK_SKU, null);
				InAppHelper.getInstance().buyProduct(sku, "inapp", (AppCompatActivity) getActivity());
			});
			// mView is already assigned at this point, so the price can be filled right away if
			// InAppHelper has it.
			updatePriceButton();
		} else {
			mShowAdsOnCancel = true;
		}
		builder.setView(mView);
		Button button = mView.findViewById(R.id.button_listen_ads);
		button.setTypeface(FontUtil.get(mView.getContext(), "Circe-Regular.otf"));
		// Choosing ads only closes the dialog and clears the shared Utils flag
		// showAdsOnPurchaseCancel.
		button.setOnClickListener(v -> {
			getDialog().dismiss();
			Utils.showAdsOnPurchaseCancel = false;
		});
		button = mView.findViewById(R.id.button_listen_subs);
		button.setTypeface(FontUtil.get(mView.getContext(), "Circe-Regular.otf"));
		Subscription subscription = InAppHelper.getInstance().getDefaultSubscription();
		// A positive trial length, such as 7, puts the day count into the trial-offer text through
		// the days plural; without a subscription or trial, the button shows the generic activate
		// label.
		if (subscription != null && subscription.getTrialPeriod() > 0) {
			int daysCount = subscription.getTrialPeriod();
			String days = getResources().getQuantityString(R.plurals.days, daysCount);
			button.setText(getString(R.string.first_ads_dialog_button_subs,
									 String.format(Locale.getDefault(), days, daysCount)));
		} else {
			button.setText(R.string.button_activate);
		}
		final String source = getArguments() != null && getArguments().getString(ARG_SOURCE) != null ? getArguments().getString(ARG_SOURCE) : "Player remove ads dialog";
		button.setOnClickListener(v -> {
			getDialog().dismiss();
			Utils.startSubscriptionPurchaseFlow((AppCompatActivity) getActivity(), source);
		});
		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mShowAdsOnCancel) {
			return;
		}
	}

	/**
	 * Shows the purchase section only after InAppHelper returns a price label for the sku. Before
	 * the view exists, or without a sku, it does nothing. Once the price is shown, the receiver is
	 * unregistered, so later "skus-loaded" broadcasts are ignored.
	 */
	private void updatePriceButton() {
		if (mView == null) {
			return;
		}
		String sku = getArguments().getString(ARG_BOOK_SKU, null);
		boolean skusLoaded = false;
		if (sku != null) {
			String priceLabel = InAppHelper.getInstance().getPriceForSku(sku, getContext());
			if (priceLabel != null) {
				skusLoaded = true;
				((CustomFontTextView) mView.findViewById(R.id.price_label)).setText(getString(R.string.ads_button_buy_book, priceLabel));
			}
		}
		if (skusLoaded) {
			mView.findViewById(R.id.section_purchase).setVisibility(View.VISIBLE);
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPriceLoadReceiver);
		}
	}
}
