package com.obvaria.v2;

public final class PersonEntity {
  /**
   * String fields start as empty strings rather than null.
   */
  public String personId = "";
  public String name = "";
  public boolean archived;
  public long updatedAt;
  public boolean deleted;
}
