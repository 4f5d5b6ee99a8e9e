/*
 * Checks the rules Ledger.validate enforces, mostly on in-memory ledgers built by ledger(), plus
 * one pass through LedgerStore and the database, JSON write, read and merge, and Money.parse. The
 * builders stamp every date as an offset from NOW, and refused() runs validate and matches the
 * exact refusal text. setUp clears stored data before each test through TestSupport.reset.
 */
package com.obvaria.v2;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the ledger jobs rest on, checked on in-memory ledgers and on the real database. */
@RunWith(RobolectricTestRunner.class)
public class LedgerRulesTest {
    /**
     * NOW is read once when the class loads, so every date in a run is an offset from the same
     * instant and NOW + DAY is surely in the future.
     */
    static final long DAY = 86_400_000L, NOW = System.currentTimeMillis();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { TestSupport.reset(app); }

    /** Ids equal names, which keeps the tests readable. */
    static AccountEntity account(String name, String type, long openingMinor) {
        AccountEntity a = new AccountEntity(); a.accountId = a.name = name; a.type = type;
        // The opening date is ten days back, earlier than the five-days-back dates that tx gives
        // entries.
        a.openingMinor = openingMinor; a.openingAt = NOW - 10 * DAY; return a;
    }
    static PersonEntity person(String name) { PersonEntity p = new PersonEntity(); p.personId = p.name = name; return p; }
    static TransactionEntity tx(String id, String kind, long minor, String accountId, String personId) {
        TransactionEntity t = new TransactionEntity(); t.transactionId = id; t.kind = kind; t.amountMinor = minor;
        // amount repeats amountMinor in major units, so 1234 gives 12.34.
        t.amount = minor / 100.0; t.accountId = accountId; t.personId = personId; t.effectiveAt = NOW - 5 * DAY;
        t.createdAt = t.updatedAt = NOW - 5 * DAY; t.syncStatus = "SYNC_PENDING"; return t;
    }
    static TransactionEntity child(String id, String kind, long minor, String accountId, TransactionEntity origin) {
        // The child takes its origin's person and links to it through originalId, which is how
        // refunds and repayments are tied to what they reduce.
        TransactionEntity t = tx(id, kind, minor, accountId, origin.personId); t.originalId = origin.transactionId; return t;
    }
    /** Stores items through LedgerStore, as the screens do. */
    static void store(Context c, Object... items) throws Exception {
        // Each item is written in its own offMain call, in argument order, so callers list
        // accounts and people before the entries that name them.
        for (Object item : items) TestSupport.offMain(() -> {
            if (item instanceof AccountEntity) LedgerStore.putAccount(c, (AccountEntity) item);
            else if (item instanceof PersonEntity) LedgerStore.putPerson(c, (PersonEntity) item);
            else LedgerStore.save(c, (TransactionEntity) item);
            return null; });
    }
    private static Ledger ledger(TransactionEntity... t) {
        // Arrays.asList is fixed-size, so each list is copied into an ArrayList to let the ledger
        // resize it; the second list starts empty.
        return new Ledger(new ArrayList<>(Arrays.asList(account("Bank", "BANK", 0), account("Card", "CARD", 0))),
                new ArrayList<>(), new ArrayList<>(Arrays.asList(person("Ravi"), person("Mia"))), new ArrayList<>(Arrays.asList(t)));
    }
    private static void refused(String message, TransactionEntity... t) {
        // Passes only if validate throws IllegalArgumentException with exactly this message;
        // acceptance fails the test and any other exception escapes.
        try { ledger(t).validate(); fail("accepted: " + message); }
        catch (IllegalArgumentException e) { assertEquals(message, e.getMessage()); }
    }

    @Test public void validateRefusesBrokenEntries() {
        TransactionEntity future = tx("f", "EXPENSE", 100, "Bank", ""); future.effectiveAt = NOW + DAY;
        refused("Choose a valid date, not in the future", future);
        refused("Amount must be positive", tx("z", "INCOME", 0, "Bank", ""));
        refused("Use a bank, cash, or wallet account", tx("i", "INCOME", 100, "Card", ""));
        refused("This entry must not move account money", tx("p", "FRIEND_PAID", 100, "Bank", "Ravi"));
        refused("Choose a person", tx("l", "LEND", 100, "Bank", ""));
        TransactionEntity self = tx("t", "TRANSFER", 100, "Bank", ""); self.destinationId = "Bank";
        refused("Choose two different accounts", self);
        // 500 personal plus 400 for Ravi is 900, not the 1000 total.
        TransactionEntity split = tx("s", "EXPENSE", 1000, "Bank", ""); split.personalMinor = 500; split.shares = "{\"Ravi\":400}";
        refused("Your share + friend shares must equal the total", split);
        TransactionEntity stray = tx("u", "INCOME", 100, "Bank", ""); stray.shares = "{\"Ravi\":100}"; stray.personalMinor = 0;
        refused("Shares only apply to expenses and refunds", stray);
        refused("Choose an account", tx("n", "INCOME", 100, "", ""));
    }

