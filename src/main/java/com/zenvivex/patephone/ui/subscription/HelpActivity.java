/*
 * Shows a help screen from a layout, with an action bar title drawn in the Circe font and an up
 * arrow that closes the activity.
 */
package com.zenvivex.patephone.ui.subscription;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;

public class HelpActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
		if (toolbar != null) {
			// Any failure while installing the toolbar is swallowed. The code then uses whatever
			// support action bar exists and stops early if there is none.
			try {
				setSupportActionBar(toolbar);
			} catch (Throwable ignored) {
			}
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}

		actionBar.setDisplayHomeAsUpEnabled(true);

		SpannableString s = new SpannableString(getTitle());
		s.setSpan(new TypefaceSpan(this, "Circe-Regular.otf"), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		actionBar.setTitle(s);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The up arrow just finishes this activity.
			case android.R.id.home:
				finish();
				return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
