/*
 * A Gson-filled model whose getters never return null for the description or the books: a missing
 * description comes back as an empty string, and a missing book list as an empty list.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson-filled collection of books with an HTML description.
 */
@Keep
public class Collection implements Serializable {

  private static final long serialVersionUID = -6178123094217341250L;

  private int id;
  private String name;
  private String description;
  private List<Book> books;

  /**
   * Builds a stub with only the id and name set.
   */
  public static Collection newInstance(final int id, final String name) {
    final Collection collection = new Collection();
    collection.id = id;
    collection.name = name;

    return collection;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description == null ? "" : description;
  }

  public List<Book> getBooks() {
    // The list created here is stored on the object, so books a caller adds to it stay with this
    // collection.
    if (books == null) {
      books = new ArrayList<>();
    }
    return books;
  }
}
