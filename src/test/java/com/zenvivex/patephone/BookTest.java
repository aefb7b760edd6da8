package com.zenvivex.patephone;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.ui.MainActivity;
import com.zenvivex.patephone.ui.author.AuthorFragment;
import com.zenvivex.patephone.ui.book.BookFragment;
import com.zenvivex.patephone.ui.viewholders.BookViewHolder;

import org.junit.Test;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The book screen: the book from the stub server, its links and its recommendations.
 */
public class BookTest extends AppTest {

    private Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The text of a view of the screen shown, not of one leaving it. */
    private String text(MainActivity activity, int id) {
        return ((TextView) shown(activity).getView().findViewById(id)).getText().toString();
    }

    /** Scrolls to the first recommendation and tells whether it is shown. */
    private static boolean recommendationShown(RecyclerView list) {
        list.scrollToPosition(1);
        return list.findViewHolderForAdapterPosition(1) instanceof BookViewHolder;
    }

    @Test
    public void showsTheBookWithRoutingLinksAndRecommendations() {
        MainActivity activity = startApp();
        Utils.routeTo("book/1", activity);
        waitFor(() -> shown(activity) instanceof BookFragment);
        RecyclerView list = shown(activity).getView().findViewById(R.id.recycle_view);
        // The header and the books sharing a genre or a person with book 1.
        waitFor(() -> list.getAdapter().getItemCount() > 1 && text(activity, R.id.book_duration).length() > 0);
        assertEquals("The Silent Harbor", text(activity, R.id.book_title));
        assertEquals("The Silent Harbor", activity.getSupportActionBar().getTitle().toString());
        assertEquals("By Anna Berg", text(activity, R.id.book_authors));
        assertEquals("Read by Max Keller", text(activity, R.id.book_readers));
        assertEquals("Publisher: Harbor Audio", text(activity, R.id.book_publishers));
        assertEquals("01:00:00", text(activity, R.id.book_duration));
        assertEquals("27.5 MB", text(activity, R.id.book_size));
        assertTrue(text(activity, R.id.book_description).contains("fisherman's widow"));

        waitFor(() -> recommendationShown(list));
        // Leaving the app and coming back delivers the recommendations again, in place of those shown.
        int rows = list.getAdapter().getItemCount();
        controller.pause().stop().restart().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals(rows, list.getAdapter().getItemCount());

        // A recommendation opens its book.
        waitFor(() -> recommendationShown(list));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> shown(activity) instanceof BookFragment && shown(activity).getView() != null
                && !"The Silent Harbor".equals(text(activity, R.id.book_title)));
        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> shown(activity).getView() != null && "The Silent Harbor".equals(text(activity, R.id.book_title))
                && text(activity, R.id.book_readers).length() > 0);

        // The reader's name routes to the person's screen.
        TextView readers = shown(activity).getView().findViewById(R.id.book_readers);
        ((Spanned) readers.getText()).getSpans(0, readers.length(), ClickableSpan.class)[0].onClick(readers);
        waitFor(() -> shown(activity) instanceof AuthorFragment);
        waitFor(() -> "Max Keller".equals(activity.getSupportActionBar().getTitle().toString()));
    }
}
