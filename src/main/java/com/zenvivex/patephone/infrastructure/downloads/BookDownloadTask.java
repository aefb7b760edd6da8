/*
 * Downloads a book for offline use: fetches its HLS playlist into the book's directory unless a
 * non-empty copy is already there, parses it, then stores every segment beside it. Each segment is
 * moved from the cache directory when a usable copy exists there, kept when a non-empty file is
 * already in the book directory, and downloaded otherwise. doInBackground records the book ID and
 * percentage in fields, and the main-thread callbacks read them to send local broadcasts. Every
 * failure is logged and turned into a false result rather than thrown.
 */
package com.zenvivex.patephone.infrastructure.downloads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.zenvivex.patephone.infrastructure.models.Book;
import com.zenvivex.patephone.infrastructure.models.User;
import com.zenvivex.patephone.infrastructure.utils.Logger;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.util.UriUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Task that downloads a book's HLS playlist and its segments
 * and reports progress and completion through local broadcasts
 */
final class BookDownloadTask extends AsyncTask<Book, Integer, Boolean> {

    /**
     * Number of segments that must actually be downloaded before a progress broadcast is sent;
     * segments that are reused do not count.
     */
    private static final int PROGRESS_REPORT_DELTA = 30;

    /**
     * Cleared in onPostExecute, so the task must not be run a second time after it finishes.
     */
    private Context mContext;

    /**
     * Percentage of playlist segments handled so far, from 0 to 100; it stays 0 when the playlist
     * has no segments.
     */
    private int mProgress;
    /**
     * Set at the start of doInBackground, before any broadcast that reads it.
     */
    private int mBookId;

    /**
     * Constructor
     * @param context used for the book's directories, user data and broadcasts
     */
    BookDownloadTask(Context context) {
        mContext = context;
    }

