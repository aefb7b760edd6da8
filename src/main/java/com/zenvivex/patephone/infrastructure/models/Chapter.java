/*
 * One chapter marker with a display name and a timecode string. getTime converts that string
 * through TimeFormatter.stringToTimeStamp on every call, and nothing is cached.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import com.zenvivex.patephone.infrastructure.utils.TimeFormatter;

import java.io.Serializable;

@Keep
public class Chapter implements Serializable {

    private static final long serialVersionUID = -3642962921736556204L;

    private String name;
    private String timecode;

    public String getName() {
        return this.name;
    }

    public long getTime() {
        return TimeFormatter.stringToTimeStamp(timecode);
    }

}
