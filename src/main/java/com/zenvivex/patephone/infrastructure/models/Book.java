/*
 * Models one audiobook from the API and derives display and playback data from its raw JSON
 * fields. Author entries are filtered by role into comma-separated name lists, optionally as HTML
 * links. The stream URL getters choose between the full, preview, free and ad streams using the
 * purchased flag and the User subscription checks, and prefix relative paths with the fixed API
 * host. Download state and local storage are keyed by the numeric id through BooksManager and
 * per-id app and cache directories. Equality and hashing use only the id, so instances from
 * different responses compare equal when their ids match.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.text.Html;
import android.text.TextUtils;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.storage.BooksManager;
import com.zenvivex.patephone.infrastructure.utils.Utils;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

@Keep
public class Book implements Serializable {
    /**
     * Download states compared with what BooksManager.getState returns for this id; isDownloaded
     * tests for DOWNLOADED.
     */
    public static final int REMOTE = 0;
    public static final int DOWNLOADING = 1;
    public static final int DOWNLOADED = 2;
    public static final int PAUSED = 3;

    /**
     * The same manifest name appears as a literal in the ad stream path built by getStreamUrl.
     */
    public static final String MANIFEST_FILENAME = "fileList.m3u8";
    private static final long serialVersionUID = 2787516188735251485L;

    private int id;
    private String title;
    private String publish;
    private String description;
    private int duration;
    @SerializedName("file_size")
    private long fileSize;

    private boolean purchased;
    private List<Image> images;
    private List<Author> authors;

    @SerializedName("free_stream_url")
    private String freeStreamUrl;
    @SerializedName("free_period_end")
    private long freeUntilTimestamp;
    @SerializedName("preview_stream_url")
    private String previewStreamUrl;
    @SerializedName("stream_url")
    private String streamUrl;

    /**
     * Builds a stub with only id and title set. Every other field keeps its default, so the list
     * getters return null and purchased is false.
     */
    public static Book newInstance(final int id, final String title) {
        final Book book = new Book();
        book.id = id;
        book.title = title;

        return book;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public List<Image> getImages() {
        return images;
    }

    public String getAuthorsAsString(Context context) {
        return getAuthorsAsStringByRole("author", false, context);
    }

    public String getAuthorsAsString(final boolean makeLinks, Context context) {
        return getAuthorsAsStringByRole("author", makeLinks, context);
    }

    public String getPublishersAsString(final boolean makeLinks, Context context) {
        return getAuthorsAsStringByRole("publisher", makeLinks, context);
    }

    public String getReadersAsString(final boolean makeLinks, Context context) {
        return getAuthorsAsStringByRole("reader", makeLinks, context);
    }

    /**
     * Lists at most two non-empty names whose role abbr equals the given role, joined by ", ". The
     * localized "others" suffix is added once a second name is listed, if the whole authors list,
     * counting every role, has more than two entries. Links use an "author/<id>/<name>" href.
     */
    private String getAuthorsAsStringByRole(final String role, final boolean makeLinks, Context context) {
        StringBuilder result = new StringBuilder();
        int added = 0;

        if (authors != null) {
            for (Author author : authors) {
                // Entries with no role or with another abbr are skipped, so a publisher never
                // shows up in the author line.
                if (author.getRole() == null || !role.equals(author.getRole().abbr)) {
                    continue;
                }

                final String name = author.getName();

                if (name == null || name.length() <= 0) {
                    continue;
                }

                // The first name is written without a separator, and each later one gets ", " in
                // front. For example, authors A and B give "A, B", or with links two anchor tags
                // joined by ", ".
                if (result.length() == 0) {
                    if (makeLinks) {
                        result.append("<a href=\"author/").append(author.getId()).append("/")
                                .append(name).append("\">").append(name).append("</a>");
                    } else {
                        result.append(name);
                    }
                } else {
                    if (makeLinks) {
                        result.append(", ").append("<a href=\"author/").append(author.getId())
                                .append("/").append(name).append("\">").append(name).append("</a>");
                    } else {
                        result.append(", ").append(name);
                    }
                }
                added++;
                // At most two names are listed; the rest are summarised
                if (added >= 2) {
                    // This counts the whole authors list, not just the matching roles. With two
                    // authors and one reader, three entries in all, the author line reads "A, B"
                    // plus the others suffix.
                    if (authors.size() > 2) {
                        result.append(" ").append(context.getString(R.string.others));
                    }
                    break;
                }
            }
        }
        return result.toString();
    }

    /**
     * Converts the HTML description to plain text. From Android N on, the legacy mode flag is
     * passed; older releases use the one-argument overload. A null description returns null.
     */
    public String getDescription() {
        if (description != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY).toString();
            } else {
                return Html.fromHtml(description).toString();
            }
        } else {
            return null;
        }
    }

    public String getStreamUrl(Context context) {
        // Subscribers and buyers get streamUrl: unchanged when absolute, after the API host when
        // relative, and null when streamUrl is null. Everyone else gets a URL only when
        // previewStreamUrl is set and the user has an ads subscription.
        if (User.getInstance(context).hasSubscription() || this.purchased) {
            if (this.streamUrl != null) {
                final Uri fullUri = Uri.parse(this.streamUrl);

                if (fullUri.isAbsolute()) {
                    return this.streamUrl;
                }

                return "https://api.streaming.example" + this.streamUrl;
            }
        } else if (previewStreamUrl != null) {
            final Uri previewUri = Uri.parse(this.previewStreamUrl);
            String host = "https://api.streaming.example";

            // Only the scheme and authority of an absolute preview URL are kept, and its path is
            // replaced by the ad manifest path. For example, id 7 gives host plus
            // "/stream/hls/ad/7/fileList.m3u8".
            if (previewUri.isAbsolute()) {
                host = new Uri.Builder()
                        .scheme(previewUri.getScheme())
                        .encodedAuthority(previewUri.getEncodedAuthority())
                        .build()
                        .toString();
            }

            if (User.getInstance(context).hasAdsSubscription()) {
                return host + "/stream/hls/ad/" + id + "/fileList.m3u8";
            }
        }
        return null;
    }

    /**
     * Returns an absolute preview URL unchanged and puts the API host before a relative one.
     */
    public String getPreviewStreamUrl() {
        Uri previewUri = Uri.parse(previewStreamUrl);

        if (previewUri.isAbsolute()) {
            return previewStreamUrl;
        }
        return "https://api.streaming.example" + previewStreamUrl;
    }

    /**
     * True only for a non-empty free URL whose end time is still after the current time when this
     * is called.
     */
    public boolean isFreeStreamAvailable() {
        return freeStreamUrl != null && freeStreamUrl.length() > 0 && getFreeUntil().after(new Date());
    }

    /**
     * Same absolute-or-prefixed rule as the preview URL.
     */
    public String getFreeStreamUrl() {
        Uri freeUri = Uri.parse(this.freeStreamUrl);
        if (freeUri.isAbsolute()) {
            return this.freeStreamUrl;
        }
        return "https://api.streaming.example" + this.freeStreamUrl;
    }

    public Date getFreeUntil() {
        return new Date(freeUntilTimestamp);
    }

    public String getPublish() {
        return publish;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isDownloaded(Context context) {
        return BooksManager.getInstance(context).getState(id) == DOWNLOADED;
    }

    public int getState(Context context) {
        return BooksManager.getInstance(context).getState(id);
    }

    /**
     * Any one of three conditions is enough: a non-empty streamUrl together with a subscription,
     * an ads subscription alone, or a purchase. Unlike getStreamUrl, the ads case here does not
     * check for a preview URL.
     */
    public boolean isFullStreamAvailable(Context context) {
        return (!TextUtils.isEmpty(streamUrl) && User.getInstance(context).hasSubscription())
                || User.getInstance(context).hasAdsSubscription() || purchased;
    }

    /**
     * A private app directory named after the id, which Context.getDir creates if it is missing.
     * removeContents deletes it together with the cache directory of the same name.
     */
    public File getDirectory(Context context) {
        return context.getDir(Integer.toString(id), Context.MODE_PRIVATE);
    }

    public File getCacheDirectory(Context context) {
        File cacheDir = context.getCacheDir();
        // The File is only built here; this method does not create the directory.
        return new File(cacheDir.getPath() + File.separator + Integer.toString(id));
    }

    public void removeContents(Context context) {
        Utils.deleteRecursively(getDirectory(context));
        Utils.deleteRecursively(getCacheDirectory(context));
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof Book) {
            return id == ((Book) obj).id;
        }

        return false;
    }

    /**
     * Converts bytes to binary megabytes, for example 5242880 bytes gives 5.0.
     */
    public double getSizeInMegabytes() {
        return fileSize / 1024d / 1024d;
    }

    @Override
    public int hashCode() {
        // Uses only id, consistent with equals, and folds the high 16 bits into the low ones. For
        // example, id 65537 (0x10001) gives 65537 ^ 1 = 65536.
        return id ^ (id >>> 16);
    }
}
