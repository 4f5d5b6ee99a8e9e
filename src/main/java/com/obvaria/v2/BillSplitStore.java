/*
 * Stores bills in SQLite as JSON payloads keyed by bill id, with updatedAt kept for newest-first
 * listing, plus a friends table of saved people. Friend names carry a unique lower-cased key from
 * BillSplit.friendKey. Upgrades from version 1 create the friends table and fill it from people in
 * saved bills; version 2 gains the updatedAt column. Bills are run through calculate on save and
 * on load, so an invalid bill throws instead of being stored or listed.
 */
package com.obvaria.v2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class BillSplitStore extends SQLiteOpenHelper {
    BillSplitStore(Context context) { super(context, "pocket_ledger_splits.db", null, 3); }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bills (id TEXT PRIMARY KEY NOT NULL, payload TEXT NOT NULL, updatedAt INTEGER NOT NULL)");
        createFriends(db);
    }

    private void createFriends(SQLiteDatabase db) {
        // The UNIQUE nameKey rejects two friends whose names differ only in case or surrounding
        // spaces.
        db.execSQL("CREATE TABLE friends (id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, nameKey TEXT NOT NULL UNIQUE, updatedAt INTEGER NOT NULL DEFAULT 0)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Bills are read newest first, and CONFLICT_IGNORE keeps the first row for a repeated id
        // or name key. Any bad payload throws and stops the upgrade.
        if (oldVersion < 2) {
            createFriends(db);
            try (Cursor cursor = db.query("bills", new String[] {"payload"}, null, null, null, null, "updatedAt DESC")) {
                while (cursor.moveToNext()) {
                    try {
                        JSONArray people = new JSONObject(cursor.getString(0)).getJSONArray("people");
                        for (int i = 0; i < people.length(); i++) {
                            JSONObject person = people.getJSONObject(i);
                            String name = person.getString("name");
                            if (BillSplit.friendKey(name).equals("you")) continue;
                            db.insertWithOnConflict("friends", null, friendRow(person.getString("id"), name),
                                    SQLiteDatabase.CONFLICT_IGNORE);
                        }
                    } catch (Exception error) { throw new IllegalStateException("Could not migrate saved split friends", error); }
                }
            }
        }
        // Only version 2 needs the column added; the version 1 path already created it through
        // createFriends.
        if (oldVersion == 2) db.execSQL("ALTER TABLE friends ADD COLUMN updatedAt INTEGER NOT NULL DEFAULT 0");
    }

    private ContentValues friendRow(String id, String name) {
        ContentValues row = new ContentValues();
        // The name is stored trimmed and the row is stamped with the current time on every save.
        row.put("id", id); row.put("name", name.trim()); row.put("nameKey", BillSplit.friendKey(name)); row.put("updatedAt", System.currentTimeMillis());
        return row;
    }

    List<BillSplit.Person> friends() {
        List<BillSplit.Person> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("friends", new String[] {"id", "name", "updatedAt"},
                null, null, null, null, "name COLLATE NOCASE")) {
            while (cursor.moveToNext()) {
                BillSplit.Person friend = new BillSplit.Person(cursor.getString(0), cursor.getString(1));
                friend.updatedAt = cursor.getLong(2);
                result.add(friend);
            }
        }
        return result;
    }

    /**
     * Updates the row with this id or inserts a new one; a clash on the unique name key becomes a
     * message for the user.
     */
    void saveFriend(String id, String name) {
        BillSplit.require(!BillSplit.friendKey(name).equals("you"), "You is already included automatically");
        ContentValues row = friendRow(id, name);
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (db.update("friends", row, "id=?", new String[] {id}) == 0) db.insertOrThrow("friends", null, row);
        } catch (SQLiteConstraintException error) {
            throw new IllegalArgumentException("This friend is already saved");
        }
    }

    void deleteFriend(String id) { getWritableDatabase().delete("friends", "id=?", new String[] {id}); }

    /**
     * One stored bill that no longer passes calculate makes the whole listing throw.
     */
    List<BillSplit> all() throws Exception {
        List<BillSplit> result = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("bills", new String[] {"payload"}, null, null, null, null, "updatedAt DESC")) {
            while (cursor.moveToNext()) {
                BillSplit bill = BillSplit.read(new JSONObject(cursor.getString(0))); bill.calculate(); result.add(bill);
            }
        }
        return result;
    }

    void save(BillSplit bill) throws Exception {
        // calculate runs before anything is written, so an invalid bill throws and the stored copy
        // stays as it was; a saved bill with the same id is replaced.
        bill.calculate(); bill.updatedAt = System.currentTimeMillis();
        ContentValues row = new ContentValues(); row.put("id", bill.id); row.put("payload", bill.json().toString()); row.put("updatedAt", bill.updatedAt);
        if (getWritableDatabase().insertWithOnConflict("bills", null, row, SQLiteDatabase.CONFLICT_REPLACE) == -1) throw new SQLException("Could not save this split bill");
    }

    void delete(String id) { getWritableDatabase().delete("bills", "id=?", new String[] {id}); }
}
