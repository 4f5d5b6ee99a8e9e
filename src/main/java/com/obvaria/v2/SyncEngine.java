package com.obvaria.v2;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Two-way sync with the spreadsheet web app at the configured URL: its GET answers the ledger it
 * holds (empty when it has none), and a POST replaces it with the body's ledger.
 */
final class SyncEngine {
    private SyncEngine() {}

    /**
     * Fetches the remote ledger, merges it into the database (a tie between different versions
     * throws LedgerJson's conflict message), uploads the local ledger when it differs from the
     * remote one, then marks the uploaded entries SYNCED. One sync runs at a time per process.
     */
    static synchronized void syncAllPending(Context context, ConfigStore config) throws Exception {
        String url = config.sheetsUrl();
        if (url.isEmpty()) return;
        AppDatabase db = AppDatabase.get(context);
        String body = request(url, null);
        Ledger remote = body.trim().isEmpty() ? null : LedgerJson.read(new JSONObject(body));
        if (remote != null) LedgerJson.importLedger(db, remote);
        final Ledger[] box = new Ledger[1];
        db.runInTransaction(() -> box[0] = Ledger.load(db));
        Ledger sent = box[0];
        if (remote == null || !same(sent, remote)) request(url, LedgerJson.write(sent).toString());
        // An entry saved again while the upload ran differs from the copy sent and stays pending.
        db.runInTransaction(() -> {
            for (TransactionEntity t : Ledger.load(db).transactions) {
                TransactionEntity copy = sent.transaction(t.transactionId);
                if ("SYNC_PENDING".equals(t.syncStatus) && copy != null && LedgerJson.sameContent(t, copy)) {
                    t.syncStatus = "SYNCED"; db.transactionDao().insert(t);
                }
            }
        });
    }

    /** Record by record, so key order or the local-only syncStatus never forces an upload. */
    private static boolean same(Ledger local, Ledger remote) {
        if (local.accounts.size() != remote.accounts.size() || local.people.size() != remote.people.size()
                || local.routes.size() != remote.routes.size() || local.transactions.size() != remote.transactions.size()) return false;
        for (AccountEntity a : local.accounts) if (remote.account(a.accountId) == null || !LedgerJson.sameContent(a, remote.account(a.accountId))) return false;
        for (PersonEntity p : local.people) if (remote.person(p.personId) == null || !LedgerJson.sameContent(p, remote.person(p.personId))) return false;
        for (PaymentRouteEntity r : local.routes) {
            PaymentRouteEntity match = null;
            for (PaymentRouteEntity x : remote.routes) if (x.routeId.equals(r.routeId)) match = x;
            if (match == null || !LedgerJson.sameContent(r, match)) return false;
        }
        for (TransactionEntity t : local.transactions) if (remote.transaction(t.transactionId) == null || !LedgerJson.sameContent(t, remote.transaction(t.transactionId))) return false;
        return true;
    }

    /** GET when upload is null, else POST of upload; answers the response body. */
    private static String request(String url, String upload) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
            if (upload != null) {
                connection.setDoOutput(true); connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) { out.write(upload.getBytes(StandardCharsets.UTF_8)); }
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) throw new IOException("Sheets sync failed: HTTP " + status);
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int n;
                while ((n = in.read(buffer)) != -1) bytes.write(buffer, 0, n);
                return bytes.toString(StandardCharsets.UTF_8.name());
            }
        } finally { connection.disconnect(); }
    }
}
