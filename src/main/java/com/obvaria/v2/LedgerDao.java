/*
 * Room data access for accounts (read in position order), people and payment routes, plus the
 * entity for a categories table.
 */
package com.obvaria.v2;

import androidx.annotation.NonNull;
import androidx.room.Dao;
import androidx.room.Entity;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.PrimaryKey;
import androidx.room.Query;

import java.util.List;

@Dao
public interface LedgerDao {
    @Query("SELECT * FROM accounts ORDER BY position") List<AccountEntity> accounts();
    @Query("SELECT * FROM people") List<PersonEntity> people();
    @Query("SELECT * FROM payment_routes") List<PaymentRouteEntity> routes();
    /**
     * REPLACE makes each put an upsert: writing a row with an existing primary key overwrites that
     * row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) void putAccount(AccountEntity account);
    @Insert(onConflict = OnConflictStrategy.REPLACE) void putPerson(PersonEntity person);
    @Insert(onConflict = OnConflictStrategy.REPLACE) void putRoute(PaymentRouteEntity route);

    /** The category table kept from the first schema; nothing reads it now. */
    @Entity(tableName = "categories")
    final class CategoryEntity {
        @PrimaryKey @NonNull public String name = "";
    }
}
