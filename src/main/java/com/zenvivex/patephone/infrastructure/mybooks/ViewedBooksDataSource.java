/*
 * Mirrors the server's history playlist in one shared list: update replaces the list with the
 * playlist, and add and remove change the playlist on the server, then call update to reload it.
 * Requests need a current activity and an access token, and add and remove also need a network
 * connection; add requests a new user first when there is no token. migrate moves books from the
 * local viewed.json file onto the playlist.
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
import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.infrastructure.utils.Utils;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ViewedBooksDataSource extends MyBooksDataSource {
    private static volatile ViewedBooksDataSource instance;

    /**
     * Double-checked locking; the volatile field makes the finished instance visible to threads
     * that skip the lock.
     */
    public static ViewedBooksDataSource getInstance() {
        if (instance == null) {
            synchronized (ViewedBooksDataSource.class) {
                if (instance == null) {
                    instance = new ViewedBooksDataSource();
                }
            }
        }
        return instance;
    }

    @Override
    public void add(final Book book, @Nullable final BooksLoadedListener listener) {
        AppCompatActivity activity = PatephoneApplication.getCurrentActivity();
        // Offline or without an activity, the call returns without touching the list or the
        // listener.
        if (activity == null || !Utils.isNetworkAvailable(false, activity)) return;
        User user = User.getInstance(activity);
        if (TextUtils.isEmpty(user.getAccessToken())) {
            // add is retried only when the new-user request reports success.
            user.requestNewUser(requested -> {
                if (requested) add(book, listener);
            }, activity);
        } else {
            ApiManager.getInstance().getService().addToPlaylist(book.getId(), HISTORY_PLAYLIST, "", new Callback<RemoteResponse>() {
                @Override
                public void success(RemoteResponse remoteResponse, Response response) {
                    // The list changes only after the server confirms, through a full reload; a
                    // failed request leaves both the list and the listener untouched.
                    if (remoteResponse.isSuccess()) {
                        update(listener);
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
        // The book is removed locally before the request, and the saved index restores it to its
        // old position on failure; for example, removing B from [A, B, C] saves 1.
        final int index = mBooks.indexOf(book);
        mBooks.remove(book);
        User user = User.getInstance(activity);
        // Without a token, the local removal stands and the server is never told.
        if (TextUtils.isEmpty(user.getAccessToken())) return;
        ApiManager.getInstance().getService().removeFromPlaylist(book.getId(), HISTORY_PLAYLIST, new Callback<RemoteResponse>() {
            @Override
            public void success(RemoteResponse remoteResponse, Response response) {
                // A response without success leaves the book removed and the listener uncalled.
                if (remoteResponse.isSuccess()) {
                    update(listener);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // -1 means the book was not in the list, so there is nothing to restore.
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
    public void update(@Nullable final BooksLoadedListener listener) {
        AppCompatActivity activity = PatephoneApplication.getCurrentActivity();
        // Without an activity or a token, this returns before any request, and the listener is not
        // called.
        if (activity == null) return;
        String token = User.getInstance(activity).getAccessToken();
        if (TextUtils.isEmpty(token)) return;
        ApiManager.getInstance().getService().getBooks(HISTORY_PLAYLIST, new Callback<PlaylistResponse>() {
            @Override
            public void success(PlaylistResponse playlistResponse, Response response) {
                // The list is replaced only when the response succeeds and carries books, so a
                // failed reply or one without books keeps the last list; the listener fires either
                // way.
                if (playlistResponse.isSuccess()) {
                    List<Book> fetchedBooks = playlistResponse.getBooks();
                    if (fetchedBooks != null) {
                        mBooks.clear();
                        mBooks.addAll(fetchedBooks);
                    }
                }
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

    public void migrate(@NonNull Context context) {
        // Any Context works here. The file's books join the list even without a token.
        List<Book> remoteBooks = MyBooksHelper.getInstance().loadViewedBooks(context);
        mBooks.addAll(remoteBooks);
        User user = User.getInstance(context);
        if (TextUtils.isEmpty(user.getAccessToken())) return;
        if (remoteBooks.size() > 0) {
            // The reversal comes after addAll has copied the elements, so the list keeps the file
            // order while the requests go out in reverse.
            Collections.reverse(remoteBooks);
            // The file goes once every book has reached the server. After a failure it stays, and
            // the next migration sends its books again.
            final AtomicInteger pending = new AtomicInteger(remoteBooks.size());
            for (final Book book : remoteBooks) {
                ApiManager.getInstance().getService().addToPlaylist(book.getId(), HISTORY_PLAYLIST, "", new Callback<RemoteResponse>() {
                    @Override
                    public void success(RemoteResponse remoteResponse, Response response) {
                        // Only successful responses decrement the counter: with two books it goes
                        // 2, 1, 0, and the second confirmation deletes viewed.json.
                        if (remoteResponse.isSuccess() && pending.decrementAndGet() == 0) {
                            MyBooksHelper.getInstance().removeFile(MyBooksHelper.VIEWED_FILE_NAME, context);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
        } else {
            // A missing, empty or unreadable viewed.json loads as an empty list, so the file is
            // deleted at once.
            MyBooksHelper.getInstance().removeFile(MyBooksHelper.VIEWED_FILE_NAME, context);
        }
    }
}