    @Test public void refundsAndRepaymentsCannotExceedWhatRemains() {
        TransactionEntity meal = tx("meal", "EXPENSE", 1000, "Bank", ""); meal.personalMinor = 600; meal.shares = "{\"Ravi\":400}";
        TransactionEntity back = child("r1", "REFUND", 300, "Bank", meal); back.personalMinor = 0; back.shares = "{\"Ravi\":300}";
        Ledger ok = ledger(meal, back); ok.validate();
        // Ravi's 400 share less the 300 already refunded to him leaves 100.
        assertEquals(100, ok.remaining(meal, "Ravi", 400));
        TransactionEntity more = child("r2", "REFUND", 200, "Bank", meal); more.personalMinor = 0; more.shares = "{\"Ravi\":200}";
        // 300 plus 200 refunded to Ravi would make 500, over his 400 share.
        refused("Refund exceeds a friend's original share", meal, back, more);
        TransactionEntity mine = child("r3", "REFUND", 700, "Bank", meal);
        // A 700 refund exceeds the 600 kept as meal's personal share.
        refused("Refund exceeds your original share", meal, mine);
        TransactionEntity loan = tx("loan", "LEND", 500, "Bank", "Ravi"), paid = child("in1", "REPAYMENT_IN", 300, "Bank", loan);
        // 500 lent less 300 repaid leaves 200 owed.
        assertEquals(200, ledger(loan, paid).owedTotal(true));
        // A second 300 repayment makes 600, over the 500 lent.
        refused("Repayments/refunds exceed the outstanding amount. Correct linked entries first.", loan, paid,
                child("in2", "REPAYMENT_IN", 300, "Bank", loan));
        refused("Repayment direction or person does not match the original item", loan, child("out", "REPAYMENT_OUT", 100, "Bank", loan));
        TransactionEntity early = child("in3", "REPAYMENT_IN", 100, "Bank", loan); early.effectiveAt = loan.effectiveAt - DAY;
        refused("A repayment or refund cannot predate its original entry", loan, early);
    }

    /** mapPayment writes the route and back-fills entries before validating; a refusal undoes both. */
    @Test public void refusedPaymentMappingRollsBackItsWrites() throws Exception {
        // Both entries lack an account and pay by UPI, so mapping UPI to Bank back-fills both.
        TransactionEntity old = tx("old", "EXPENSE", 500, "", ""); old.paymentMode = "UPI";
        TransactionEntity paid = tx("paid", "FRIEND_PAID", 200, "", "Ravi"); paid.paymentMode = "UPI";
        store(app, account("Bank", "BANK", 0), person("Ravi"), old, paid);
        // The back-filled friend-paid entry now moves account money; offMain surfaces the refusal
        // as an ExecutionException whose cause carries the message.
        try { TestSupport.offMain(() -> { LedgerStore.mapPayment(app, "UPI", "Bank"); return null; }); fail(); }
        catch (ExecutionException e) { assertEquals("This entry must not move account money", e.getCause().getMessage()); }
        Ledger after = TestSupport.ledger(app);
        assertTrue(after.routes.isEmpty());
        assertEquals("", after.transaction("old").accountId);
        // Of the two account-less entries, unassigned counts one.
        assertEquals(1, after.unassigned());
    }

    @Test public void jsonRoundTripAndTimestampTies() throws Exception {
        // 834 personal plus Ravi's 400 makes the 1234 total.
        TransactionEntity meal = tx("meal", "EXPENSE", 1234, "Bank", ""); meal.personalMinor = 834; meal.shares = "{\"Ravi\":400}";
        meal.spendingType = "NEED"; meal.remarks = "lunch";
        TransactionEntity in = tx("in", "REPAYMENT_IN", 400, "Bank", "Ravi"); in.originalId = "meal";
        Ledger local = ledger(meal, in);
        String text = LedgerJson.write(local).toString();
        Ledger read = LedgerJson.read(new JSONObject(text));
        // Writing what was read must give the same text, so no field is lost or reshaped through
        // JSON.
        assertEquals(text, LedgerJson.write(read).toString());
        assertEquals(834, read.transaction("meal").personalMinor);
        // Same timestamp and same content merges; same timestamp and other content is a conflict.
        LedgerJson.merge(local, read);
        read.transaction("meal").remarks = "dinner";
        try { LedgerJson.merge(local, read); fail(); }
        catch (IllegalArgumentException e) { assertTrue(e.getMessage().startsWith("Sync conflict for meal")); }
        // A one-millisecond newer updatedAt makes read the later version, so its remarks win.
        read.transaction("meal").updatedAt++;
        assertEquals("dinner", LedgerJson.merge(local, read).transaction("meal").remarks);
    }

    @Test public void moneyParse() {
        // Whitespace is trimmed, a comma acts as the decimal point and one decimal scales to minor
        // units: 12,5 becomes 1250.
        assertEquals(1250, Money.parse(" 12,5 "));
        assertEquals(-310, Money.parse("-3.1"));
        assertEquals(100, Money.parse("1"));
        // Refused: a third decimal, a seventeen-digit amount, a thousands comma with a decimal
        // point, empty text and letters.
        for (String bad : new String[]{"1.005", "90000000000000001", "1,234.50", "", "abc"}) {
            try { Money.parse(bad); fail(bad); } catch (IllegalArgumentException expected) { }
        }
    }
}
