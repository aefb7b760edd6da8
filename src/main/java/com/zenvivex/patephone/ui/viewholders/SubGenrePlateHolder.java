/*
 * Binds one genre row in a list: a group header shown only for the first genre of its group, the
 * genre name, and a horizontal strip of that genre's books fed through BooksPlateAdapter. The
 * constructor wires the views and the adapter once, and setGenre rebinds them each time the holder
 * is reused. The "all books" link reads mGenre only when tapped, so it opens a GenreFragment for
 * whichever genre was bound last, or passes null if setGenre was never called.
 */
package com.zenvivex.patephone.ui.viewholders;

import android.content.Context;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.BooksPlateAdapter;
import com.zenvivex.patephone.infrastructure.models.Genre;
import com.zenvivex.patephone.ui.decorations.SpaceItemDecoration;
import com.zenvivex.patephone.ui.genre.GenreFragment;
import com.zenvivex.patephone.ui.widgets.CustomFontTextView;

public class SubGenrePlateHolder extends RecyclerView.ViewHolder {
    private final TextView mGenreNameLabel;
    private final TextView mGroupNameLabel;
    /**
     * Set by setGenre and read lazily by the "all books" click listener, so rebinding a recycled
     * holder also redirects that link.
     */
    private Genre mGenre;

    private final BooksPlateAdapter mAdapterGenreBooks;

    public SubGenrePlateHolder(View itemView, View.OnClickListener onBookClickListener, AppCompatActivity activity) {
        super(itemView);
        Context context = itemView.getContext();
        mAdapterGenreBooks = new BooksPlateAdapter(onBookClickListener);

        mGenreNameLabel = itemView.findViewById(R.id.genre_name);
        mGroupNameLabel = itemView.findViewById(R.id.group_name);

        RecyclerView plate = itemView.findViewById(R.id.books_plate);
        plate.setHasFixedSize(true);
        plate.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        plate.setAdapter(mAdapterGenreBooks);
        plate.addItemDecoration(new SpaceItemDecoration(context));
        CustomFontTextView allBooks = itemView.findViewById(R.id.all_books);
        allBooks.setOnClickListener(view -> {
            GenreFragment fragment = GenreFragment.newInstance(mGenre);
            // Replaces the content of R.id.container and pushes the change onto the back stack, so
            // Back returns to this list.
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
        });
    }

    public void setGenre(Genre genre) {
        this.mGenre = genre;
        // show row name for first genre in row only
        String groupName = mGenre.isFirstInGroup ? mGenre.getGroup().name : null;
        // TextUtils.isEmpty treats a null name (a genre that is not first in its group) and an
        // empty group name alike, and either one hides the label.
        if (!TextUtils.isEmpty(groupName)) {
            mGroupNameLabel.setVisibility(View.VISIBLE);
            mGroupNameLabel.setText(groupName);
        } else {
            // Both hiding and clearing are needed because holders are reused, and a previous
            // first-in-group binding would otherwise leave its header showing.
            mGroupNameLabel.setVisibility(View.GONE);
            mGroupNameLabel.setText(null);
        }

        mGenreNameLabel.setText(mGenre.getName());

        // One adapter per holder is kept for its whole life, so each bind swaps the strip's data
        // instead of building a new adapter.
        mAdapterGenreBooks.setData(mGenre.getBooks());
    }
}
