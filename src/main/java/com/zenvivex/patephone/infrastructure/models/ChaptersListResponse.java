/*
 * Holds a book's chapter list and answers lookups on it. getChapterIndexForTime maps a position to
 * a chapter index, getChapter returns one chapter after a size check, and getNumberOfChapters
 * returns the list size.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import java.util.List;

@Keep
public class ChaptersListResponse extends RemoteResponse {

    private static final long serialVersionUID = -4382902590684807634L;

    private List<Chapter> chapters;

    public List<Chapter> getChapters() {
        return chapters;
    }

    /**
     * Walks adjacent pairs and returns the first chapter whose start is at or before timeMillis
     * while the next one starts after it. If no pair matches, the last index is returned, or -1
     * for an empty list. For example, with starts 0, 100 and 200, time 150 gives 1 and time 250
     * gives 2.
     */
    public int getChapterIndexForTime(long timeMillis) {
        int index = -1;
        if (chapters.size() > 0) {
            Chapter previousChapter = chapters.get(0);
            index = 0;
            for (int i = 1; i < chapters.size(); i++) {
                Chapter chapter = chapters.get(i);
                if (chapter.getTime() > timeMillis && previousChapter.getTime() <= timeMillis) {
                    return index;
                }
                previousChapter = chapter;
                index = i;
            }
        }
        return index;
    }

    public Chapter getChapter(int index) {
        if (chapters.size() > 0) {
            // An index at or past the end returns null.
            if (index < chapters.size()) {
                return chapters.get(index);
            }
        }
        return null;
    }

    public int getNumberOfChapters() {
        return chapters.size();
    }

}
