/*
 * Reads book lists and the current book from JSON files in the app's private storage with Gson,
 * writes the current book on a single background thread, and deletes files on request. The
 * book-list files are written through SaveBooksCacheRunnable, and the file names are shared with
 * the data sources: local.json backs the downloaded list, while viewed.json and cloud.json are
 * read by the migrate methods, which delete them once their books reach the server. Failed reads
 * do not throw: lists come back empty and the current book comes back null.
 */
package com.zenvivex.patephone.infrastructure.mybooks;

import android.content.Context;
import android.support.annotation.NonNull;

import com.zenvivex.patephone.infrastructure.models.Book;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class MyBooksHelper {
    static final String VIEWED_FILE_NAME = "viewed.json";
    static final String CLOUD_FILE_NAME = "cloud.json";
    static final String LOCAL_FILE_NAME = "local.json";

    private static final String CURRENT_BOOK_FILE_NAME = "current.json";
    private static volatile MyBooksHelper instance;
    /**
     * Single thread, so queued current-book writes run one at a time in submission order, and the
     * book from the last call is the one left on disk.
     */
    private final ExecutorService mPoolExecutor;

    public static MyBooksHelper getInstance() {
        if (instance == null) {
            synchronized (MyBooksHelper.class) {
                if (instance == null) {
                    instance = new MyBooksHelper();
                }
            }
        }
        return instance;
    }

    private MyBooksHelper() {
        mPoolExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * The boolean result of deleteFile is ignored, so a missing file is not treated as an error.
     */
    void removeFile(@NonNull String fileName, @NonNull Context context) {
        context.deleteFile(fileName);
    }

    @Deprecated
    @NonNull
    public List<Book> loadViewedBooks(Context context) {
        return loadBooks(VIEWED_FILE_NAME, context);
    }

    @Deprecated
    @NonNull
    public List<Book> loadListenedBooks(Context context) {
        return loadBooks(CLOUD_FILE_NAME, context);
    }

    List<Book> loadDownloadedBooks(Context context) {
        return loadBooks(LOCAL_FILE_NAME, context);
    }

    /**
     * Any failure, from a missing file to malformed JSON, is caught and, like a null Gson result,
     * turns into an empty list, so callers never need a null check.
     */
    @NonNull
    private List<Book> loadBooks(String filename, Context context) {
        List<Book> books;

        InputStreamReader inputStreamReader = null;
        try {
            FileInputStream inputStream = context.openFileInput(filename);
            inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            // The anonymous TypeToken subclass keeps the generic type, so Gson builds an ArrayList
            // of Book rather than a list of untyped maps.
            Type type = new TypeToken<ArrayList<Book>>() {
            }.getType();
            books = new Gson().fromJson(bufferedReader, type);
        } catch (Throwable t) {
            books = null;
        } finally {
            // Closing the reader also closes the file stream beneath it; if opening failed, the
            // reader is still null and there is nothing to close.
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                }
            }
        }
        return books == null ? new ArrayList<Book>() : books;
    }

    /**
     * Unlike loadBooks, this returns null when the file is missing or unreadable, so callers must
     * handle null.
     */
    public Book getCurrentBook(Context context) {
        Book book;

        InputStreamReader inputStreamReader = null;
        try {
            FileInputStream inputStream = context.openFileInput(CURRENT_BOOK_FILE_NAME);
            inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            Type type = new TypeToken<Book>() {
            }.getType();
            book = new Gson().fromJson(bufferedReader, type);
        } catch (Throwable t) {
            book = null;
        } finally {
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                }
            }
        }
        return book;
    }

    /**
     * Returns at once; the write happens later on mPoolExecutor, and a rejected task is dropped
     * without notice.
     */
    public void setCurrentBook(Book book, Context context) {
        Runnable runnable = new SetCurrentBookRunnable(book, context);
        try {
            mPoolExecutor.execute(runnable);
        } catch (RejectedExecutionException ignored) {
        }
    }

    private final class SetCurrentBookRunnable implements Runnable {
        private final Book book;
        private final Context context;

        SetCurrentBookRunnable(Book book, Context context) {
            this.book = book;
            this.context = context;
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            Gson gson = new Gson();
            String jsonString = gson.toJson(book);
            if (jsonString != null) {
                FileOutputStream outputStream = null;
                try {
                    // MODE_PRIVATE replaces any earlier contents. The bytes use the platform
                    // default charset, matching the InputStreamReader in getCurrentBook, and write
                    // errors are swallowed, so the caller gets no sign of a failed save.
                    outputStream = context.openFileOutput(CURRENT_BOOK_FILE_NAME, Context.MODE_PRIVATE);
                    outputStream.write(jsonString.getBytes());
                } catch (IOException ignored) {
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
    }
}
