/*
 * Room database singleton over six entity tables at schema version 3, reached through get and
 * exposing two DAOs. The first call to get builds it from the application context and registers
 * two migrations, so files at version 1 or 2 are upgraded in place. Version 1 to 2 adds a spending
 * tag column to transactions. Version 2 to 3 adds more transaction columns and three tables, then
 * backfills each existing transaction's minor amounts and effective time from its legacy columns
 * through Money.legacy and Ledger.effectiveDate.
 */
package com.obvaria.v2;

import android.content.Context;
import android.database.Cursor;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@Database(entities = {TransactionEntity.class, LedgerDao.CategoryEntity.class, AccountEntity.class, PaymentRouteEntity.class, PersonEntity.class, OutboxEntity.class}, version = 3, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    // Volatile, so a thread that skips the lock in get still sees a fully built instance published
    // by another thread.
    private static volatile AppDatabase INSTANCE;
    private static final String DB_NAME = "pocket_ledger_v2.db";
    public abstract TransactionDao transactionDao();
    public abstract LedgerDao ledgerDao();

    public static AppDatabase get(Context context) {
        if (INSTANCE == null) {
            synchronized (AppDatabase.class) {
                // Checked again under the lock because another thread may have built the instance
                // while this one waited.
                if (INSTANCE == null) {
                    // The application context keeps the process-wide instance from holding a
                    // short-lived context such as an activity.
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, DB_NAME)
                            .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override public void migrate(SupportSQLiteDatabase db) {
            // SQLite needs a default to add a NOT NULL column, so every existing transaction
            // starts as 'UNTAGGED'.
            db.execSQL("ALTER TABLE transactions ADD COLUMN spendingType TEXT NOT NULL DEFAULT 'UNTAGGED'");
        }
    };

    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override public void migrate(SupportSQLiteDatabase db) {
            db.execSQL("ALTER TABLE transactions ADD COLUMN kind TEXT NOT NULL DEFAULT 'EXPENSE'");
            // The -1 default is overwritten by the backfill below for every row present during the
            // migration.
            db.execSQL("ALTER TABLE transactions ADD COLUMN amountMinor INTEGER NOT NULL DEFAULT -1");
            db.execSQL("ALTER TABLE transactions ADD COLUMN personalMinor INTEGER NOT NULL DEFAULT -1");
            db.execSQL("ALTER TABLE transactions ADD COLUMN effectiveAt INTEGER NOT NULL DEFAULT 0");
            db.execSQL("ALTER TABLE transactions ADD COLUMN accountId TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE transactions ADD COLUMN destinationId TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE transactions ADD COLUMN routeId TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE transactions ADD COLUMN personId TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE transactions ADD COLUMN originalId TEXT NOT NULL DEFAULT ''");
            db.execSQL("ALTER TABLE transactions ADD COLUMN shares TEXT NOT NULL DEFAULT '{}'");
            // Room checks the schema against the entity classes after migrating, so these column
            // types and nullability must match them; name and type stay nullable, like
            // AccountEntity's unannotated fields.
            db.execSQL("CREATE TABLE IF NOT EXISTS accounts (accountId TEXT NOT NULL PRIMARY KEY, name TEXT, type TEXT, openingMinor INTEGER NOT NULL, openingAt INTEGER NOT NULL, position INTEGER NOT NULL, archived INTEGER NOT NULL, deleted INTEGER NOT NULL, updatedAt INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS payment_routes (routeId TEXT NOT NULL PRIMARY KEY, label TEXT, accountId TEXT, updatedAt INTEGER NOT NULL, deleted INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS people (personId TEXT NOT NULL PRIMARY KEY, name TEXT, archived INTEGER NOT NULL, deleted INTEGER NOT NULL, updatedAt INTEGER NOT NULL)");
            // Columns are read by index, so this select order must match the getters below: 0 id,
            // 1 amount, 2 date, 3 time, 4 createdAt.
            try (Cursor c = db.query("SELECT transactionId, amount, date, time, createdAt FROM transactions")) {
                while (c.moveToNext()) {
                    // amountMinor and personalMinor both start from this one converted legacy
                    // amount.
                    long minor = Money.legacy(c.getDouble(1));
                    long effective = Ledger.effectiveDate(c.getString(2), c.getString(3), c.getLong(4));
                    // Values are bound as arguments, so ids and numbers never become part of the
                    // SQL text.
                    db.execSQL("UPDATE transactions SET amountMinor=?, personalMinor=?, effectiveAt=? WHERE transactionId=?",
                            new Object[]{minor, minor, effective, c.getString(0)});
                }
            }
        }
    };
}
