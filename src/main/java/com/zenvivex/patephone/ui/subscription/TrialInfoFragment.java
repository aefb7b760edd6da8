/*
 * Shows a dialog that offers either a subscription or the purchase of one book, and fills in the
 * book's price once it is known. onCreateDialog inflates the layout into mView and wires both
 * buttons. onResume registers a local receiver for "skus-loaded" and also tries the price at once,
 * so a price that is already loaded appears without waiting for the broadcast. updatePriceButton
 * is the only place that writes the price and reveals the purchase section, and it drops the
 * receiver once it succeeds; onPause drops it as well. The book SKU comes from the fragment
 * arguments under ARG_BOOK_SKU.
 */
package com.zenvivex.patephone.ui.subscription;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Subscription;
import com.zenvivex.patephone.infrastructure.utils.FontUtil;
import com.zenvivex.patephone.infrastructure.utils.InAppHelper;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;

import java.util.Locale;

public class TrialInfoFragment extends DialogFragment {
	public static final String TAG = "TRIAL_FRAGMENT";
	public static final String ARG_BOOK_SKU = "sku";

	private View mView;
	/**
	 * Each "skus-loaded" broadcast retries the price lookup; it only arrives while the receiver is
	 * registered, between onResume and onPause or until a price has been found.
	 */
	private final BroadcastReceiver mPriceLoadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updatePriceButton();
		}
	};

	@Override
	public void onResume() {
		super.onResume();

		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mPriceLoadReceiver, new IntentFilter("skus-loaded"));

		updatePriceButton();
	}

	@Override
	public void onPause() {
		super.onPause();

		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mPriceLoadReceiver);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		mView = inflater.inflate(R.layout.dialog_trial_info, null);

		builder.setView(mView);

		Button subsButton = mView.findViewById(R.id.button_listen_subs);
		subsButton.setTypeface(FontUtil.get(mView.getContext(), "Circe-Regular.otf"));

		Subscription sub = InAppHelper.getInstance().getDefaultSubscription();
		// With no default subscription, or a trial of zero days, the button falls back to the
		// plain activate label. For a 7-day trial, the plural "days" string chosen for 7 is
		// formatted with 7 and placed into the button text.
		boolean hasTrial = sub != null && sub.getTrialPeriod() > 0;
		if (hasTrial) {
			int daysCount = sub.getTrialPeriod();
			String days = getResources().getQuantityString(R.plurals.days, daysCount);
			subsButton.setText(
					getString(R.string.first_ads_dialog_button_subs,
							String.format(Locale.getDefault(), days, daysCount)));
		} else {
			subsButton.setText(R.string.button_activate);
		}

		subsButton.setOnClickListener(v -> {
			// The dialog is dismissed first, and then the purchase flow starts with the activity
			// as its host.
			TrialInfoFragment.this.getDialog().dismiss();
			Utils.startSubscriptionPurchaseFlow((AppCompatActivity)getActivity(), "Player info screen");
		});

		Button buyButton = mView.findViewById(R.id.button_buy_book);
		buyButton.setTypeface(FontUtil.get(mView.getContext(), "Circe-Regular.otf"));
		buyButton.setOnClickListener(v -> {
			getDialog().dismiss();

			Bundle args = getArguments();
			// A missing SKU is passed to buyProduct as null.
			String sku = args.getString(ARG_BOOK_SKU, null);
			InAppHelper.getInstance().buyProduct(sku, "inapp",
					(AppCompatActivity)getActivity());
		});

		return builder.create();
	}

	private void updatePriceButton() {
		// mView stays null until onCreateDialog has inflated the layout, so a broadcast or resume
		// before that does nothing.
		if (mView == null) {
			return;
		}

		boolean priceFound = false;
		Bundle args = getArguments();
		String sku = args.getString(ARG_BOOK_SKU, null);

		if (sku != null) {
			CustomFontTextView priceLabel = mView.findViewById(R.id.price_label);
			String price = InAppHelper.getInstance().getPriceForSku(sku, getContext());
			if (price != null) {
				priceLabel.setText(getString(R.string.download_button_buy_book, price));
				priceFound = true;
			}
		}

		if (priceFound) {
			mView.findViewById(R.id.section_purchase).setVisibility(View.VISIBLE);
			// Once the price is shown there is nothing left to wait for, so the receiver is
			// dropped here instead of waiting for onPause.
			LocalBroadcastManager.getInstance(getActivity())
					.unregisterReceiver(mPriceLoadReceiver);
		}
	}
}
