package com.zenvivex.patephone.ui.book;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.adapters.RecommendationsForBookAdapter;
import com.zenvivex.patephone.infrastructure.ads.AdsManager;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.downloads.DownloadManager;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.BookResponse;
import com.zenvivex.patephone.infrastructure.models.Chapter;
import com.zenvivex.patephone.infrastructure.models.ChaptersListResponse;
import com.zenvivex.patephone.infrastructure.models.Image;
import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.infrastructure.mybooks.ViewedBooksDataSource;
import com.zenvivex.patephone.infrastructure.player.PlayerService;
import com.zenvivex.patephone.infrastructure.storage.BookmarksHelper;
import com.zenvivex.patephone.infrastructure.storage.BooksManager;
import com.zenvivex.patephone.infrastructure.utils.ImageHelper;
import com.zenvivex.patephone.infrastructure.utils.TextUtils;
import com.zenvivex.patephone.infrastructure.utils.TimeFormatter;
import com.zenvivex.patephone.infrastructure.utils.TypefaceSpan;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.zenvivex.patephone.shared.TitledFragment;
import com.zenvivex.patephone.ui.BaseSearchableFragment;
import com.zenvivex.patephone.ui.player.ContentsActivity;
import com.zenvivex.patephone.ui.player.TimerActivity;
import com.zenvivex.patephone.ui.subscription.FirstAdsInfoFragment;
import com.zenvivex.patephone.ui.subscription.TrialInfoFragment;
import com.zenvivex.patephone.ui.widgets.AccurateSeekBar;
import com.zenvivex.patephone.ui.widgets.LoadingIndicator;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Book details: loads the book given as a stub (id, title), shows it above its recommendations,
 * adds it to the viewed history and drives its download through DownloadManager.
 */
public class BookFragment extends BaseSearchableFragment implements TitledFragment {

    private static final String ARG_BOOK = "arg-book";
    private static final int LOADER_RECOMMENDATIONS = 1;

    private Book mBook;
    private boolean mLoaded;
    private View mHeaderView;
    private LoadingIndicator mLoadingIndicator;
    private ImageButton mPlayButton;
    private AccurateSeekBar mSeekBar;
    private TextView mPositionLabel;
    private ChaptersListResponse mChapters;

