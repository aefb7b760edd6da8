/*
 * Lists all collections. onCreate builds a CollectionsAdapter and starts its loader with the
 * adapter as the callbacks. onCreateView inflates the RecyclerView with a vertical list, and
 * onViewCreated attaches the adapter. The adapter therefore exists before any view does.
 */
package com.zenvivex.patephone.ui.collections;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.CollectionsAdapter;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;
import com.zenvivex.patephone.shared.TitledFragment;
import com.zenvivex.patephone.ui.BaseSearchableFragment;

public class CollectionsFragment extends BaseSearchableFragment implements TitledFragment {

    /**
     * Loader id used by both initLoader in onCreate and destroyLoader in onDestroy.
     */
    private static final int LOADER_COLLECTIONS = 1130;

    private RecyclerView mRecyclerView;
    private CollectionsAdapter mCollectionsAdapter;

    public CollectionsFragment() {}

    public static CollectionsFragment newInstance() {
        return new CollectionsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_recycler, container, false);
        mRecyclerView = v.findViewById(R.id.recycle_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(inflater.getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is cast to AppCompatActivity, so this fragment must be hosted by one.
        mCollectionsAdapter = new CollectionsAdapter((AppCompatActivity) getActivity());
        // Started in onCreate, so the data loads once per fragment, not each time the view is
        // rebuilt.
        CollectionsFragment.this.getLoaderManager().initLoader(LOADER_COLLECTIONS, null, mCollectionsAdapter);
    }

    @Override
    public void onDestroy() {
        CollectionsFragment.this.getLoaderManager().destroyLoader(LOADER_COLLECTIONS);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView has set mRecyclerView, so the adapter is attached to the current
        // view.
        mRecyclerView.setAdapter(mCollectionsAdapter);
    }

    @Override
    public SpannableString getTitle() {
        // A fixed title from resources, with the Circe-Regular font applied over the whole string.
        SpannableString namestring = new SpannableString(getString(R.string.title_activity_collections));
        namestring.setSpan(new TypefaceSpan(getContext(), "Circe-Regular.otf"),0, namestring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return namestring;
    }
}
