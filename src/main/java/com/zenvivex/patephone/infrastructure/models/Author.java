/*
 * Holds one person linked to books, as parsed by Gson, with the JSON keys first_name and last_name
 * mapped onto the name fields. The role field says which part the person plays for a book. Book
 * reads it through the package-private getRole when it builds its name lists for each role.
 */
package com.zenvivex.patephone.infrastructure.models;

import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@Keep
public class Author implements Serializable {
  private static final long serialVersionUID = -8615614812971820022L;

  private int id;
  private Role role;
  @SerializedName("first_name")
  private String firstName;
  @SerializedName("last_name")
  private String lastName;
  private String bio;
  private String description;
  private List<Book> books;

  public int getId() {
    return id;
  }

  /**
   * Joins whichever of first and last name are non-empty with one space. For example, "Ann" with a
   * null last name gives "Ann", and two empty names give "", so callers never get null.
   */
  public String getName() {
    List<String> names = new ArrayList<>();

    if (!TextUtils.isEmpty(firstName)) {
      names.add(firstName);
    }

    if (!TextUtils.isEmpty(lastName)) {
      names.add(lastName);
    }

    return names.size() > 0 ? TextUtils.join(" ", names) : "";
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getDescription() {
    return description;
  }

  public String getBiography() {
    return bio;
  }

  public List<Book> getBooks() {
    return books;
  }

  /**
   * The only setter, so the bio can be replaced after parsing.
   */
  public void setBiography(final String bio) {
    this.bio = bio;
  }

  /**
   * Package-private so Book can filter authors by role. It is null when the JSON has no role.
   */
  Role getRole() {
    return role;
  }
}
