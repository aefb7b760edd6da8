/*
 * Lists an author's books. AuthorBooksAdapter serves both as the list adapter and as the loader
 * callbacks: onCreate starts the loader with it, and its onLoadMore callback restarts the same
 * loader to get more books. On tablets the list is a grid of 2 or 3 columns depending on
 * orientation, where the progress row spans a full row, and the grid is rebuilt on configuration
 * changes. On phones it is a vertical list with dividers.
 */
package com.zenvivex.patephone.ui.author;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.AuthorBooksAdapter;
import com.zenvivex.patephone.infrastructure.models.Author;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;

public class BriefAuthorFragment extends Fragment {
    /**
     * Loader id in this fragment's LoaderManager, shared by initLoader, restartLoader and
     * destroyLoader.
     */
    private static final int LOADER_AUTHOR_BOOKS = 1017;

    private RecyclerView mRecyclerView;
    private AuthorBooksAdapter mBooksAdapter;

    public static BriefAuthorFragment newInstance(Author author) {
        Bundle args = new Bundle();
        args.putSerializable("data", author);
        BriefAuthorFragment fragment = new BriefAuthorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = this.getArguments();
        // Missing arguments or a missing author throw a NullPointerException that points to
        // newInstance.
        if (arguments == null) {
            throw new NullPointerException("Arguments can't be null. Please run newInstance(Author" + " author)");
        }

        Author author = (Author) arguments.getSerializable("data");
        if (author == null) {
            throw new NullPointerException("Author can't be null. Please run newInstance(Author " + "author)");
        }

        // The adapter is created in onCreate, not onCreateView, so it and its loaded books outlive
        // a rebuilt view; it is given the author's id.
        mBooksAdapter = new AuthorBooksAdapter((AppCompatActivity) getActivity(), new AuthorBooksAdapter.AdapterCallback() {
            @Override
            public void onLoadMore() {
                // restartLoader drops the current loader and starts a new one, whereas initLoader
                // would only return data already loaded.
                getLoaderManager().restartLoader(LOADER_AUTHOR_BOOKS, null, mBooksAdapter);
            }

            @Override
            public void onError(String message) {
            }
        }, author.getId());
        getLoaderManager().initLoader(LOADER_AUTHOR_BOOKS, null, mBooksAdapter);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recycler, container, false);

        mRecyclerView = view.findViewById(R.id.recycle_view);

        mRecyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));

        // Dividers are added only on phones, so the tablet grid has none; the two getDrawable
        // calls differ only in taking a theme on Lollipop and later.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_dark, null)));
            } else {
                //noinspection deprecation
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getResources().getDrawable(android.R.drawable.divider_horizontal_dark)));
            }
        }
        mRecyclerView.setAdapter(mBooksAdapter);
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs when the activity handles a configuration change itself instead of being recreated;
        // only tablets need a new layout manager, because only the grid's column count depends on
        // orientation.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            mRecyclerView.setLayoutManager(createLayoutManager(newConfig));
            mBooksAdapter.notifyDataSetChanged();
        }
    }

    private RecyclerView.LayoutManager createLayoutManager(Configuration config) {
        RecyclerView.LayoutManager layoutManager;
        // The column count is captured once for each layout manager, which is why a rotation needs
        // a new one.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            final int columns = Utils.getNumberOfGridColumns(config);

            layoutManager = new GridLayoutManager(getContext(), columns, GridLayoutManager.VERTICAL, false);
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // A book fills one cell, and the progress row spans the whole row, such as three
                    // cells in landscape.
                    switch (mBooksAdapter.getItemViewType(position)) {
                        case AuthorBooksAdapter.TYPE_ITEM:
                            return 1;
                        case AuthorBooksAdapter.TYPE_PROGRESS:
                            return columns;
                        default:
                            return -1;
                    }
                }
            });
        } else {
            layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        }
        return layoutManager;
    }

    @Override
    public void onDestroy() {
        // Removes the loader together with this fragment, so it is not kept for a later instance.
        getLoaderManager().destroyLoader(LOADER_AUTHOR_BOOKS);
        super.onDestroy();
    }
}
