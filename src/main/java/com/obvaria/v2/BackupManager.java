package com.obvaria.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * JSON backups through the system's document picker: export writes LedgerJson.write of the whole
 * ledger; import merges a current backup, or a legacy array of old transaction records.
 */
final class BackupManager {
    static final int EXPORT = 0x2001, IMPORT = 0x2002;

    private BackupManager() {}

    /** What an import changed: total is the number of transaction records in the file. */
    static final class MergeResult {
        final int added, updated, deleted, ignored, total;
        MergeResult(int added, int updated, int deleted, int ignored, int total) {
            this.added = added; this.updated = updated; this.deleted = deleted; this.ignored = ignored; this.total = total;
        }
    }

    static Intent exportIntent() {
        return new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json").putExtra(Intent.EXTRA_TITLE, "pocket-ledger-backup.json");
    }

    static Intent importIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
    }

    static void export(Context context, Uri uri) throws Exception {
        AppDatabase db = AppDatabase.get(context);
        final Ledger[] box = new Ledger[1];
        db.runInTransaction(() -> box[0] = Ledger.load(db));
        try (OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            if (out == null) throw new IOException("Could not open the backup file");
            out.write(LedgerJson.write(box[0]).toString(2).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Nothing is written unless the whole file reads and the merged ledger validates, since
     * importLedger merges and persists in one transaction.
     */
    static MergeResult importFrom(Context context, Uri uri) throws Exception {
        String text;
        try (InputStream in = context.getContentResolver().openInputStream(uri); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            if (in == null) throw new IOException("Could not open the backup file");
            byte[] buffer = new byte[8192]; int n;
            while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
            text = bytes.toString(StandardCharsets.UTF_8.name());
        }
        Object parsed = new JSONTokener(text).nextValue();
        Ledger ledger;
        if (parsed instanceof JSONArray) {
            // Old records carry no accounts: they arrive as unassigned expenses, which "Connect old
            // payment methods" links later.
            JSONArray records = (JSONArray) parsed;
            ledger = new Ledger(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            for (int i = 0; i < records.length(); i++) ledger.transactions.add(LedgerJson.transaction(records.getJSONObject(i), false));
        } else if (parsed instanceof JSONObject) ledger = LedgerJson.read((JSONObject) parsed);
        else throw new IllegalArgumentException("This is not a Pocket Ledger backup");
        return LedgerJson.importLedger(AppDatabase.get(context), ledger);
    }
}