    @Override
    protected Boolean doInBackground(Book... params) {
        Book book = params[0];
        if (book == null) {
            return false;
        }
        // Stored first so that a failure later still reports the correct book in the finish
        // broadcast.
        mBookId = book.getId();
        InputStream inputStream = null;
        BufferedOutputStream os = null;
        try {
            File playlistFile = new File(book.getDirectory(mContext), Book.MANIFEST_FILENAME);

            String url = book.getStreamUrl(mContext);

            // A missing or zero-length playlist means there is no usable copy, so it is fetched.
            // Otherwise the saved file is parsed and no network request is made.
            if (!playlistFile.exists() || (playlistFile.length() <= 0)) {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestProperty("X-CLIENT-IDENTIFIER", "patephone_de_android");
                connection.setRequestProperty("X-APPSFLYER-UID", Utils.APPSFLYER_UID);
                User user = User.getInstance(mContext);
                if (user.getAccessToken() != null) {
                    connection.setRequestProperty("X-AUTH-TOKEN", user.getAccessToken());
                }
                // The ad token is sent only when the user has no subscription and the book was not
                // bought.
                if (!user.hasSubscription() && !book.isPurchased()) {
                    String adToken = user.getAdToken();
                    if (adToken != null && adToken.length() > 0) {
                        connection.setRequestProperty("X-AD-TOKEN", adToken);
                    }
                }
                if (Utils.AD_ID != null) {
                    connection.setRequestProperty("X-AD-ID", Utils.AD_ID);
                }
                if (Utils.DEVICE_ID != null) {
                    connection.setRequestProperty("X-DEVICE-ID", Utils.DEVICE_ID);
                }
                inputStream = connection.getInputStream();
                os = new BufferedOutputStream(new FileOutputStream(playlistFile));
                byte[] buffer = new byte[1024];
                int bytesRead;
                try {
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        os.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    os.close();
                } catch (IOException e) {
                    // A playlist cut off midway is deleted, so the next run fetches it again.
                    playlistFile.delete();
                    // Rethrown so the outer IOException handler logs it and the task returns
                    // false.
                    throw e;
                }
            }
            inputStream = new FileInputStream(playlistFile);
            // The stream URL is passed as the base URI, so segment URLs that are relative resolve
            // against it.
            HlsMediaPlaylist playlist = (HlsMediaPlaylist) new HlsPlaylistParser()
                    .parse(Uri.parse(url), inputStream);
            List<HlsMediaPlaylist.Segment> segments = playlist.segments;
            inputStream.close();

            File bookDirectory = book.getDirectory(mContext);
            File cacheDirectory = book.getCacheDirectory(mContext);
            // Both directories are created here, because the segments that follow are moved or
            // written into them.
            if (!bookDirectory.exists()) {
                bookDirectory.mkdirs();
            }
            if (!cacheDirectory.exists()) {
                cacheDirectory.mkdirs();
            }

            // A double, so that index / size below is not integer division.
            double size = segments.size();
            int counter = 0;
            int index = 0;

            for (HlsMediaPlaylist.Segment segment : segments) {
                Uri chunkUri = UriUtil.resolveToUri(playlist.baseUri, segment.url);
                String chunkFileName = chunkUri.getLastPathSegment();
                // Any cache file whose name begins with the segment's file name is a candidate.
                // The first one that is a regular, non-empty file is moved into the book
                // directory.
                File[] oldChunks = cacheDirectory.listFiles((dir, name) -> name.startsWith(chunkFileName));
                File oldChunk = null;
                if (oldChunks != null) {
                    for (File chunk : oldChunks) {
                        if (!chunk.isDirectory() && (chunk.length() > 0)) {
                            oldChunk = chunk;
                            break;
                        }
                    }
                }
                // When no cached copy exists, or the rename fails, the book directory is checked
                // instead. A non-empty file there is taken as a finished segment, and an empty one
                // is deleted and fetched again.
                if ((oldChunk == null) || !oldChunk.renameTo(new File(bookDirectory, chunkFileName))) {
                    File chunkFile = new File(bookDirectory, chunkFileName);
                    boolean shouldDownload = true;
                    if (chunkFile.exists()) {
                        if (chunkFile.length() != 0) {
                            shouldDownload = false;
                        } else {
                            chunkFile.delete();
                        }
                    }
                    if (shouldDownload) {
                        downloadChunk(chunkUri.toString(), chunkFile);
                    } else {
                        // Cancels the increment below, so reused segments do not move the report
                        // counter.
                        counter--;
                    }
                } else {
                    counter--;
                }
                counter++;
                index++;
                // For example, after the 3rd of 8 segments, 3 / 8.0 * 100 = 37.5, which truncates
                // to 37.
                mProgress = (int) (index / size * 100);
                // With 100 segments that all need downloading, progress is published at 30, 60 and
                // 90; the final value only goes out in the finish broadcast.
                if (counter >= PROGRESS_REPORT_DELTA) {  // report progress each PROGRESS_REPORT_DELTA downloaded segments
                    publishProgress(mProgress);
                    counter = 0;
                }
                // Checked after each segment, so cancelling takes effect once the segment in
                // progress is done. The loop then exits and doInBackground still returns true.
                // AsyncTask then runs onCancelled rather than onPostExecute.
                if (isCancelled()) {  // stop if task was cancelled
                    break;
                }
            }
        } catch (MalformedURLException e) {
            Logger.errorLog(this, "Failed to download book (malformed URL): " + e);
            return false;
        } catch (ParserException e) {
            Logger.errorLog(this, "Failed to download book (failed to parse manifest): " + e);
            return false;
        } catch (IOException e) {
            Logger.errorLog(this, "Failed to download book (I/O failure): " + e);
            return false;
        } catch (NullPointerException e) {
            Logger.errorLog(this, "Failed to download book (null pointer exception): " + e);
            return false;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.warningLog(this, "Failed to close output stream: " + e);
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.warningLog(this, "Failed to close input stream: " + e);
                }
            }
        }
        return true;
    }

    /**
     * Sends the same identification headers as the playlist request, then streams the response
     * body into chunkFile. Any IOException, from connecting or from copying, reaches the caller
     * and ends the whole book download.
     */
    private void downloadChunk(String downloadUrl, File chunkFile) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        connection.setRequestProperty("X-CLIENT-IDENTIFIER", "patephone_de_android");
        connection.setRequestProperty("X-APPSFLYER-UID", Utils.APPSFLYER_UID);
        User user = User.getInstance(mContext);
        if (user.getAccessToken() != null) {
            connection.setRequestProperty("X-AUTH-TOKEN", user.getAccessToken());
        }
        if (!user.hasSubscription()) {
            String adToken = user.getAdToken();
            if (adToken != null && adToken.length() > 0) {
                connection.setRequestProperty("X-AD-TOKEN", adToken);
            }
        }
        if (Utils.AD_ID != null) {
            connection.setRequestProperty("X-AD-ID", Utils.AD_ID);
        }
        if (Utils.DEVICE_ID != null) {
            connection.setRequestProperty("X-DEVICE-ID", Utils.DEVICE_ID);
        }
        BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
        try {
            // Opened inside the try, so that a failure to create the file also deletes it and
            // still closes the network stream.
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(chunkFile));
            try {
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A segment cut off midway is deleted, since the next run keeps any non-empty one as
            // complete.
            chunkFile.delete();
            throw e;
        } finally {
            in.close();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the main thread with the value passed to publishProgress.
        int progress = values[0];
        Intent intent = new Intent(DownloadManager.PROGRESS_CHANGED);
        intent.putExtra(DownloadManager.EXTRA_BOOK_ID, mBookId);
        intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_PROGRESS, progress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    protected void onPostExecute(Boolean downloaded) {
        Intent intent = new Intent(DownloadManager.DOWNLOAD_FINISHED);
        // downloaded is false on any logged failure. mProgress tells how far the task got before
        // it stopped.
        intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_STATUS, downloaded);
        intent.putExtra(DownloadManager.EXTRA_BOOK_ID, mBookId);
        intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_PROGRESS, mProgress);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        // Drops the context reference once the last broadcast has been sent.
        mContext = null;
    }

    /**
     * Returns current download progress of the book
     * @return book's download progress [0; 100]
     */
    public int getProgress() {
        // Written by the background thread after each segment, so the value can lag behind the
        // real state.
        return mProgress;
    }

    /**
     * Returns books' ID of this {@link BookDownloadTask}
     * @return book's ID
     */
    public int getBookId() {
        return mBookId;
    }

}
