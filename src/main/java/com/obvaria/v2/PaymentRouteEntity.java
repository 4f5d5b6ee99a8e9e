package com.obvaria.v2;

public final class PaymentRouteEntity {
  /**
   * Fields start as empty strings. Deleted routes are skipped by PaymentChoice.list.
   */
  public String routeId = "", label = "", accountId = "";
  public boolean deleted;
  public long updatedAt;
}
