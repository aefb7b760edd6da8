/*
 * Lists the user's books of one MyBooksType in a RecyclerView. onCreate reads the type from the
 * arguments and picks the matching data-source singleton. onViewCreated builds the layout (a grid
 * on tablets, a list with dividers on phones) and the adapter. onResume shows the books already
 * held, then asks the source to update, passing this fragment as the BooksLoadedListener.
 * onBooksLoaded shows a per-type empty view or hides it, and pushes the books to the adapter. A
 * long click opens a per-type dialog whose item 0 removes the book.
 */
package com.zenvivex.patephone.ui.mybooks;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.zenvivex.patephone.infrastructure.adapters.MyBooksAdapter;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.mybooks.BooksLoadedListener;
import com.zenvivex.patephone.infrastructure.mybooks.DownloadedBooksDataSource;
import com.zenvivex.patephone.infrastructure.mybooks.MyBooksDataSource;
import com.zenvivex.patephone.infrastructure.mybooks.RemoteBooksDataSource;
import com.zenvivex.patephone.infrastructure.mybooks.ViewedBooksDataSource;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.shared.OnItemClickListener;
import com.zenvivex.patephone.ui.decorations.DividerItemDecoration;
import com.zenvivex.patephone.ui.widgets.StatefulRecycleLayout;

import java.util.List;

/**
 * Lists the user's books of one MyBooksType, backed by the matching singleton data source. The
 * type is kept in the fragment arguments, so a fragment the pager recreates keeps it.
 */
public class MyBooksFragment extends Fragment implements BooksLoadedListener {

    /**
     * Only LOCAL and VIEWED are named in the switches below; CLOUD always falls to their default
     * branches.
     */
    public enum MyBooksType {
        LOCAL,
        CLOUD,
        VIEWED
    }

    private static final String ARG_TYPE = "arg-type";

    private MyBooksType mType;
    private MyBooksAdapter mAdapter;
    private StatefulRecycleLayout mStatefulRecycleLayout;
    private RecyclerView mRecyclerView;
    private MyBooksDataSource mDataSource;

    public static MyBooksFragment newInstance(MyBooksType type) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_TYPE, type);
        MyBooksFragment fragment = new MyBooksFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This needs the arguments from newInstance: getArguments() is used without a null check,
        // and setType switches on the type it returns.
        setType((MyBooksType) getArguments().getSerializable(ARG_TYPE));
    }

    private void setType(MyBooksType type) {
        mType = type;
        // CLOUD reaches the default branch and gets RemoteBooksDataSource.
        switch (mType) {
            case LOCAL:
                mDataSource = DownloadedBooksDataSource.getInstance();
                break;
            case VIEWED:
                mDataSource = ViewedBooksDataSource.getInstance();
                break;
            default:
                mDataSource = RemoteBooksDataSource.getInstance();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_now_listening, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mStatefulRecycleLayout = view.findViewById(R.id.stateful_recycle_layout);
        mRecyclerView = mStatefulRecycleLayout.getRecyclerView();
        // The layout manager is built from the current configuration; on tablets
        // onConfigurationChanged rebuilds it.
        mRecyclerView.setLayoutManager(createLayoutManager(getResources().getConfiguration()));
        mRecyclerView.setHasFixedSize(true);

        // Dividers are added only on phones, where the layout is a single linear list.
        if (!getResources().getBoolean(R.bool.is_tablet)) {
            // The getDrawable overload that takes a Theme exists from API 21; older versions use
            // the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getResources()
                        .getDrawable(android.R.drawable.divider_horizontal_dark, null)));
            } else {
                mRecyclerView.addItemDecoration(new DividerItemDecoration(getResources()
                        .getDrawable(android.R.drawable.divider_horizontal_dark)));
            }
        }

        mAdapter = new MyBooksAdapter(view.getContext(), mType,
                new OnItemClickListener() {

                    @Override
                    public void onItemClick(Book book) {
                        Utils.routeTo("book/" + book.getId(),
                                (AppCompatActivity) getActivity(), book.getTitle());
                    }

                    @Override
                    public void onItemLongClick(final Book book) {
                        if (book == null) return;
                        // Purchased cloud books get no edit dialog at all.
                        if (mType == MyBooksType.CLOUD && book.isPurchased()) return;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        // Each type has its own item array, and DialogItemClickListener acts on
                        // index 0 only.
                        int dialog_items;
                        switch (mType) {
                            case LOCAL:
                                dialog_items = R.array.local_books_edit_dialog_items;
                                break;
                            case VIEWED:
                                dialog_items = R.array.viewed_books_edit_dialog_items;
                                break;
                            default:
                                dialog_items = R.array.cloud_books_edit_dialog_items;
                        }
                        builder.setTitle(book.getTitle())
                                .setItems(dialog_items, new DialogItemClickListener(book));
                        builder.show();
                    }
                }
        );
        mRecyclerView.setAdapter(mAdapter);
    }

    private RecyclerView.LayoutManager createLayoutManager(Configuration configuration) {
        // Tablets get a grid whose column count Utils derives from the configuration; phones get a
        // vertical list.
        return getResources().getBoolean(R.bool.is_tablet) ?
                new GridLayoutManager(getContext(), Utils.getNumberOfGridColumns(configuration)) :
                new LinearLayoutManager(getContext());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the tablet grid depends on the configuration, so phones keep their list manager.
        // notifyDataSetChanged re-lays out the rows under the new grid.
        if (getResources().getBoolean(R.bool.is_tablet)) {
            mRecyclerView.setLayoutManager(createLayoutManager(newConfig));
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The books already held are shown at once, before update reports back.
        onBooksLoaded();
        mDataSource.update(this);
    }

    @Override
    public void onBooksLoaded() {

        // This guards against calls made before onCreate has chosen a source.
        if (mDataSource == null) {
            return;
        }
        mStatefulRecycleLayout.hideProgress();

        final List<Book> books = mDataSource.getBooks();
        // A null list counts as empty: for example, null gives a size of 0, and the per-type empty
        // view is shown.
        if ((books == null ? 0 : books.size()) == 0) {
            switch (mType) {
                case LOCAL:
                    mStatefulRecycleLayout.initEmptyView(R.string.empty_local,
                            R.drawable.my_indicator_local, 0);
                    break;
                case VIEWED:
                    mStatefulRecycleLayout.initEmptyView(R.string.empty_history,
                            R.drawable.my_indicator_history, 0);
                    break;
                default:
                    mStatefulRecycleLayout.initEmptyView(R.string.empty_remote,
                            R.drawable.my_indicator_remote, 0);
            }
        } else {
            mStatefulRecycleLayout.hideEmptyView();
        }

        // The adapter is null until onViewCreated, so an early call only updates the empty-view
        // state.
        if (mAdapter != null) {
            mAdapter.setBooks(books);
        }
    }

    private class DialogItemClickListener implements DialogInterface.OnClickListener {
        /**
         * Index of the dialog item treated as delete; any other index does nothing.
         */
        private static final int DELETE_ITEM = 0;

        private final Book mBook;

        DialogItemClickListener(Book book) {
            mBook = book;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DELETE_ITEM:
                    // The completion callback refreshes the adapter once removal finishes. The
                    // onBooksLoaded call right after updates the empty view and list at once from
                    // whatever the source holds by then.
                    mDataSource.remove(mBook,
                            () -> mAdapter.setBooks(mDataSource.getBooks()));
                    onBooksLoaded();
                    break;
            }
        }
    }

}
