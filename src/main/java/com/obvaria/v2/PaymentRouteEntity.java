/*
 * Room row for the payment_routes table: a labeled route tied to one account by accountId, with a
 * deleted flag that PaymentChoice uses to hide it.
 */
package com.obvaria.v2;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "payment_routes")
public final class PaymentRouteEntity {
  @PrimaryKey @NonNull public String routeId = "";
  public String label = "", accountId = "";
  public boolean deleted;
  public long updatedAt;
}
