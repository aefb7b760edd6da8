/*
 * Shows a book's table of contents from the "contents" argument, or the no_toc empty text when
 * that argument is absent. Tapping a chapter sends PlayerService a "player.seek" intent for the
 * chapter's start time in seconds, then closes the activity.
 */
package com.zenvivex.patephone.ui.player;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.Chapter;
import com.zenvivex.patephone.infrastructure.models.ChaptersListResponse;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.infrastructure.utils.TimeFormatter;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;

import java.util.List;

public class TocFragment extends ListFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getString(R.string.no_toc));
        TextView tv = (TextView)getListView().getEmptyView();
        SpannableString text = new SpannableString(tv.getText());
        text.setSpan(new TypefaceSpan(getActivity(), "Circe-Regular.otf"), 0,
                text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setTextColor(getResources().getColor(R.color.text_3, null));
        } else {
            tv.setTextColor(getResources().getColor(R.color.text_3));
        }
        // The empty view is styled the same way as in BookmarksFragment.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        ChaptersListResponse contents = (ChaptersListResponse)getArguments().getSerializable("contents");

        // A missing contents object gives the adapter a null list, which it reports as zero rows,
        // so the empty text appears.
        setListAdapter(new TocAdapter(getActivity(), contents != null ? contents.getChapters() : null));
    }

    /**
     * Adapts the chapter list to rows; each row's id and tag are its position.
     */
    private class TocAdapter extends BaseAdapter {
        private final List<Chapter> mChapters;
        private final LayoutInflater mInflater;

        TocAdapter(Context context, List<Chapter> chapters) {
            mChapters = chapters;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mChapters != null ? mChapters.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // ListView only asks for positions below getCount, so with a null list this is never
            // called.
            return mChapters.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses the recycled row when one is given and inflates a new one only otherwise.
            View row = view != null ? view : mInflater.inflate(R.layout.item_chapter, viewGroup, false);

            Chapter chapter = mChapters.get(i);

            TextView tv = row.findViewById(R.id.label_title);
            tv.setText(chapter.getName());

            tv = row.findViewById(R.id.label_time);
            // Chapter times are in milliseconds, as the division by 1000 in onListItemClick shows.
            tv.setText(TimeFormatter.timestampToString(chapter.getTime()));

            row.setTag(i);

            return row;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Chapter chapter = (Chapter)getListAdapter().getItem(position);

        Book book = (Book)getArguments().getSerializable("book");

        Intent seekIntent = new Intent(getActivity(), PlayerService.class);
        seekIntent.setAction("player.seek");
        seekIntent.putExtra("book", book);
        // Converts the chapter's milliseconds to whole seconds; for example, 125500 becomes 125,
        // and the fraction is dropped.
        seekIntent.putExtra("seconds", chapter.getTime() / 1000L);
        getActivity().startService(seekIntent);
        getActivity().finish();
    }
}
