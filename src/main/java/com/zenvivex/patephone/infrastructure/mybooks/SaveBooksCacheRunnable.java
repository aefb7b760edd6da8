/*
 * Serializes a book list to JSON with Gson and overwrites the named file in app-private storage.
 * It is meant to run on a background executor, such as the one DownloadedBooksDataSource uses for
 * local.json.
 */
package com.zenvivex.patephone.infrastructure.mybooks;

import android.content.Context;

import com.zenvivex.patephone.infrastructure.models.Book;
import com.google.gson.Gson;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class SaveBooksCacheRunnable implements Runnable {
    private final List<Book> books;
    private final String filename;
    private final Context context;

    /**
     * Only the list reference is kept, so run writes whatever the list holds when it executes, not
     * what it held when the task was made.
     */
    SaveBooksCacheRunnable(List<Book> books, String filename, Context context) {
        this.books = books;
        this.filename = filename;
        this.context = context;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Gson gson = new Gson();
        String jsonString = gson.toJson(books);
        if (jsonString != null) {
            FileOutputStream outputStream = null;
            try {
                outputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                // Bytes use the platform default charset, and IOExceptions are ignored.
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
