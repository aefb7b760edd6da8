/*
 * Hosts the content of one genre as a child fragment inside a FrameLayout. A SubgenreListFragment
 * is used when the genre has subgenres, otherwise a SimpleGenreFragment. The genre arrives as a
 * serializable argument from newInstance and must be present. For genres with subgenres a menu
 * item toggles between plate and list display, keeping mPlateView and the icon in step, and passes
 * the new mode to the child through SubGenreActionBarCallback.
 */
package com.zenvivex.patephone.ui.genre;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.models.Genre;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;
import com.zenvivex.patephone.shared.TitledFragment;

import junit.framework.Assert;

public class GenreFragment extends Fragment implements TitledFragment {

    private static final String ARG_GENRE = "arg-genre";

    private Genre mGenre;
    private SubGenreActionBarCallback mSubGenreActionBarCallback;
    private boolean mHasSubGenres;
    /**
     * True means plates. The icon shows the opposite mode: button_list while plates are shown,
     * button_plates while the list is shown.
     */
    private boolean mPlateView = true;

    public static GenreFragment newInstance(Genre genre) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_GENRE, genre);
        GenreFragment fragment = new GenreFragment();
        fragment.setArguments(arguments);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The child fragments are added into this frame through the android.R.id.content id.
        // The child's view, rebuilt with this one (Back from a subgenre), starts in plates again.
        mPlateView = true;
        FrameLayout layout = new FrameLayout(getContext());
        layout.setId(android.R.id.content);
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The junit Assert throws if the argument is missing, so every later use of mGenre can
        // assume it is non-null.
        mGenre = (Genre) getArguments().getSerializable(ARG_GENRE);
        Assert.assertNotNull("ARG_GENRE should be set", mGenre);
        mHasSubGenres = mGenre.hasSubgenres();

        // A child is added only on a fresh create; after recreation the child manager restores the
        // existing one, and adding again would stack a duplicate.
        if (savedInstanceState != null) {
            // The restored child stays; the switcher drives it when it is the subgenre list.
            if (mHasSubGenres) {
                mSubGenreActionBarCallback = (SubgenreListFragment) getChildFragmentManager()
                        .findFragmentById(android.R.id.content);
            }
        } else if (mHasSubGenres) {
            SubgenreListFragment fragment = SubgenreListFragment.newInstance(mGenre.getId());
            mSubGenreActionBarCallback = fragment;
            getChildFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } else {
            getChildFragmentManager().beginTransaction().add(android.R.id.content, SimpleGenreFragment.newInstance(mGenre.getId())).commit();
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only genres with subgenres get the switcher. For the others mSubGenreActionBarCallback
        // stays null, and the switcher branch below is never reached.
        if (mHasSubGenres) {
            inflater.inflate(R.menu.genre_list_extended_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the switcher menu was not inflated, so the icon is only set
        // when the item exists.
        MenuItem item = menu.findItem(R.id.list_plate_switcher);
        if (item != null) {
            item.setIcon(mPlateView ? R.drawable.button_list : R.drawable.button_plates);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.list_plate_switcher) {
            mPlateView = !mPlateView;
            item.setIcon(mPlateView ? R.drawable.button_list : R.drawable.button_plates);

            // The child fragment does the actual re-layout; this class only tracks the mode and
            // the icon.
            mSubGenreActionBarCallback.onSwitch(mPlateView);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public SpannableString getTitle() {
        // A genre with no name yields a null title.
        if (mGenre.getName() != null) {
            SpannableString s = new SpannableString(mGenre.getName());
            s.setSpan(new TypefaceSpan(getContext(), "Circe-Regular.otf"), 0, s.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return s;
        }

        return null;
    }
}
