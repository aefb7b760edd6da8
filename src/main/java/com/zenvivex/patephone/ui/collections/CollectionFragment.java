/*
 * Shows the books of one collection: a header with the collection's name and description, then the
 * books as a list on phones or a grid on tablets. onCreate reads the Collection passed by
 * newInstance, builds the adapter and asks the API for the full collection. Only when that call
 * returns a collection does the fragment hand the name and description to the adapter and start
 * the books loader, with the adapter acting as the loader callbacks. onCreateView attaches that
 * same adapter. Every failure path shows a toast and pops the back stack.
 */
package com.zenvivex.patephone.ui.collections;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.CollectionBooksAdapter;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.Collection;
import com.zenvivex.patephone.infrastructure.models.CollectionResponse;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.shared.TitledFragment;
import com.zenvivex.patephone.ui.BaseSearchableFragment;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;

import junit.framework.Assert;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CollectionFragment extends BaseSearchableFragment implements TitledFragment {

    /**
     * Key under which newInstance stores the Collection as a Serializable and onCreate reads it
     * back.
     */
    public static final String ARG_COLLECTION = "arg-collection";

    /**
     * One loader id ties together initLoader after the collection loads, restartLoader for more
     * items, and destroyLoader in onDestroy.
     */
    private static final int LOADER_COLLECTION_BOOKS = 1016;

    private CollectionBooksAdapter mBooksAdapter = null;

    private RecyclerView mRecyclerView;

    private Collection mCollection;

    public CollectionFragment() {
    }

    /**
     * The collection goes into the arguments bundle, which the framework keeps when it recreates
     * the fragment, so onCreate can always read it back.
     */
    public static CollectionFragment newInstance(Collection collection) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_COLLECTION, collection);
        CollectionFragment fragment = new CollectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate requires arguments; without them the assertion fails before any adapter or
        // request is created.
        Assert.assertNotNull("arg-collection has to be set", getArguments());
        mCollection = (Collection) getArguments().getSerializable(ARG_COLLECTION);

        // The adapter is built in onCreate, before onCreateView needs it, and gets the collection
        // id from the arguments.
        mBooksAdapter = new CollectionBooksAdapter(getContext(), new CollectionBooksAdapter.AdapterCallback() {
            @Override
            public void onItemClick(Book book) {
                // Builds a route such as "book/42" for a book with id 42, passing the title along.
                Utils.routeTo("book/" + book.getId(), (AppCompatActivity)CollectionFragment.this.getActivity(), book.getTitle());
            }

            @Override
            public void onItemLongClick(Book book) {

            }

            @Override
            public void onLoadMore() {
                // Restarting under the same id replaces any running load rather than starting a
                // second loader.
                CollectionFragment.this.getLoaderManager().restartLoader(LOADER_COLLECTION_BOOKS, null, mBooksAdapter);
            }

            @Override
            public void onError(String errorMessage) {
                // getActivity is null once the fragment is detached, and then the error is dropped
                // without a toast.
                final AppCompatActivity context = (AppCompatActivity)CollectionFragment.this.getActivity();
                if (context != null) {
                    Toast.makeText(context, getString(R.string.failed_to_load_collection_data), Toast.LENGTH_SHORT).show();
                    try {
                        // popBackStack throws IllegalStateException after the activity has saved
                        // its state; it is swallowed so a late error cannot crash.
                        context.getSupportFragmentManager().popBackStack();
                    } catch (IllegalStateException e) {
                        //pass
                    }
                }
            }
        }, mCollection.getId());

        // Runs once per fragment creation, not on each view recreation; the books loader waits for
        // this request.
        loadCollectionData();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recycler, container, false);
        mRecyclerView = rootView.findViewById(R.id.recycle_view);
        // Only phones get dividers; tablets use the grid built in createLayoutManager.
        if (!this.getResources().getBoolean(R.bool.is_tablet)) { // mobile
            // The getDrawable overload that takes a theme exists only from API 21, so older
            // devices use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mRecyclerView.addItemDecoration(new DividerItemDecoration(
                        getResources().getDrawable(android.R.drawable.divider_horizontal_dark, null)));
            } else {
                mRecyclerView.addItemDecoration(new DividerItemDecoration(
                        getResources().getDrawable(android.R.drawable.divider_horizontal_dark)));
            }
        }
        mRecyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        mRecyclerView.setAdapter(mBooksAdapter);

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only tablets rebuild the layout manager, because their column count comes from the
        // configuration. notifyDataSetChanged then rebinds the items in the new grid.
        if (this.getResources().getBoolean(R.bool.is_tablet)) {
            mRecyclerView.setLayoutManager(createLayoutManager(newConfig));
            mBooksAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds a grid on tablets, with a column count taken from the configuration, and a vertical
     * list everywhere else.
     */
    private RecyclerView.LayoutManager createLayoutManager(Configuration newConfig) {
        RecyclerView.LayoutManager manager;
        if (this.getResources().getBoolean(R.bool.is_tablet)) {
            final int columns = Utils.getNumberOfGridColumns(newConfig);
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), columns, GridLayoutManager.VERTICAL, false);
            // A book takes one cell, while the progress and header rows fill a whole row. With 3
            // columns, the header at position 0 sits alone on its row, and the books after it go
            // three per row.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (mBooksAdapter.getItemViewType(position)) {
                        case CollectionBooksAdapter.TYPE_ITEM:
                            return 1;
                        case CollectionBooksAdapter.TYPE_PROGRESS:
                            return columns;
                        case CollectionBooksAdapter.TYPE_HEADER:
                            return columns;
                        default:
                            return -1;
                    }
                }
            });
            manager = gridLayoutManager;
        } else {
            manager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        }
        return manager;
    }

    private void loadCollectionData() {
        // Asynchronous; the callback may arrive after the fragment is gone, so both branches check
        // getActivity.
        ApiManager.getInstance().getService().getCollection(mCollection.getId(), new Callback<CollectionResponse>() {
            @Override
            public void success(CollectionResponse collectionResponse, Response response) {
                // The server's collection replaces the one from the arguments when there is one.
                if (collectionResponse.getCollection() != null) {
                    CollectionFragment.this.mCollection = collectionResponse.getCollection();
                }
                // mCollection is updated even if the activity is already gone; only the UI work is
                // skipped.
                final AppCompatActivity context = (AppCompatActivity)CollectionFragment.this.getActivity();
                if (context != null) {
                    if (collectionResponse.getCollection() != null) {
                        // The header text is set before the loader starts, so it is ready when the
                        // first books arrive.
                        CollectionFragment.this.mBooksAdapter.setCollectionInfo(
                                CollectionFragment.this.mCollection.getName(),
                                CollectionFragment.this.mCollection.getDescription());
                        CollectionFragment.this.getLoaderManager().initLoader(LOADER_COLLECTION_BOOKS,
                                null, CollectionFragment.this.mBooksAdapter);
                    } else {
                        // A successful response without a collection is handled the same way as a
                        // network failure.
                        Toast.makeText(context, getString(R.string.failed_to_load_collection_data), Toast.LENGTH_SHORT).show();
                        try {
                            context.getSupportFragmentManager().popBackStack();
                        } catch (IllegalStateException e) {
                            //pass
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                final AppCompatActivity context = (AppCompatActivity)CollectionFragment.this.getActivity();
                if (context != null) {
                    Toast.makeText(context, getString(R.string.failed_to_load_collection_data), Toast.LENGTH_SHORT).show();
                    try {
                        context.getSupportFragmentManager().popBackStack();
                    } catch (IllegalStateException e) {
                        //pass
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Destroys the books loader so it stops calling into the adapter after the fragment ends.
        CollectionFragment.this.getLoaderManager().destroyLoader(LOADER_COLLECTION_BOOKS);
        super.onDestroy();
    }

    @Override
    public SpannableString getTitle() {
        // Returns null when there is no name. After loading, the name may come from the server
        // copy that replaced the argument.
        if (mCollection.getName() != null) {
            SpannableString namestring = new SpannableString(mCollection.getName());
            namestring.setSpan(new TypefaceSpan(getContext(), "Circe-Regular.otf"),0, namestring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return namestring;
        } else return null;
    }
}
