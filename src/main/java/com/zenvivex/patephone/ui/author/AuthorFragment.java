/*
 * Author screen that shows a loading layout, loads the author by id through AuthorLoader, and then
 * fills its container with one of two child fragments. An author whose description still has text
 * after the HTML is stripped gets AdvancedAuthorFragment and a flat toolbar; any other author gets
 * BriefAuthorFragment and an elevated toolbar. That choice is kept in mElevateToolbar and applied
 * again in onResume, because the toolbar belongs to the activity. The title uses the name from
 * newInstance until the loaded author's name replaces it, and a failed load shows a toast and pops
 * this screen.
 */
package com.zenvivex.patephone.ui.author;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.loaders.AuthorLoader;
import com.zenvivex.patephone.infrastructure.models.Author;
import com.zenvivex.patephone.infrastructure.utils.Constants;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;
import com.zenvivex.patephone.shared.TitledFragment;
import com.zenvivex.patephone.ui.BaseSearchableFragment;

import junit.framework.Assert;

public class AuthorFragment extends BaseSearchableFragment implements LoaderManager.LoaderCallbacks<Bundle>, TitledFragment {

    private static final String ARG_AUTHOR_ID = "authorId";
    private static final String ARG_AUTHOR_NAME = "authorName";

    private int mAuthorId;
    private String mAuthorName;
    /**
     * Set once data arrives, so a view rebuilt later, such as after returning from the back stack,
     * starts with the progress bar hidden.
     */
    private boolean mLoaded = false;
    /**
     * True gives the toolbar the header bar elevation and false sets it to 0; onLoadFinished sets
     * this flag and onResume applies it.
     */
    private boolean mElevateToolbar = true;

    public static AuthorFragment newInstance(int authorId, String authorName) {
        Bundle args = new Bundle();
        args.putInt(ARG_AUTHOR_ID, authorId);
        // A null name is left out, so getString returns null and the title stays empty until the
        // author loads.
        if (authorName != null) {
            args.putString(ARG_AUTHOR_NAME, authorName);
        }
        AuthorFragment fragment = new AuthorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_loading, container, false);
        if (mLoaded) {
            view.findViewById(R.id.progress_bar).setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        Assert.assertNotNull("Arguments cannot be null", args);
        mAuthorId = args.getInt(ARG_AUTHOR_ID);
        mAuthorName = args.getString(ARG_AUTHOR_NAME);
        // This loader lives in this fragment's LoaderManager, so each author screen has its own,
        // and onDestroy destroys it. initLoader reuses a running loader instead of reloading.
        getLoaderManager().initLoader(Constants.AUTHOR_LOADER_ID, null, this);
    }

    @Override
    public void onDestroy() {
        getLoaderManager().destroyLoader(Constants.AUTHOR_LOADER_ID);
        super.onDestroy();
    }

    @NonNull
    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        return new AuthorLoader(getContext(), mAuthorId);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Bundle> loader, Bundle data) {
        // A nonzero "error_message" marks a failed load; a missing key reads as 0 and counts as
        // success.
        if (data.getInt("error_message", 0) == 0) {
            Author author = (Author) data.getSerializable("data");
            if (author == null) {
                Toast.makeText(getContext(), R.string.failed_load_author_data, Toast.LENGTH_SHORT).show();
                // popBackStack throws IllegalStateException once the fragment manager has saved
                // its state; that case is ignored and the screen stays.
                try {
                    getFragmentManager().popBackStack();
                } catch (IllegalStateException ignored) {
                }
                return;
            }

            mLoaded = true;
            mAuthorName = author.getName();

            String description = author.getDescription();
            // The description is stripped of HTML and trimmed only to test for visible text, so
            // "<p> </p>" becomes empty and leads to the brief view.
            if (description != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    //noinspection deprecation
                    description = Html.fromHtml(description).toString().trim();
                } else {
                    description = Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString().trim();
                }
            }

            View rootView = getView();
            if (rootView != null) {
                Toolbar toolbar = getActivity().findViewById(R.id.toolbar_actionbar);
                rootView.findViewById(R.id.progress_bar).setVisibility(View.GONE);
                if (TextUtils.isEmpty(description)) {
                    mElevateToolbar = true;
                    ViewCompat.setElevation(toolbar, getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));
                    // The child goes into R.id.root_container through the child fragment manager,
                    // so it belongs to this fragment and goes away with it.
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.root_container, BriefAuthorFragment.newInstance(author))
                            .commit();
                } else {
                    mElevateToolbar = false;
                    ViewCompat.setElevation(toolbar, 0);
                    getChildFragmentManager().beginTransaction()
                            .replace(R.id.root_container, AdvancedAuthorFragment.newInstance(author))
                            .commit();
                }
            }
        } else {
            Toast.makeText(getContext(), R.string.failed_load_author_data, Toast.LENGTH_SHORT).show();
            try {
                getFragmentManager().popBackStack();
            } catch (IllegalStateException ignored) {
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Bundle> loader) {

    }


    @Override
    public void onResume() {
        super.onResume();
        // Restores this screen's elevation on every resume, because the toolbar belongs to the
        // activity and outlives this fragment.
        Toolbar toolbar = getActivity().findViewById(R.id.toolbar_actionbar);
        if (mElevateToolbar) {
            ViewCompat.setElevation(toolbar, getResources().getDimensionPixelSize(R.dimen.headerbar_elevation));
        } else {
            ViewCompat.setElevation(toolbar, 0);
        }
    }

    @Override
    public SpannableString getTitle() {
        SpannableString title;
        // Before the load finishes, this is the name from the arguments, which may be missing.
        if (TextUtils.isEmpty(mAuthorName)) {
            title = new SpannableString("");
        } else {
            title = new SpannableString(mAuthorName);
        }
        // Styles the whole title.
        title.setSpan(new TypefaceSpan(getContext(), "Circe-Regular.otf"), 0,
                title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return title;
    }
}
