/*
 * Each method performs one edit inside a database transaction. It loads the whole ledger, checks
 * preconditions, and stamps updatedAt with Ledger.nextUpdate from the previous value, which is the
 * timestamp LedgerJson.merge compares. It then validates the resulting ledger and writes the
 * changed records. Changed transactions are marked SYNC_PENDING.
 */
package com.obvaria.v2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

final class LedgerStore {
    /**
     * Each non-empty account id must name an account that exists and is not deleted. An archived
     * account is allowed only when the stored version of this same transaction already used it, so
     * old entries can be edited without dropping their account.
     */
    static void save(Context c, TransactionEntity requested) {
        AppDatabase db = AppDatabase.get(c);
        db.runInTransaction(() -> {
            Ledger ledger = Ledger.load(db);
            TransactionEntity old = ledger.transaction(requested.transactionId);
            for (String id : Arrays.asList(requested.accountId, requested.destinationId)) {
                if (!id.isEmpty()) {
                    AccountEntity account = ledger.account(id);
                    Ledger.require(account != null && !account.deleted &&
                            (!account.archived || old != null && (old.accountId.equals(id) || old.destinationId.equals(id))),
                            "Choose an active account");
                }
            }
            // Derived fields are recomputed from the request, and the major amount follows the
            // minor one, so 1250 gives 12.5 and the JSON amount check holds.
            requested.amountMinor = Ledger.amount(requested);
            requested.personalMinor = Ledger.personal(requested);
            requested.amount = requested.amountMinor / 100.0;
            requested.effectiveAt = Ledger.at(requested);
            // A new transaction starts from 0, and an edit advances past the stored timestamp.
            requested.updatedAt = Ledger.nextUpdate(old == null ? 0L : old.updatedAt);
            requested.syncStatus = "SYNC_PENDING";
            List<TransactionEntity> next = new ArrayList<>(ledger.transactions);
            next.removeIf(x -> x.transactionId.equals(requested.transactionId)); next.add(requested);
            // Validation runs on a copied list with the request swapped in, so the insert is
            // reached only after the whole ledger passes.
            new Ledger(ledger.accounts, ledger.routes, ledger.people, next).validate();
            db.transactionDao().insert(requested);
        });
    }

    /**
     * Marks the entry deleted instead of removing the row. The delete is refused while any
     * non-deleted transaction names this id as its originalId.
     */
    static void delete(Context c, String id) {
        AppDatabase db = AppDatabase.get(c);
        db.runInTransaction(() -> {
            Ledger ledger = Ledger.load(db);
            TransactionEntity t = ledger.transaction(id);
            Ledger.require(t != null, "Entry missing");
            for (TransactionEntity child : ledger.transactions) Ledger.require(child.deleted ||
                    !id.equals(child.originalId), "Resolve linked repayments/refunds first");
            t.deleted = true; t.updatedAt = Ledger.nextUpdate(t.updatedAt); t.syncStatus = "SYNC_PENDING";
            ledger.validate(); db.transactionDao().insert(t);
        });
    }

    /**
     * There is no archived or deleted check here. The input object itself gets the new timestamp
     * and replaces any entry with the same id before validation.
     */
    static void putAccount(Context c, AccountEntity input) {
        AppDatabase db = AppDatabase.get(c);
        db.runInTransaction(() -> {
            Ledger ledger = Ledger.load(db);
            AccountEntity old = ledger.account(input.accountId);
            input.updatedAt = Ledger.nextUpdate(old == null ? 0L : old.updatedAt);
            ledger.accounts.removeIf(x -> x.accountId.equals(input.accountId)); ledger.accounts.add(input);
            ledger.validate(); db.ledgerDao().putAccount(input);
        });
    }

    static void putPerson(Context c, PersonEntity input) {
        AppDatabase db = AppDatabase.get(c);
        db.runInTransaction(() -> {
            Ledger ledger = Ledger.load(db);
            // The same stamping rule as for accounts applies: 0 for a new person, otherwise the
            // stored timestamp.
            PersonEntity old = ledger.person(input.personId); input.updatedAt = Ledger.nextUpdate(old == null ? 0L : old.updatedAt);
            ledger.people.removeIf(x -> x.personId.equals(input.personId)); ledger.people.add(input);
            ledger.validate(); db.ledgerDao().putPerson(input);
        });
    }

    /**
     * The account must be active. An existing non-deleted route with this label must already point
     * at the same account, and otherwise a route with a random UUID is created. Non-deleted
     * transactions with no account whose paymentMode equals the label are then attached to the
     * account and route.
     */
    static void mapPayment(Context c, String label, String accountId) {
        AppDatabase db = AppDatabase.get(c);
        db.runInTransaction(() -> {
            Ledger ledger = Ledger.load(db);
            AccountEntity account = ledger.account(accountId);
            Ledger.require(account != null && !account.deleted && !account.archived, "Choose an active account");
            PaymentRouteEntity route = null;
            for (PaymentRouteEntity item : ledger.routes) if (!item.deleted && item.label.equals(label)) route = item;
            if (route != null) Ledger.require(route.accountId.equals(accountId), "This payment choice already has an account. Create another alias instead.");
            else {
                route = new PaymentRouteEntity();
                route.routeId = UUID.randomUUID().toString();
                route.label = label;
                route.accountId = accountId;
            }
            // An existing route's timestamp advances; a new route starts from the field's initial
            // value.
            route.updatedAt = Ledger.nextUpdate(route.updatedAt);
            db.ledgerDao().putRoute(route);
            for (TransactionEntity t : ledger.transactions) if (!t.deleted && t.accountId.isEmpty() && t.paymentMode.equals(label)) {
                t.accountId = accountId; t.routeId = route.routeId; t.updatedAt = Ledger.nextUpdate(t.updatedAt);
                t.syncStatus = "SYNC_PENDING"; db.transactionDao().insert(t);
            }
            // The ledger is reloaded because a new route was written only to the database. An
            // exception from validate ends the transaction without committing the writes above.
            Ledger.load(db).validate();
        });
    }

    /**
     * Soft-deletes the account and every route pointing at it.
     */
    static void deleteAccount(Context c, String id) {
        AppDatabase db = AppDatabase.get(c);
        db.runInTransaction(() -> {
            Ledger ledger = Ledger.load(db); AccountEntity account = ledger.account(id); Ledger.require(account != null, "Account missing");
            // This check has no deleted filter, so even deleted transactions that reference the
            // account block the deletion.
            for (TransactionEntity t : ledger.transactions) Ledger.require(!id.equals(t.accountId) && !id.equals(t.destinationId), "Account has history; archive it instead");
            for (PaymentRouteEntity route : ledger.routes) if (id.equals(route.accountId)) {
                route.deleted = true; route.updatedAt = Ledger.nextUpdate(route.updatedAt); db.ledgerDao().putRoute(route);
            }
            // Validation runs after the writes on the same objects just changed. If it throws, the
            // transaction does not commit.
            account.deleted = true; account.updatedAt = Ledger.nextUpdate(account.updatedAt); db.ledgerDao().putAccount(account); ledger.validate();
        });
    }
}
