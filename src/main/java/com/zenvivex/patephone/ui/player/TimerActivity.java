/*
 * Runs a sleep-timer screen. Each preset button stores a duration in milliseconds in PlayerService
 * through its static setTimerLeft and updates the label right away. The label also follows local
 * "playerTimerChanged" and "playerTimerReached" broadcasts, and is re-read from
 * PlayerService.getTimerLeft on each resume. The receiver is registered in onCreate and removed in
 * onDestroy, so updates still arrive while the screen is stopped.
 */
package com.zenvivex.patephone.ui.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;

public class TimerActivity extends AppCompatActivity {
    private TextView mTimerLabel;

    /**
     * Both actions carry the remaining time, in milliseconds, under "playerTimerTimestamp".
     */
    private final BroadcastReceiver mTimerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("playerTimerChanged".equals(action) ||
                    "playerTimerReached".equals(action)) {
                // A missing extra defaults to -1, which updateTimerLabel shows as zero.
                long timeLeft = intent.getLongExtra("playerTimerTimestamp", -1);
                updateTimerLabel(timeLeft);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);

        final Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            try {
                setSupportActionBar(toolbar);
            } catch (Throwable t) {
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        SpannableString ss = new SpannableString(getTitle());
        ss.setSpan(new TypefaceSpan(this, "Circe-Regular.otf"), 0, ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(ss);

        mTimerLabel = findViewById(R.id.timer_label);

        View view = findViewById(R.id.button_15_min);
        // Durations are in milliseconds; 15 * 60 * 1000 is 900000.
        view.setOnClickListener(v -> scheduleTimer(15 * 60 * 1000));

        view = findViewById(R.id.button_30_min);
        view.setOnClickListener(v -> scheduleTimer(30 * 60 * 1000));

        view = findViewById(R.id.button_45_min);
        view.setOnClickListener(v -> scheduleTimer(45 * 60 * 1000));

        view = findViewById(R.id.button_60_min);
        view.setOnClickListener(v -> scheduleTimer(60 * 60 * 1000));

        view = findViewById(R.id.button_disable_timer);
        // A timeout of zero turns the timer off, and the label shows zero minutes and seconds.
        view.setOnClickListener(v -> scheduleTimer(0));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("playerTimerChanged");
        intentFilter.addAction("playerTimerReached");
        // This registers with LocalBroadcastManager, so only broadcasts sent within this app
        // through the same manager reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mTimerBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mTimerBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Syncs the label with the service's current value whenever the screen returns to the
        // foreground.
        updateTimerLabel(PlayerService.getTimerLeft());
    }

    /**
     * Turns milliseconds into whole minutes and seconds, with any remainder dropped; for example,
     * 125000 becomes 125 s, that is 2 minutes and 5 seconds. Negative values count as zero.
     */
    private void updateTimerLabel(long timeLeft) {
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        timeLeft /= 1000;
        int minutes = (int) (timeLeft / 60);
        int seconds = (int) (timeLeft % 60);
        mTimerLabel.setText(getString(R.string.timer_format, minutes, seconds));
    }

    private void scheduleTimer(long timeout) {
        // The label changes at once, without waiting for a broadcast from the service.
        updateTimerLabel(timeout);
        PlayerService.setTimerLeft(timeout);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
