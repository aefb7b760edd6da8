/*
 * Lists the bookmarks of one book, which arrives as the Serializable "book" argument. The
 * bookmarks come from the bookmarks table through a cursor that stays open for the life of the
 * fragment. A long press offers delete: the row id travels in the menu item's Intent to
 * onContextItemSelected, which deletes the row and swaps in a fresh cursor. Tapping a bookmark
 * sends PlayerService a "player.seek" intent with the bookmark's time in seconds and finishes the
 * activity. onDestroy closes the current cursor and then the database.
 */
package com.zenvivex.patephone.ui.player;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.infrastructure.storage.BookmarksHelper;
import com.zenvivex.patephone.infrastructure.utils.TimeFormatter;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;

public class BookmarksFragment extends ListFragment {
    /**
     * The current query result; it is replaced after each delete.
     */
    private Cursor mCursor;
    /**
     * Kept open from onActivityCreated to onDestroy because mCursor reads from it.
     */
    private SQLiteDatabase mDatabase;
    private Book mBook;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.no_bookmarks));
        TextView tv = (TextView)getListView().getEmptyView();
        SpannableString text = new SpannableString(tv.getText());
        text.setSpan(new TypefaceSpan(getActivity(), "Circe-Regular.otf"), 0,
                text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(text);
        // getColor(int, Theme) only exists from API 23; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setTextColor(getResources().getColor(R.color.text_3, null));
        } else {
            tv.setTextColor(getResources().getColor(R.color.text_3));
        }
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        BookmarksHelper dbHelper = new BookmarksHelper(getActivity());

        // The "book" argument is required, since its id selects the rows.
        mBook = (Book)getArguments().getSerializable("book");

        mDatabase = dbHelper.getWritableDatabase();
        // CursorAdapter needs an "_id" column, which SELECT * supplies from the table and bindView
        // also reads.
        mCursor = mDatabase.rawQuery("SELECT * FROM bookmarks WHERE bookid=" + mBook.getId(), null);

        setListAdapter(new BookmarksAdapter(getActivity(), mCursor));

        // Without this registration a long press would not call onCreateContextMenu.
        registerForContextMenu(getListView());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The adapter returns the shared cursor moved to that row, so the id is read at once,
        // before anything moves the cursor again.
        Cursor cur = (Cursor) getListAdapter().getItem(info.position);
        long id = cur.getLong(cur.getColumnIndexOrThrow("_id"));
        menu.setHeaderTitle(R.string.remove_bookmark_title);
        getActivity().getMenuInflater().inflate(R.menu.bookmarks, menu);
        MenuItem item = menu.findItem(R.id.action_delete);
        // The Intent only carries the row id to onContextItemSelected.
        Intent intent = new Intent();
        intent.putExtra("id", id);
        item.setIntent(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_delete) {
            Intent intent = item.getIntent();
            if (intent != null) {
                Bundle args = intent.getExtras();
                if (args != null) {
                    long id = args.getLong("id");
                    mDatabase.delete("bookmarks", "_id LIKE ?", new String[]{String.valueOf(id)});
                    // Requerying after the delete lets the list show the remaining bookmarks;
                    // changeCursor also closes the previous cursor.
                    mCursor = mDatabase.rawQuery("SELECT * FROM bookmarks WHERE bookid=" + mBook.getId(), null);
                    ((BookmarksAdapter)getListAdapter()).changeCursor(mCursor);
                    return true;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // The cursor is closed before the database it reads from.
        mCursor.close();
        mDatabase.close();
        super.onDestroy();
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id) {
        super.onListItemClick(l, view, position, id);
        Cursor cur = (Cursor) getListAdapter().getItem(position);
        int timestamp = cur.getInt(cur.getColumnIndexOrThrow("timestamp"));
        Book book = (Book)getArguments().getSerializable("book");
        Intent seekIntent = new Intent(getActivity(), PlayerService.class);
        seekIntent.setAction("player.seek");
        seekIntent.putExtra("book", book);
        // The stored timestamp is already in seconds and is widened to long to match the "seconds"
        // extra.
        seekIntent.putExtra("seconds", (long)timestamp);
        getActivity().startService(seekIntent);
        // Finishing returns to the screen that opened this list once the seek is sent.
        getActivity().finish();
    }

    /**
     * Binds bookmark rows into the item_chapter row layout that TocFragment also uses.
     */
    private class BookmarksAdapter extends CursorAdapter {
        BookmarksAdapter(Context context, Cursor c) {
            super(context, c, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.item_chapter, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            view.setTag(id);
            String name = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            TextView tv = view.findViewById(R.id.label_title);
            tv.setText(name);
            int timestamp = cursor.getInt(cursor.getColumnIndexOrThrow("timestamp"));
            tv = view.findViewById(R.id.label_time);
            // The stored seconds are turned into milliseconds for TimeFormatter; for example 90
            // becomes 90000.
            tv.setText(TimeFormatter.timestampToString(timestamp * 1000));
        }
    }
}
