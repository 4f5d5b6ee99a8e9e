/*
 * Room row for the people table, keyed by a non-null personId that defaults to empty. It holds a
 * name, archived and deleted flags, and updatedAt.
 */
package com.obvaria.v2;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "people")
public final class PersonEntity {
  @PrimaryKey @NonNull public String personId = "";
  public String name = "";
  public boolean archived;
  public long updatedAt;
  public boolean deleted;
}
