/*
 * A genre as parsed from JSON, with its book count, a flag for subgenres, its group and an
 * optional list of books. getPrimaryBook returns the first of those books. The public
 * isFirstInGroup flag is not read from any key and is left for callers to set.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

@Keep
public class Genre implements Serializable {

  private static final long serialVersionUID = 337315174682786580L;

  private int id;
  private String name;
  @SerializedName("books_number")
  private int booksNumber;
  @SerializedName("have_subgenres")
  private boolean haveSubGenres;
  private GenreGroup group;
  private List<Book> books;

  /**
   * Public mutable flag, false by default. Callers set it directly, and no getter or setter wraps
   * it.
   */
  public boolean isFirstInGroup = false;

  /**
   * Creates a genre with only the id set, so name is null and the counts are zero.
   */
  public static Genre newInstance(final int id) {
    final Genre genre = new Genre();
    genre.id = id;

    return genre;
  }

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public int getBooksNumber() {
    return booksNumber;
  }

  public boolean hasSubgenres() {
    return haveSubGenres;
  }

  public List<Book> getBooks() {
    return books;
  }

  /**
   * Returns null when books is null or empty; otherwise returns the first entry.
   */
  public Book getPrimaryBook() {
    if (books != null && books.size() > 0) {
      return books.get(0);
    }

    return null;
  }

  public GenreGroup getGroup() {
    return group;
  }

  /**
   * Group id and name read straight from the group JSON object into public fields.
   */
  public static class GenreGroup implements Serializable {
    private static final long serialVersionUID = 2223916401924104531L;

    public int id;
    public String name;
  }
}
