/*
 * Checks FeedbackActivity against the stub server. A message passed as the "message" extra fills
 * the form. Submit posts the email and the message form-encoded, then finishes the screen with a
 * toast. Blank or malformed input posts nothing. Each test counts the requests already received on
 * the feedback path first, so it checks only its own post. The last test opens HelpActivity and
 * closes it with the Up button.
 */
package com.zenvivex.patephone;

import android.content.Intent;
import android.widget.EditText;

import com.zenvivex.patephone.stubserver.StubServer;
import com.zenvivex.patephone.ui.feedback.FeedbackActivity;
import com.zenvivex.patephone.ui.subscription.HelpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackTest extends AppTest {

    private FeedbackActivity open(String message) {
        return Robolectric.buildActivity(FeedbackActivity.class,
                new Intent(app, FeedbackActivity.class).putExtra("message", message)).setup().get();
    }

    private static void fill(FeedbackActivity activity, String email, String message) {
        ((EditText) activity.findViewById(R.id.email_field)).setText(email);
        ((EditText) activity.findViewById(R.id.message_field)).setText(message);
    }

    @Test
    public void prefilledFeedbackIsSent() throws Exception {
        StubServer server = server();
        // Earlier tests may already have posted, so the index of this test's post is the count
        // taken now.
        int sent = server.received("/client-api/feedback/post").size();
        FeedbackActivity activity = open("Purchases:\nGPA.1");
        assertEquals("Purchases:\nGPA.1", ((EditText) activity.findViewById(R.id.message_field)).getText().toString());
        ((EditText) activity.findViewById(R.id.email_field)).setText("reader@example.com");
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        waitFor(activity::isFinishing);
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        // Form encoding turns "@" into %40, ":" into %3A and the newline into %0A.
        assertEquals("email=reader%40example.com&message=Purchases%3A%0AGPA.1",
                server.received("/client-api/feedback/post").get(sent));
    }

    @Test
    public void incompleteOrMalformedFeedbackIsRefused() throws Exception {
        int sent = server().received("/client-api/feedback/post").size();
        FeedbackActivity activity = open(null);
        // A message of spaces alone is refused without any toast.
        fill(activity, "reader@example.com", "  ");
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        assertNull(ShadowToast.getLatestToast());
        // A valid message with an address lacking "@" is refused with the e-mail toast.
        fill(activity, "reader.example.com", "Hello");
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        assertEquals("Please enter a valid e-mail address", ShadowToast.getTextOfLatestToast());
        // Runs pending main-looper work, so a delayed finish or a post would show before the
        // checks below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertEquals(sent, server().received("/client-api/feedback/post").size());
    }

    @Test
    public void helpOpensAndCloses() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(activity.getSupportActionBar().getTitle().length() > 0);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
