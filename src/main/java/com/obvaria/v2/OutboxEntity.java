package com.obvaria.v2;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/** The sync outbox table kept from the first schema; syncStatus on each entry replaced it. */
@Entity(tableName = "outbox")
public final class OutboxEntity {
    @PrimaryKey @NonNull public String transactionId = "";
}
