/*
 * One banner as parsed from JSON: a route string, a list of images and a linked Book. Each is
 * exposed through a getter, and no setters exist.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.List;

@Keep
public class Banner implements Serializable {

    private static final long serialVersionUID = 8338945018234777759L;

    private String route;
    private List<Image> images;
    private Book book;

    public String getRoute() {
        return route;
    }

    public List<Image> getImages() {
        return images;
    }

    public Book getBook() {
        return book;
    }
}
