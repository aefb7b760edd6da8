/*
 * Collects an email address and a message, checks them, and posts them through the API service
 * while a progress dialog blocks the screen. onCreate sets up the toolbar, the fonts and an
 * optional message prefilled by the launching intent. The menu's submit item calls sendFeedback,
 * and the Up arrow finishes the activity. The Retrofit callback reports the result with a toast,
 * finishes the activity only when the server reports success, and dismisses the dialog in both
 * outcomes.
 */
package com.zenvivex.patephone.ui.feedback;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.RemoteResponse;
import com.zenvivex.patephone.infrastructure.utils.FontUtil;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;
import com.zenvivex.patephone.infrastructure.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FeedbackActivity extends AppCompatActivity {

    /**
     * Intent extra key whose string value is placed into the message field when the screen opens.
     */
    public static final String EXTRA_MESSAGE = "message";

    private EditText mEmailField;
    private EditText mMessageField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);

        Toolbar toolbar = findViewById(R.id.toolbar_actionbar);
        if (toolbar != null) {
            try {
                // Any Throwable from setting the toolbar is swallowed, so getSupportActionBar
                // below may return null, which both null checks handle.
                setSupportActionBar(toolbar);
            } catch (Throwable ignored) {
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (actionBar != null && actionBar.getTitle() != null) {
            // The current title is wrapped so the Circe font spans its whole length, from 0 to
            // s.length().
            SpannableString s = new SpannableString(actionBar.getTitle());
            s.setSpan(new TypefaceSpan(this, "Circe-Regular.otf"), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionBar.setTitle(s);
        }

        Typeface font = FontUtil.get(this, "Circe-Regular.otf");

        mEmailField = findViewById(R.id.email_field);
        mEmailField.setTypeface(font);

        mMessageField = findViewById(R.id.message_field);
        mMessageField.setTypeface(font);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The field is prefilled only when the activity was started with extras; the text
            // comes from the EXTRA_MESSAGE key.
            mMessageField.setText(extras.getString(EXTRA_MESSAGE));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.support, menu);
        // Returning true is what makes the inflated menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_submit:
                sendFeedback();
                return true;

            case android.R.id.home:
                // Up closes this screen rather than navigating to a parent activity.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void sendFeedback() {
        final String email = mEmailField.getText().toString().trim();
        final String message = mMessageField.getText().toString().trim();

        if (email.length() > 0 && message.length() > 0) {
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                if (!Utils.isNetworkAvailable(true, this)) {
                    return;
                }

                // Display dialog to user when start loading
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setIndeterminate(true);
                // Not cancelable, so the user cannot dismiss the dialog while the request runs;
                // only the callbacks below dismiss it.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.feedback_sending));
                progressDialog.show();

                ApiManager.getInstance()
                        .getService()
                        .sendFeedback(email, message, new Callback<RemoteResponse>() {
                            @Override
                            public void success(RemoteResponse remoteResponse, Response response) {
                                // An HTTP success can still carry a failure flag. Only isSuccess()
                                // finishes the screen, so on failure the typed text stays in place
                                // for another try.
                                if (remoteResponse.isSuccess()) {
                                    Toast.makeText(FeedbackActivity.this, R.string
                                            .feedback_sent_thanks, Toast.LENGTH_SHORT).show();
                                    FeedbackActivity.this.finish();
                                } else {
                                    Toast.makeText(FeedbackActivity.this, R.string
                                            .feedback_failed, Toast.LENGTH_SHORT).show();
                                }

                                // finish() does not destroy the activity at once, so the dialog is
                                // still dismissed here after a successful send.
                                progressDialog.dismiss();
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                // Network and HTTP errors land here and get the same toast as a
                                // server-side failure.
                                Toast.makeText(FeedbackActivity.this, R.string.feedback_failed, Toast.LENGTH_SHORT)
                                        .show();
                                progressDialog.dismiss();
                            }
                        });

            } else {
                Toast.makeText(this, R.string.malformed_email, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
