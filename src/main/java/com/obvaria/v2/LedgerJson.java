/*
 * Converts ledger records between entity objects and JSON, merges an imported ledger into the
 * local one, and writes the result to the database. write and read form a round trip of a schema-1
 * payload holding four arrays, and each transaction passes through the transaction overloads.
 * merge keeps, for each id, the copy with the larger updatedAt. When timestamps are equal it
 * compares the serialized content through record and sameJson and rejects a tie whose content
 * differs. importLedger runs loading, merging, counting and persisting inside one database
 * transaction.
 */
package com.obvaria.v2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LedgerJson {
    /**
     * Writes "amount" in major units derived from the minor amount, so 1250 becomes 12.5, next to
     * amountMinor. The shares text is parsed into a nested JSONObject, so it must hold a valid
     * JSON object or this throws JSONException.
     */
    static JSONObject transaction(TransactionEntity e) throws JSONException {
        JSONObject o = new JSONObject().put("transactionId", e.transactionId)
                .put("amount", Ledger.amount(e) / 100.0).put("amountMinor", Ledger.amount(e))
                .put("personalMinor", Ledger.personal(e));
        o.put("kind", e.kind).put("effectiveAt", Ledger.at(e))
                .put("accountId", e.accountId).put("destinationId", e.destinationId).put("routeId", e.routeId);
        o.put("personId", e.personId).put("originalId", e.originalId).put("shares", new JSONObject(e.shares));
        o.put("category", e.category).put("paymentMode", e.paymentMode).put("remarks", e.remarks)
                .put("spendingType", e.spendingType);
        o.put("date", e.date).put("time", e.time).put("deviceName", e.deviceName);
        return o.put("createdAt", e.createdAt).put("updatedAt", e.updatedAt)
                .put("deleted", e.deleted).put("syncStatus", e.syncStatus);
    }

    /**
     * With v2 false, a record may lack the kind, account, route, person and minor-unit fields, and
     * those values are derived or left unset. With v2 true, every one of them is required, and
     * getString or getJSONObject throws when any is missing.
     */
    static TransactionEntity transaction(JSONObject o, boolean v2) throws JSONException {
        TransactionEntity e = new TransactionEntity();
        e.transactionId = o.getString("transactionId");
        e.amount = o.getDouble("amount");
        e.category = o.optString("category", "");
        e.paymentMode = o.optString("paymentMode", "");
        e.remarks = o.optString("remarks", "");
        e.spendingType = o.optString("spendingType", "UNTAGGED");
        e.date = o.optString("date", ""); e.time = o.optString("time", "");
        e.deviceName = o.optString("deviceName", "");
        e.createdAt = integer(o, "createdAt"); e.updatedAt = integer(o, "updatedAt");
        // Any syncStatus in the input is ignored, so every parsed transaction starts as pending.
        e.deleted = o.optBoolean("deleted", false); e.syncStatus = "SYNC_PENDING";
        if (v2) {
            e.kind = o.getString("kind"); e.amountMinor = integer(o, "amountMinor");
            e.personalMinor = integer(o, "personalMinor"); e.effectiveAt = integer(o, "effectiveAt");
            e.accountId = o.getString("accountId"); e.destinationId = o.getString("destinationId");
            e.routeId = o.getString("routeId"); e.personId = o.getString("personId");
            e.originalId = o.getString("originalId"); e.shares = o.getJSONObject("shares").toString();
            // The two amounts must agree: amount 12.5 with amountMinor 1250 passes, but 12.51 with
            // 1250 fails, and so do NaN and infinity.
            Ledger.require(Double.isFinite(e.amount) && Math.abs(e.amount - e.amountMinor / 100.0) < 1e-6,
                    "Conflicting transaction amounts");
        } else {
            // A legacy record carries only the major amount, so the minor amount comes from
            // Money.legacy and the personal share is taken as the whole amount.
            e.amountMinor = Money.legacy(e.amount); e.personalMinor = e.amountMinor;
            e.effectiveAt = Ledger.effectiveDate(e.date, e.time, e.createdAt);
        }
        // The tag must already be in normalized form; a tag that normalize would change is
        // rejected rather than rewritten.
        Ledger.require(SpendingType.normalize(e.spendingType).equals(e.spendingType), "Invalid spending tag");
        return e;
    }

    /**
     * Accepts any JSON number with no fractional part, so 5.0 passes but 5.5 fails. A string such
     * as "5" fails because it is not a Number, and a missing key throws JSONException from get. A
     * double beyond the long range saturates in longValue, no longer equals its own double value,
     * and is rejected as non-integral.
     */
    static long integer(JSONObject o, String k) throws JSONException {
        Object v = o.get(k); boolean integral = v instanceof Number && ((Number) v).doubleValue() == ((Number) v).longValue();
        Ledger.require(integral, "Invalid integer: " + k);
        long x = ((Number) v).longValue();
        // The bound of ±9e18 sits just inside the limits of long, so values between it and
        // Long.MAX_VALUE are also rejected.
        Ledger.require(x <= 9_000_000_000_000_000L && x >= -9_000_000_000_000_000L, "Value out of range: " + k);
        return x;
    }

    /**
     * Each list is written in its current order. Routes go under the key "paymentRoutes", and
     * transactions use the same shape as transaction(TransactionEntity).
     */
    static JSONObject write(Ledger ledger) throws JSONException {
        JSONObject payload = new JSONObject().put("ledgerSchema", 1);
        JSONArray accounts = new JSONArray(), routes = new JSONArray(), people = new JSONArray(), transactions = new JSONArray();
        for (AccountEntity a : ledger.accounts) accounts.put(new JSONObject().put("accountId", a.accountId)
                .put("name", a.name).put("type", a.type).put("openingMinor", a.openingMinor)
                .put("openingAt", a.openingAt).put("position", a.position).put("archived", a.archived)
                .put("deleted", a.deleted).put("updatedAt", a.updatedAt));
        for (PaymentRouteEntity r : ledger.routes) routes.put(new JSONObject().put("routeId", r.routeId)
                .put("label", r.label).put("accountId", r.accountId).put("deleted", r.deleted).put("updatedAt", r.updatedAt));
        for (PersonEntity p : ledger.people) people.put(new JSONObject().put("personId", p.personId)
                .put("name", p.name).put("archived", p.archived).put("deleted", p.deleted).put("updatedAt", p.updatedAt));
        for (TransactionEntity t : ledger.transactions) transactions.put(transaction(t));
        return payload.put("accounts", accounts).put("paymentRoutes", routes).put("people", people).put("transactions", transactions);
    }

    /**
     * Every array and every account, route and person field is required, and the getters throw
     * JSONException when any is absent. Transactions are always parsed in v2 form, and the
     * assembled ledger is validated before it is returned.
     */
    static Ledger read(JSONObject o) throws JSONException {
        Ledger.require(o.getInt("ledgerSchema") == 1, "Unsupported ledger schema");
        List<AccountEntity> accounts = new ArrayList<>(); List<PaymentRouteEntity> routes = new ArrayList<>();
        List<PersonEntity> people = new ArrayList<>(); List<TransactionEntity> transactions = new ArrayList<>();
        JSONArray array = o.getJSONArray("accounts");
        for (int i = 0; i < array.length(); i++) {
            JSONObject x = array.getJSONObject(i); AccountEntity a = new AccountEntity();
            a.accountId = x.getString("accountId"); a.name = x.getString("name"); a.type = x.getString("type");
            a.openingMinor = integer(x, "openingMinor"); a.openingAt = integer(x, "openingAt");
            a.position = x.getInt("position"); a.archived = x.getBoolean("archived"); a.deleted = x.getBoolean("deleted");
            a.updatedAt = integer(x, "updatedAt"); accounts.add(a);
        }
        array = o.getJSONArray("paymentRoutes");
        for (int i = 0; i < array.length(); i++) {
            JSONObject x = array.getJSONObject(i); PaymentRouteEntity r = new PaymentRouteEntity();
            r.routeId = x.getString("routeId"); r.label = x.getString("label"); r.accountId = x.getString("accountId");
            r.deleted = x.getBoolean("deleted"); r.updatedAt = integer(x, "updatedAt"); routes.add(r);
        }
        array = o.getJSONArray("people");
        for (int i = 0; i < array.length(); i++) {
            JSONObject x = array.getJSONObject(i); PersonEntity p = new PersonEntity();
            p.personId = x.getString("personId"); p.name = x.getString("name"); p.archived = x.getBoolean("archived");
            p.deleted = x.getBoolean("deleted"); p.updatedAt = integer(x, "updatedAt"); people.add(p);
        }
        array = o.getJSONArray("transactions");
        for (int i = 0; i < array.length(); i++) transactions.add(transaction(array.getJSONObject(i), true));
        Ledger ledger = new Ledger(accounts, routes, people, transactions); ledger.validate(); return ledger;
    }

    /**
     * Serializes a single record by wrapping it in a one-item ledger and running write, so
     * comparisons see exactly the exported form. Any object that is not an account, person or
     * route is cast to TransactionEntity.
     */
    private static JSONObject record(Object item) throws JSONException {
        Ledger ledger = new Ledger(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        String type;
        if (item instanceof AccountEntity) { ledger.accounts.add((AccountEntity) item); type = "accounts"; }
        else if (item instanceof PersonEntity) { ledger.people.add((PersonEntity) item); type = "people"; }
        else if (item instanceof PaymentRouteEntity) { ledger.routes.add((PaymentRouteEntity) item); type = "paymentRoutes"; }
        else { ledger.transactions.add((TransactionEntity) item); type = "transactions"; }
        JSONObject row = write(ledger).getJSONArray(type).getJSONObject(0);
        // syncStatus and the derived major amount are dropped so they do not affect content
        // comparison. For records that lack these keys, remove does nothing.
        row.remove("syncStatus"); row.remove("amount");
        return row;
    }

    static boolean sameContent(Object first, Object second) {
        try { return sameJson(record(first), record(second)); }
        catch (JSONException e) { throw new IllegalArgumentException("Invalid sync record", e); }
    }

    /**
     * Compares objects key by key after checking that they have the same number of keys. Numbers
     * compare by double value, so an Integer 5 matches a Long 5 or a Double 5.0. All other values
     * fall back to Objects.equals.
     */
    private static boolean sameJson(Object a, Object b) throws JSONException {
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject x = (JSONObject) a, y = (JSONObject) b;
            if (x.length() != y.length()) return false;
            for (Iterator<String> keys = x.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!y.has(key) || !sameJson(x.get(key), y.get(key))) return false;
            }
            return true;
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue()) == 0;
        }
        return Objects.equals(a, b);
    }

    /**
     * Throws only when both records carry the same updatedAt and their serialized content differs.
     * The id key used in the message is chosen by the record's type.
     */
    private static void checkTie(Object a, Object b) {
        try {
            JSONObject x = record(a), y = record(b);
            String key = a instanceof AccountEntity ? "accountId" : a instanceof PersonEntity ? "personId"
                    : a instanceof PaymentRouteEntity ? "routeId" : "transactionId";
            Ledger.require(x.getLong("updatedAt") != y.getLong("updatedAt") || sameJson(x, y),
                    "Sync conflict for " + x.optString(key) + ": different versions have the same timestamp. "
                            + "Edit and save this record in the app, then sync again.");
        } catch (JSONException e) { throw new IllegalArgumentException("Invalid sync record", e); }
    }

    /**
     * Starts from copies of the local lists. A remote item replaces the local one only when the id
     * is new or the local updatedAt is smaller, so an older remote copy leaves the local one in
     * place.
     */
    static Ledger merge(Ledger local, Ledger remote) {
        List<AccountEntity> accounts = new ArrayList<>(local.accounts);
        for (AccountEntity item : remote.accounts) {
            AccountEntity old = local.account(item.accountId);
            if (old != null && old.updatedAt == item.updatedAt) checkTie(old, item);
            if (old == null || old.updatedAt < item.updatedAt) {
                // Replacement removes the old entry and appends the new one, so replaced items
                // move to the end of the list.
                accounts.removeIf(x -> x.accountId.equals(item.accountId)); accounts.add(item);
            }
        }
        List<PersonEntity> people = new ArrayList<>(local.people);
        for (PersonEntity item : remote.people) {
            PersonEntity old = local.person(item.personId);
            if (old != null && old.updatedAt == item.updatedAt) checkTie(old, item);
            if (old == null || old.updatedAt < item.updatedAt) {
                people.removeIf(x -> x.personId.equals(item.personId)); people.add(item);
            }
        }
        List<PaymentRouteEntity> routes = new ArrayList<>(local.routes);
        for (PaymentRouteEntity item : remote.routes) {
            PaymentRouteEntity old = null;
            // Unlike the other types, routes are looked up in the working list with the last match
            // kept, so a second remote route with the same id is compared against the one already
            // taken from remote.
            for (PaymentRouteEntity x : routes) if (x.routeId.equals(item.routeId)) old = x;
            if (old != null && old.updatedAt == item.updatedAt) checkTie(old, item);
            if (old == null || old.updatedAt < item.updatedAt) {
                routes.removeIf(x -> x.routeId.equals(item.routeId)); routes.add(item);
            }
        }
        List<TransactionEntity> transactions = new ArrayList<>(local.transactions);
        for (TransactionEntity item : remote.transactions) {
            TransactionEntity old = local.transaction(item.transactionId);
            if (old != null && old.updatedAt == item.updatedAt) checkTie(old, item);
            if (old == null || old.updatedAt < item.updatedAt) {
                transactions.removeIf(x -> x.transactionId.equals(item.transactionId)); transactions.add(item);
            }
        }
        // Runs validation on the combined ledger before returning it.
        Ledger merged = new Ledger(accounts, routes, people, transactions);
        merged.validate(); return merged;
    }

    /**
     * Writes every record of the ledger, changed or not, in the order accounts, people, routes,
     * transactions.
     */
    static void persist(AppDatabase db, Ledger ledger) {
        for (AccountEntity item : ledger.accounts) db.ledgerDao().putAccount(item);
        for (PersonEntity item : ledger.people) db.ledgerDao().putPerson(item);
        for (PaymentRouteEntity item : ledger.routes) db.ledgerDao().putRoute(item);
        for (TransactionEntity item : ledger.transactions) db.transactionDao().insert(item);
    }

    /**
     * Counts are computed against the ledger as loaded before persisting. Example: three remote
     * transactions, one new, one newer than local and one identical, give 1 added, 1 updated, 0
     * deleted, 1 ignored and a total of 3. An exception from merge or persist ends the transaction
     * without committing.
     */
    static BackupManager.MergeResult importLedger(AppDatabase db, Ledger remote) {
        // A one-element array lets the lambda hand its result back, since it cannot assign a local
        // variable.
        final BackupManager.MergeResult[] result = new BackupManager.MergeResult[1];
        db.runInTransaction(() -> {
            Ledger local = Ledger.load(db), merged = LedgerJson.merge(local, remote);
            int added = 0, updated = 0, deleted = 0, ignored = 0;
            for (TransactionEntity item : remote.transactions) {
                TransactionEntity old = local.transaction(item.transactionId);
                // A remote item that is new but already deleted counts as deleted, not added.
                if (old == null) { if (!item.deleted) added++; else deleted++; }
                else if (old.updatedAt < item.updatedAt) { if (item.deleted) deleted++; else updated++; }
                else ignored++;
            }
            persist(db, merged);
            result[0] = new BackupManager.MergeResult(added, updated, deleted, ignored, remote.transactions.size());
        });
        return result[0];
    }
}
