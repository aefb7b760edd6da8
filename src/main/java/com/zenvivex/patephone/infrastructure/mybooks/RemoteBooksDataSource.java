/*
 * Keeps one shared list that merges the user's purchased books with the server's listened
 * playlist, and changes that playlist through the API. Once update has an activity and a token, it
 * fetches purchases, replacing the list, then chains to loadListenedBooks, which appends the
 * playlist and calls the listener at the end. add and remove call the server and then reuse
 * loadListenedBooks to refresh. Requests go out only with an access token; add requests a new user
 * first when there is none. migrate moves books from the local cloud.json file onto the playlist.
 */
package com.zenvivex.patephone.infrastructure.mybooks;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.zenvivex.patephone.PatephoneApplication;
import com.zenvivex.patephone.infrastructure.api.ApiManager;
import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.PlaylistResponse;
import com.zenvivex.patephone.infrastructure.models.RemoteResponse;
import com.zenvivex.patephone.infrastructure.models.SalesResponse;
import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.infrastructure.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RemoteBooksDataSource extends MyBooksDataSource {
    private static volatile RemoteBooksDataSource instance;

    public static RemoteBooksDataSource getInstance() {
        if (instance == null) {
            synchronized (RemoteBooksDataSource.class) {
                if (instance == null) {
                    instance = new RemoteBooksDataSource();
                }
            }
        }
        return instance;
    }

    @Override
    public void add(final Book book, @Nullable final BooksLoadedListener listener) {
        AppCompatActivity activity = PatephoneApplication.getCurrentActivity();
        // Offline or without a foreground activity, nothing happens and the listener is not
        // called.
        if (activity == null || !Utils.isNetworkAvailable(false, activity)) return;
        User user = User.getInstance(activity);
        if (TextUtils.isEmpty(user.getAccessToken())) {
            // With no token, a new user is requested first, and add runs again only if that
            // request reports success.
            user.requestNewUser(requested -> {
                if (requested) add(book, listener);
            }, activity);
        } else {
            ApiManager.getInstance().getService().addToPlaylist(book.getId(), LISTENED_PLAYLIST, "", new Callback<RemoteResponse>() {
                @Override
                public void success(RemoteResponse remoteResponse, Response response) {
                    // The list changes only after the server confirms, and then only the listened
                    // playlist is reloaded and appended, so purchased books already in the list
                    // stay. A failed request leaves the list as it was.
                    if (remoteResponse.isSuccess()) {
                        loadListenedBooks(listener);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }
    }

    @Override
    public void remove(final Book book, @Nullable final BooksLoadedListener listener) {
        AppCompatActivity activity = PatephoneApplication.getCurrentActivity();
        if (activity == null || !Utils.isNetworkAvailable(false, activity)) return;
        // The index is kept so a failed request can put the book back where it was: removing C
        // from [A, B, C] saves 2, and a failure reinserts C at 2.
        final int index = mBooks.indexOf(book);
        mBooks.remove(book);
        User user = User.getInstance(activity);
        // Without a token, the book stays removed locally and no request is sent.
        if (TextUtils.isEmpty(user.getAccessToken())) return;
        ApiManager.getInstance().getService().removeFromPlaylist(book.getId(), LISTENED_PLAYLIST, new Callback<RemoteResponse>() {
            @Override
            public void success(RemoteResponse remoteResponse, Response response) {
                // If the server answers without success, the book is not restored and the listener
                // is not called.
                if (remoteResponse.isSuccess()) {
                    loadListenedBooks(listener);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A book that was not in the list gives -1, and nothing is added back on failure.
                if (index != -1) {
                    mBooks.add(index, book);
                    if (listener != null) {
                        listener.onBooksLoaded();
                    }
                }
            }
        });
    }

    @Override
    public void update(@Nullable BooksLoadedListener listener) {
        AppCompatActivity activity = PatephoneApplication.getCurrentActivity();
        if (activity == null) return;
        String token = User.getInstance(activity).getAccessToken();
        if (TextUtils.isEmpty(token)) return;
        loadPurchasedBooks(listener);
    }

    /**
     * Purchases replace the list only on a successful response that carries books. Whatever the
     * outcome, the listened playlist is loaded next, so the listener still fires once that second
     * request ends.
     */
    private void loadPurchasedBooks(@Nullable final BooksLoadedListener listener) {
        ApiManager.getInstance().getService().getPurchasedBooks(new Callback<SalesResponse>() {
            @Override
            public void success(SalesResponse salesResponse, Response response) {
                if (salesResponse.isSuccess()) {
                    List<Book> fetchedBooks = salesResponse.getBooks();
                    if (fetchedBooks != null) {
                        mBooks.clear();
                        mBooks.addAll(fetchedBooks);
                    }
                }
                loadListenedBooks(listener);
            }

            @Override
            public void failure(RetrofitError error) {
                loadListenedBooks(listener);
            }
        });
    }

    private void loadListenedBooks(@Nullable final BooksLoadedListener listener) {
        ApiManager.getInstance().getService().getBooks(LISTENED_PLAYLIST, new Callback<PlaylistResponse>() {
            @Override
            public void success(PlaylistResponse playlistResponse, Response response) {
                if (playlistResponse.isSuccess()) {
                    List<Book> fetchedBooks = playlistResponse.getBooks();
                    if (fetchedBooks != null) {
                        // The list isn't cleared here, so these books can repeat ones already
                        // present from purchases or an earlier load; Utils.removeDuplicates is
                        // applied after the append.
                        mBooks.addAll(fetchedBooks);
                    }
                }
                Utils.removeDuplicates(mBooks);
                if (listener != null) {
                    listener.onBooksLoaded();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (listener != null) {
                    listener.onBooksLoaded();
                }
            }
        });
    }

    /**
     * Works with any Context, not just the current activity. The file's books are added to the
     * list even without a token, before any upload.
     */
    public void migrate(@NonNull Context context) {
        List<Book> remoteBooks = MyBooksHelper.getInstance().loadListenedBooks(context);
        mBooks.addAll(remoteBooks);
        User user = User.getInstance(context);
        if (TextUtils.isEmpty(user.getAccessToken())) return;
        if (remoteBooks.size() > 0) {
            // The reversal comes after addAll has copied the elements, so the list keeps the file
            // order while the requests are issued in reverse.
            Collections.reverse(remoteBooks);
            // The file goes once every book has reached the server. After a failure it stays, and
            // the next migration sends its books again.
            final AtomicInteger pending = new AtomicInteger(remoteBooks.size());
            for (final Book book : remoteBooks) {
                ApiManager.getInstance().getService().addToPlaylist(book.getId(), LISTENED_PLAYLIST, "", new Callback<RemoteResponse>() {
                    @Override
                    public void success(RemoteResponse remoteResponse, Response response) {
                        // Only successful responses decrement the counter: with three books it
                        // goes 3, 2, 1, 0, and the third confirmation deletes cloud.json.
                        if (remoteResponse.isSuccess() && pending.decrementAndGet() == 0) {
                            MyBooksHelper.getInstance().removeFile(MyBooksHelper.CLOUD_FILE_NAME, context);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
        } else {
            // A missing, empty or unreadable cloud.json loads as an empty list, so the file is
            // deleted straight away.
            MyBooksHelper.getInstance().removeFile(MyBooksHelper.CLOUD_FILE_NAME, context);
        }
    }
}
