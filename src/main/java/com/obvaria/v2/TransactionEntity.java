package com.obvaria.v2;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One ledger entry. The columns that the migrations add are NOT NULL, so they are @NonNull here;
 * every String starts non-null because callers compare and test them without null checks. A
 * negative amountMinor or personalMinor means "no minor units yet", as the migration's defaults do.
 */
@Entity(tableName = "transactions")
public final class TransactionEntity {
    @PrimaryKey @NonNull public String transactionId = "";
    public double amount;
    public String category = "", paymentMode = "", remarks = "", date = "", time = "", deviceName = "";
    public long createdAt, updatedAt;
    public String syncStatus = "";
    public boolean deleted;
    @NonNull public String spendingType = "UNTAGGED";
    @NonNull public String kind = "EXPENSE";
    public long amountMinor = -1, personalMinor = -1, effectiveAt;
    @NonNull public String accountId = "", destinationId = "", routeId = "", personId = "", originalId = "";
    @NonNull public String shares = "{}";
}
