/*
 * Builds a version-1 ledger file by hand with plain SQLite, then reads it back through the app's
 * database to check what the upgrade fills in for each old row.
 */
package com.obvaria.v2;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseMigrationTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { TestSupport.reset(app); }

    /** Job 21: a version-1 file, written with plain SQLite, opens through Room with its rows back-filled. */
    @Test public void versionOneDatabaseIsUpgradedWithItsRows() throws Exception {
        // Uses the file name the app's database opens, so the ledger read below finds these rows
        // and not a new empty file.
        SQLiteDatabase old = app.openOrCreateDatabase("pocket_ledger_v2.db", Context.MODE_PRIVATE, null);
        old.execSQL("CREATE TABLE transactions (transactionId TEXT NOT NULL PRIMARY KEY, amount REAL NOT NULL, category TEXT,"
                + " paymentMode TEXT, remarks TEXT, date TEXT, time TEXT, deviceName TEXT, createdAt INTEGER NOT NULL,"
                + " updatedAt INTEGER NOT NULL, syncStatus TEXT, deleted INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE categories (name TEXT NOT NULL PRIMARY KEY)");
        old.execSQL("CREATE TABLE outbox (transactionId TEXT NOT NULL PRIMARY KEY)");
        // Both rows leave deviceName NULL, which the version-1 column allowed; only their amount
        // and date differ.
        String insert = "INSERT INTO transactions VALUES (?, ?, 'Food', 'UPI', 'lunch', ?, ?, NULL, 1000, 2000, 'SYNCED', 0)";
        old.execSQL(insert, new Object[]{"a", 12.345, "05-03-2024", "13:45:10"});
        old.execSQL(insert, new Object[]{"b", 7.0, "5-3-2024", "13:45:10"});
        // Version 1 makes the upgrade start from the first schema, and closing the file first lets
        // the app open it on its own.
        old.setVersion(1); old.close();

        Ledger ledger = TestSupport.ledger(app);
        TransactionEntity a = ledger.transaction("a"), b = ledger.transaction("b");
        // 12.345 is expected as 1235 minor units, and personalMinor starts equal to amountMinor.
        assertEquals(1235, a.amountMinor); assertEquals(1235, a.personalMinor);
        assertEquals(Ledger.effectiveDate("05-03-2024", "13:45:10", 0), a.effectiveAt);
        assertTrue(a.effectiveAt > 0);
        // The unpadded date of row b gives no time, so effectiveAt falls back to its createdAt of
        // 1000.
        assertEquals(1000, b.effectiveAt);
        assertEquals("EXPENSE", a.kind); assertEquals("UNTAGGED", a.spendingType); assertEquals("{}", a.shares);
        // A NULL from the version-1 row stays null after the upgrade, although the entity's String
        // fields start non-null.
        assertEquals("UPI", a.paymentMode); assertNull(a.deviceName);
    }
}
