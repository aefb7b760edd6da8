/*
 * Reads the books list nested inside the playlist JSON object. The private inner Playlist class
 * gives Gson that nesting, and getBooks reaches through it.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@Keep
public class PlaylistResponse extends RemoteResponse {

    @SerializedName("playlist")
    private Playlist playlist;

    public List<Book> getBooks() {
        return playlist.books;
    }

    private class Playlist implements Serializable {
        @SerializedName("books")
        private List<Book> books;
    }
}