    /**
     * Shows every second whether this book plays and where, while the view lasts.
     */
    private final Runnable mPlayerUpdater = new Runnable() {
        @Override
        public void run() {
            mPlayButton.setImageResource(mBook.equals(PlayerService.getPlayingBook())
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            if (!mSeekBar.isPressed()) {
                mSeekBar.setMax(mBook.getDuration());
                mSeekBar.setProgress(BooksManager.getInstance(mSeekBar.getContext()).getPlayProgress(mBook.getId()));
            }
            mPlayButton.postDelayed(this, 1000);
        }
    };

    /**
     * Follows this book's progress and finished broadcasts from DownloadManager.
     */
    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (DownloadManager.downloadProgressIntentNameForBook(mBook.getId()).equals(intent.getAction())) {
                mLoadingIndicator.updateProgress(intent.getIntExtra(DownloadManager.EXTRA_DOWNLOAD_PROGRESS, 0));
            } else {
                if (!intent.getBooleanExtra(DownloadManager.EXTRA_DOWNLOAD_STATUS, false)) {
                    Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
                }
                updateDownloadState();
            }
        }
    };

    public static BookFragment newInstance(Book book) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_BOOK, book);
        BookFragment fragment = new BookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBook = (Book) getArguments().getSerializable(ARG_BOOK);
        loadBook();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_book, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mHeaderView = getLayoutInflater().inflate(R.layout.layout_book_header, recyclerView, false);
        mLoadingIndicator = mHeaderView.findViewById(R.id.loading_indicator);
        mLoadingIndicator.setTintColor(getResources().getColor(R.color.theme_accent));
        ((TextView) mHeaderView.findViewById(R.id.book_title)).setText(mBook.getTitle());

        RecommendationsForBookAdapter adapter = new RecommendationsForBookAdapter(
                (AppCompatActivity) getActivity(), mBook.getId(),
                new RecommendationsForBookAdapter.AdapterCallback() {
                    @Override
                    public void onLoadFinished() {
                    }

                    @Override
                    public void onError(String error) {
                    }
                }, mHeaderView);
        recyclerView.setAdapter(adapter);
        getLoaderManager().initLoader(LOADER_RECOMMENDATIONS, null, adapter);

        if (mLoaded) {
            showBook();
        }
        setupPlayerControls(view);
    }

    /**
     * Play and pause, the position and its seek bar, a bookmark at the position, the contents and
     * the sleep timer (layout_player_controls).
     */
    private void setupPlayerControls(View view) {
        mPlayButton = view.findViewById(R.id.player_play_button);
        mSeekBar = view.findViewById(R.id.player_seek_bar);
        mPositionLabel = view.findViewById(R.id.player_position_label);
        mPlayButton.setOnClickListener(v -> {
            if (mBook.equals(PlayerService.getPlayingBook())) {
                getContext().startService(new Intent(getContext(), PlayerService.class).setAction("player.force_pause"));
                return;
            }
            if (mLoaded && AdsManager.isAdStream(getContext(), mBook)
                    && User.getInstance(getContext()).getAdToken() == null) {
                FirstAdsInfoFragment.newInstance(null, false, null).show(getFragmentManager(), FirstAdsInfoFragment.TAG);
            }
            seek(BooksManager.getInstance(getContext()).getPlayProgress(mBook.getId()));
        });
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                mPositionLabel.setText(TimeFormatter.timestampToString(progress * 1000L));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seek(seekBar.getProgress());
            }
        });
        view.findViewById(R.id.player_bookmark_button).setOnClickListener(v -> {
            // The label is the chapter at the bookmark, or the book's title without chapters.
            int seconds = BooksManager.getInstance(getContext()).getPlayProgress(mBook.getId());
            List<Chapter> chapters = mChapters != null ? mChapters.getChapters() : null;
            String label = chapters == null || chapters.isEmpty() ? mBook.getTitle()
                    : mChapters.getChapter(mChapters.getChapterIndexForTime(seconds * 1000L)).getName();
            new BookmarksHelper(getContext()).addBookmark(label, seconds, mBook.getId());
            Toast.makeText(getContext(), R.string.bookmark_added, Toast.LENGTH_SHORT).show();
        });
        view.findViewById(R.id.player_contents_button).setOnClickListener(v -> startActivity(
                new Intent(getContext(), ContentsActivity.class).putExtra("contents", mChapters).putExtra("book", mBook)));
        view.findViewById(R.id.player_timer_button).setOnClickListener(v ->
                startActivity(new Intent(getContext(), TimerActivity.class)));
        ApiManager.getInstance().getService().getChaptersForBook(mBook.getId(), new Callback<ChaptersListResponse>() {
            @Override
            public void success(ChaptersListResponse chaptersListResponse, Response response) {
                mChapters = chaptersListResponse;
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
        mPlayerUpdater.run();
    }

    /**
     * Plays this book from the given second, once it has loaded with its streams.
     */
    private void seek(int seconds) {
        if (mLoaded) {
            getContext().startService(new Intent(getContext(), PlayerService.class).setAction("player.seek")
                    .putExtra("book", mBook).putExtra("seconds", (long) seconds));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(DownloadManager.downloadProgressIntentNameForBook(mBook.getId()));
        filter.addAction(DownloadManager.downloadFinishedIntentNameForBook(mBook.getId()));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mDownloadReceiver, filter);
        if (mLoaded) {
            updateDownloadState();
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mDownloadReceiver);
        super.onPause();
    }

    /**
     * Replaces the stub with the server's book and records it in the viewed history.
     */
    private void loadBook() {
        ApiManager.getInstance().getService().getBook(mBook.getId(), new Callback<BookResponse>() {
            @Override
            public void success(BookResponse bookResponse, Response response) {
                if (bookResponse.getBook() == null) {
                    failure(null);
                    return;
                }
                mBook = bookResponse.getBook();
                mLoaded = true;
                ViewedBooksDataSource.getInstance().add(mBook, null);
                if (getView() != null) {
                    showBook();
                }
                if (isResumed()) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitle());
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.failed_load_book, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void showBook() {
        Context context = getContext();
        ((TextView) mHeaderView.findViewById(R.id.book_title)).setText(mBook.getTitle());
        showLinks(R.id.book_authors, R.string.book_authors, mBook.getAuthorsAsString(true, context));
        showLinks(R.id.book_readers, R.string.book_readers, mBook.getReadersAsString(true, context));
        showLinks(R.id.book_publishers, R.string.book_publishers, mBook.getPublishersAsString(true, context));
        ((TextView) mHeaderView.findViewById(R.id.book_description)).setText(mBook.getDescription());
        ((TextView) mHeaderView.findViewById(R.id.book_duration)).setText(Utils.formatSeconds(mBook.getDuration()));
        ((TextView) mHeaderView.findViewById(R.id.book_size))
                .setText(getString(R.string.book_size_format, mBook.getSizeInMegabytes()));

        ImageView cover = mHeaderView.findViewById(R.id.book_image);
        Image image = ImageHelper.getImage(mBook.getImages(), cover);
        if (image != null) {
            Picasso.get().load(image.getUrl()).placeholder(R.drawable.no_cover).fit().centerCrop().into(cover);
        }

        mLoadingIndicator.setOnClickListener(v -> onDownloadClick());
        updateDownloadState();
    }

    /**
     * Shows the link HTML in the given format with routing links, or hides the view when empty.
     */
    private void showLinks(int viewId, int format, String links) {
        TextView view = mHeaderView.findViewById(viewId);
        if (links.isEmpty()) {
            view.setVisibility(View.GONE);
            return;
        }
        String html = getString(format, links);
        SpannableStringBuilder builder = new SpannableStringBuilder(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html));
        for (URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            TextUtils.makeLinkClickable(builder, span, view.getContext());
        }
        view.setText(builder);
        view.setMovementMethod(TextUtils.LinkTouchMovementMethod.getInstance());
    }

    /**
     * Without a stream the user may have, the trial dialog is offered instead of a download that
     * can only fail. Otherwise the tap starts, pauses or resumes the download.
     */
    private void onDownloadClick() {
        int state = mBook.getState(getContext());
        if (state == Book.DOWNLOADED) {
            return;
        }
        if (mBook.getStreamUrl(getContext()) == null) {
            TrialInfoFragment dialog = new TrialInfoFragment();
            dialog.setArguments(new Bundle());
            dialog.show(getFragmentManager(), TrialInfoFragment.TAG);
            return;
        }
        getContext().startService(new Intent(getContext(), DownloadManager.class)
                .setAction(DownloadManager.ACTION_DOWNLOAD)
                .putExtra(DownloadManager.EXTRA_BOOK, mBook));
        // DownloadManager pauses a running download and starts any other.
        mLoadingIndicator.switchTo(state == Book.DOWNLOADING ? Book.PAUSED : Book.DOWNLOADING);
    }

    private void updateDownloadState() {
        mLoadingIndicator.switchTo(mBook.getState(getContext()));
        mLoadingIndicator.updateProgress(BooksManager.getInstance(getContext()).getDownloadProgress(mBook.getId()));
    }

    @Override
    public SpannableString getTitle() {
        // Returns null while the route gave no title and the book has not loaded.
        if (mBook.getTitle() == null) {
            return null;
        }
        SpannableString title = new SpannableString(mBook.getTitle());
        title.setSpan(new TypefaceSpan(getContext(), "Circe-Regular.otf"), 0, title.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }
}
