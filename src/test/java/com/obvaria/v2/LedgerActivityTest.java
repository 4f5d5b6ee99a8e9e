/*
 * Opens LedgerActivity on the page the intent names, optionally with an id, a kind or saved state,
 * and finds its parts by position: the stage holds screens and its last child is the current one.
 * Inputs are found by their input: tags and buttons and rows by their text, and each tap waits
 * until the screen is no longer dimmed or the activity closes. Data is seeded with
 * LedgerRulesTest's builders through TestSupport.store and checked by reading the whole ledger and
 * the ledger_ui preferences after each step.
 */
package com.obvaria.v2;

import static com.obvaria.v2.LedgerRulesTest.*;
import static com.obvaria.v2.LedgerRulesTest.account;
import static com.obvaria.v2.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 1 to 9: each drives LedgerActivity as a user would and reads the screen and the database. */
@RunWith(RobolectricTestRunner.class)
public class LedgerActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before public void setUp() throws Exception { reset(app); }

    private Activity open(String page, String id, String kind) throws Exception { return open(page, id, kind, null); }
    private Activity open(String page, String id, String kind, Bundle state) throws Exception {
        Intent intent = LedgerActivity.intent(app, page);
        // The id and kind extras are optional; null leaves each out.
        if (id != null) intent.putExtra("id", id); if (kind != null) intent.putExtra("kind", kind);
        org.robolectric.android.controller.ActivityController<LedgerActivity> c = Robolectric.buildActivity(LedgerActivity.class, intent);
        // setup(state) restores from the bundle, as after the activity is recreated.
        Activity a = (state == null ? c.setup() : c.setup(state)).get();
        // Waits until the first screen is attached to the stage.
        await(() -> stage(a).getChildCount() > 0); return a;
    }
    private static ViewGroup stage(Activity a) {
        // The stage is the first child of the content view's first child, and its children are
        // screens.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }
    /** The screen shown now; the one it replaced may still be fading out beside it. */
    private static View screen(Activity a) { ViewGroup s = stage(a); return s.getChildAt(s.getChildCount() - 1); }
    /**
     * Each input carries the tag input: followed by its key, as in input:amount.
     */
    private static void type(Activity a, String key, String text) { ((EditText) screen(a).findViewWithTag("input:" + key)).setText(text); }
    /** A write dims the screen until its result is drawn, or the activity closes. */
    private static void settle(Activity a) throws InterruptedException {
        // The checked view is the first child of the screen's second child; full alpha means no
        // write is pending.
        await(() -> a.isFinishing() || ((ViewGroup) ((ViewGroup) screen(a)).getChildAt(1)).getChildAt(0).getAlpha() == 1);
    }
    private static void tapOn(Activity a, String label) throws InterruptedException { tap(screen(a), label); settle(a); }
    private static void press(Activity a, int button) throws InterruptedException { dialog().getButton(button).performClick(); settle(a); }
    /** Opens the choice under label and picks item. */
    private static void choose(Activity a, String label, String item) {
        // The choice control is the view right after its title in the same parent, and clicking it
        // opens a list dialog.
        View title = find(screen(a), label); ViewGroup parent = (ViewGroup) title.getParent();
        parent.getChildAt(parent.indexOfChild(title) + 1).performClick(); chooseInDialog(item);
    }
    /** Types into the latest dialog's field and saves it. */
    private static void answer(Activity a, String text) throws InterruptedException {
        // Descends through first children from the dialog's view until it reaches the text field.
        View view = shadowOf(dialog()).getView(); while (!(view instanceof EditText)) view = ((ViewGroup) view).getChildAt(0);
        ((EditText) view).setText(text); press(a, AlertDialog.BUTTON_POSITIVE);
    }
    private static String message() { return String.valueOf(shadowOf(dialog()).getMessage()); }
    /**
     * Rethrown as AssertionError so that lambdas and expressions can call it.
     */
    private Ledger db() { try { return ledger(app); } catch (Exception e) { throw new AssertionError(e); } }
    private SharedPreferences ui() { return app.getSharedPreferences("ledger_ui", Context.MODE_PRIVATE); }
    /** Presses the editor's save button; a saved entry closes the activity. */
    private static void save(Activity a) throws Exception { tapOn(a, "Save"); await(a::isFinishing); }

    @Test public void accountsListAddAndEditWithTypeLocked() throws Exception {
        // Visa is a card that opens at 200.00 owed.
        store(app, account("Visa", "CARD", -20000));
        Activity a = open("accounts", null, null);
        tapOn(a, "Add account"); type(a, "name", "Bank"); type(a, "opening", "1500"); tapOn(a, "Create account");
        // Creating an account with an opening balance asks for confirmation first.
        assertEquals("Current balance will be ₹1500.00. Earlier history is preserved.", message());
        press(a, AlertDialog.BUTTON_POSITIVE);
        String list = text(screen(a));
        // The net balance is 1500.00 in the bank less 200.00 owed on the card.
        assertTrue(list, list.contains("₹1500.00\nNet balance ₹1300.00") && list.contains("Amount owed · ₹200.00")
                && list.contains("Current balance · ₹1500.00"));
        tapOn(a, "Bank"); tapOn(a, "Account settings"); tapOn(a, "Edit name");
        type(a, "name", "Main bank"); choose(a, "Account type", "Credit card"); tapOn(a, "Save account");
        // Changing the type is refused; switching back to Bank account lets the rename save.
        assertEquals("Account type cannot change after setup. Create another account instead.", message());
        choose(a, "Account type", "Bank account"); tapOn(a, "Save account"); press(a, AlertDialog.BUTTON_POSITIVE);
        AccountEntity bank = db().accounts.stream().filter(x -> x.name.equals("Main bank")).findFirst().get();
        // The opening 1500 is kept as 150000 minor units, and no third account is made.
        assertEquals("BANK", bank.type); assertEquals(150000, bank.openingMinor); assertEquals(2, db().accounts.size());
    }

    @Test public void accountDetailActions() throws Exception {
        store(app, account("Bank", "BANK", 0), account("Wallet", "WALLET", 10000), account("Spare", "CASH", 0));
        // Wallet opens with 10000 minor units, shown as 100.00.
        Activity a = open("account", "Wallet", null);
        assertTrue(text(screen(a)).contains("₹100.00"));
        tapOn(a, "Account settings"); tapOn(a, "Archive account"); press(a, AlertDialog.BUTTON_POSITIVE);
        assertTrue(db().account("Wallet").archived && find(screen(a), "Archived account") != null);
        tapOn(a, "Account settings"); tapOn(a, "Set as default payment");
        // An archived account cannot become the default payment, so nothing is written.
        assertFalse(ui().contains("defaultPayment"));
        tapOn(a, "Unarchive account"); press(a, AlertDialog.BUTTON_POSITIVE);
        assertFalse(db().account("Wallet").archived);
        tapOn(a, "Account settings"); tapOn(a, "Set as default payment");
        // Defaults are stored as a: followed by the account id.
        assertEquals("a:Wallet", ui().getString("defaultPayment", ""));
        // Moving earlier puts Wallet ahead of Bank in the stored order.
        assertEquals("Bank", db().accounts.get(0).accountId); tapOn(a, "Move account earlier");
        assertEquals("Wallet", db().accounts.get(0).accountId);
        // The alias becomes a payment route attached to Wallet.
        tapOn(a, "Account settings"); tapOn(a, "Add payment alias"); answer(a, "Wallet · UPI");
        assertEquals("Wallet", db().routes.get(0).accountId);
        tapOn(a, "Account settings"); tapOn(a, "Balance adjustment");
        type(a, "amount", "-25"); type(a, "note", "Fee"); save(a);
        // Saving closes the activity, so a fresh one is opened to read the balance: 100 − 25 = 75.
        String wallet = text(screen(open("account", "Wallet", null)));
        assertTrue(wallet, wallet.contains("₹75.00\nAccount balance today") && wallet.contains("Adjustment · ₹-25.00"));
        Activity spare = open("account", "Spare", null);
        // Spare has no entries, so it can be deleted.
        tapOn(spare, "Account settings"); tapOn(spare, "Delete unused account"); press(spare, AlertDialog.BUTTON_POSITIVE);
        assertTrue(db().account("Spare").deleted);
        // Deletion keeps the row, marked deleted, but takes it off the screen.
        assertNull(find(screen(spare), "Spare"));
    }

    @Test public void connectOldPaymentMethodsAndUseLastPayment() throws Exception {
        // An expense with only the old free-text payment mode and no account.
        TransactionEntity old = tx("old", "EXPENSE", 900, "", ""); old.paymentMode = "Paytm";
        store(app, account("Bank", "BANK", 0), old);
        Activity a = open("accounts", null, null);
        assertNotNull(find(screen(a), "1 expenses need an account"));
        // Picks the old mode Paytm, then the account to link it to.
        tapOn(a, "Connect old payment methods"); chooseInDialog("Paytm"); chooseInDialog("Bank");
        assertTrue(message().startsWith("1 unassigned entries will be linked."));
        press(a, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Bank", db().transaction("old").accountId);
        PaymentRouteEntity route = db().routes.get(0);
        // The mode's label becomes a route on Bank, and the entry points at both the account and
        // the route.
        assertEquals("Paytm", route.label); assertEquals(route.routeId, db().transaction("old").routeId);
        // The linked 9.00 expense now counts against Bank.
        assertEquals(-900, db().balance(db().account("Bank")));
        ui().edit().putString("defaultPayment", "a:Bank").putString("lastPayment", "r:" + route.routeId).commit();
        // Use last payment clears the default, so the editor offers the last payment, the Paytm
        // route on Bank.
        tapOn(a, "Use last payment");
        assertFalse(ui().contains("defaultPayment"));
        assertNotNull(find(screen(open("entry", null, "EXPENSE")), "Paytm · Bank"));
    }

    @Test public void incomeCategoriesAddEditDelete() throws Exception {
        Activity a = open("accounts", null, null);
        // Adds Bonus, renames Gift to Gifts, and deletes Other with the neutral button.
        tapOn(a, "Income categories"); chooseInDialog("Add category"); answer(a, "Bonus");
        chooseInDialog("Gift"); answer(a, "Gifts");
        chooseInDialog("Other"); press(a, AlertDialog.BUTTON_NEUTRAL);
        // Added names go last and renamed ones keep their place.
        assertEquals(Arrays.asList("Salary", "Business", "Interest", "Gifts", "Bonus"), new ConfigStore(app).incomeCategories());
    }

    @Test public void peopleListAddRenameArchiveDelete() throws Exception {
        // Ravi owes 500.00 from a loan.
        store(app, account("Bank", "BANK", 0), person("Ravi"), tx("loan", "LEND", 50000, "Bank", "Ravi"));
        Activity a = open("people", null, null);
        assertTrue(text(screen(a)).contains("To receive\n₹500.00\nTo pay\n₹0.00"));
        tapOn(a, "Add person"); answer(a, "Asha");
        assertTrue(text(screen(a)).contains("Ravi\nReceive ₹500.00 · Pay ₹0.00"));
        tapOn(a, "Asha"); tapOn(a, "Person settings"); tapOn(a, "Rename person"); answer(a, "Asha K");
        assertNotNull(find(screen(a), "Asha K"));
        tapOn(a, "Person settings"); tapOn(a, "Archive person");
        // The person was archived first, so after deletion both flags are set.
        tapOn(a, "Person settings"); tapOn(a, "Delete unused person"); press(a, AlertDialog.BUTTON_POSITIVE);
        assertNotNull(find(screen(a), "Lena / Dena"));
        PersonEntity asha = db().people.stream().filter(p -> p.name.equals("Asha K")).findFirst().get();
        assertTrue(asha.archived && asha.deleted);
        assertNull(find(screen(a), "Asha"));
        tapOn(a, "Ravi");
        assertTrue(text(screen(a)).contains("To receive · ₹500.00"));
        // Ravi has an open loan, so he cannot be deleted.
        tapOn(a, "Person settings"); assertNull(find(screen(a), "Delete unused person"));
    }

    /** Each open item offers its settlements; the editor starts at what remains. */
    @Test public void settleOpenItems() throws Exception {
        store(app, account("Bank", "BANK", 100000), person("Ravi"), tx("loan", "LEND", 50000, "Bank", "Ravi"),
                tx("debt", "BORROW", 30000, "Bank", "Ravi"));
        // Each row holds the open item to tap, the action, the amount the editor starts with, and
        // the amount to type, or null to keep it; the second row starts at 300.00 because 200 was
        // received in the first.
        String[][] steps = {{"To receive · ₹500.00", "Record money received", "500.00", "200"},
                {"To receive · ₹300.00", "Write off remaining debt", "300.00", null},
                {"To pay · ₹300.00", "Record repayment sent", "300.00", "100"},
                {"To pay · ₹200.00", "Debt was forgiven", "200.00", null}};
        for (String[] step : steps) {
            // Saving closes the activity, so each step opens the person page again.
            Activity a = open("person", "Ravi", null);
            tapOn(a, step[0]); chooseInDialog(step[1]);
            assertEquals(step[2], ((EditText) screen(a).findViewWithTag("input:amount")).getText().toString());
            if (step[3] != null) type(a, "amount", step[3]);
            save(a);
        }
        Ledger ledger = db();
        assertEquals(0, ledger.owedTotal(true)); assertEquals(0, ledger.owedTotal(false));
        // 500 lent out, 300 borrowed in, 200 received and 100 repaid; the write-off and the
        // forgiveness move no money.
        assertEquals(100000 - 50000 + 30000 + 20000 - 10000, ledger.balance(ledger.account("Bank")));
        // The write-off and the forgiveness record the remaining 300 and 200.
        assertEquals(30000, ledger.transactions.stream().filter(t -> t.kind.equals("WRITE_OFF_RECEIVABLE")).findFirst().get().amountMinor);
        assertEquals(20000, ledger.transactions.stream().filter(t -> t.kind.equals("FORGIVE_PAYABLE")).findFirst().get().amountMinor);
        assertNotNull(find(screen(open("person", "Ravi", null)), "All settled"));
    }

    @Test public void addEntryOfEachKind() throws Exception {
        store(app, account("Bank", "BANK", 100000), account("Cash", "CASH", 0), person("Ravi"));
        Activity a = open("entry", null, "EXPENSE");
        type(a, "amount", "100"); choose(a, "Payment method", "Bank"); choose(a, "Category", "Groceries"); tapOn(a, "Want");
        // Splits the 100 into 60 for me and 40 for Ravi.
        find(screen(a), "For a friend").performClick(); type(a, "own", "60"); type(a, "share:Ravi", "40");
        save(a);
        TransactionEntity expense = db().transactions.get(0);
        assertEquals("Groceries", expense.category); assertEquals("WANT", expense.spendingType);
        // Shares are JSON keyed by person id, in minor units.
        assertEquals(6000, expense.personalMinor); assertEquals("{\"Ravi\":4000}", expense.shares);
        // The payment method used is remembered as the last one.
        assertEquals("a:Bank", ui().getString("lastPayment", ""));
        String[][] kinds = {{"Income", "50"}, {"Transfer", "30"}, {"Lend money", "20"}, {"Borrow money", "25"},
                {"Friend paid for me", "15"}, {"Adjust balance", "-5"}};
        for (String[] kind : kinds) {
            // These entries open the editor with no kind; Income has its own tab and the others
            // sit under More.
            a = open("entry", null, null);
            if (kind[0].equals("Income")) tapOn(a, "Income"); else { tapOn(a, "More"); chooseInDialog(kind[0]); }
            type(a, "amount", kind[1]);
            if (kind[0].equals("Transfer")) choose(a, "To account", "Cash");
            if (kind[0].equals("Adjust balance")) type(a, "note", "Rounding");
            save(a);
        }
        Ledger ledger = db();
        assertEquals(7, ledger.transactions.size());
        // Only Bank changes for these: −100, +50 income, −30 transfer, −20 lent, +25 borrowed, −5
        // adjustment; the friend's payment touches no account.
        assertEquals(100000 - 10000 + 5000 - 3000 - 2000 + 2500 - 500, ledger.balance(ledger.account("Bank")));
        assertEquals(3000, ledger.balance(ledger.account("Cash")));
        // Receivable is Ravi's 40 share plus 20 lent; payable is 25 borrowed plus the 15 a friend
        // paid.
        assertEquals(4000 + 2000, ledger.owedTotal(true)); assertEquals(2500 + 1500, ledger.owedTotal(false));
        // Expense counts only my 60 share and the 15 a friend paid for me.
        assertEquals(6000 + 1500, ledger.transactions.stream().mapToLong(Ledger::expense).sum());
    }

    @Test public void entryDetailEditRefundAndDelete() throws Exception {
        TransactionEntity meal = tx("meal", "EXPENSE", 10000, "Bank", ""); meal.category = "Food";
        store(app, account("Bank", "BANK", 0), meal);
        Activity a = open("detail", "meal", null);
        assertTrue(text(screen(a)).contains("Expense\nFood\nAmount\n₹100.00"));
        // Records a refund of 30 against the meal.
        tapOn(a, "Record merchant refund"); type(a, "amount", "30"); save(a);
        TransactionEntity refund = db().transactions.stream().filter(t -> t.kind.equals("REFUND")).findFirst().get();
        // The refund links to the meal, copies its category, and counts as 30 of personal
        // spending.
        assertEquals("meal", refund.originalId); assertEquals("Food", refund.category); assertEquals(3000, refund.personalMinor);
        a = open("detail", "meal", null);
        tapOn(a, "Delete entry"); press(a, AlertDialog.BUTTON_POSITIVE);
        // The meal cannot be deleted while a refund points to it.
        assertEquals("Resolve linked repayments/refunds first", message());
        tapOn(a, "Edit entry"); type(a, "amount", "120"); save(a);
        assertEquals(12000, db().transaction("meal").amountMinor);
        // −120 for the meal plus the 30 refund.
        assertEquals(-12000 + 3000, db().balance(db().account("Bank")));
        // Deleting the refund first frees the meal, and each delete closes the activity.
        for (String id : new String[]{refund.transactionId, "meal"}) {
            a = open("detail", id, null); tapOn(a, "Delete entry"); press(a, AlertDialog.BUTTON_POSITIVE); assertTrue(a.isFinishing());
        }
        // Deleted entries stay as rows with the flag set.
        assertTrue(db().transaction("meal").deleted && db().transaction(refund.transactionId).deleted);
    }

    /** A refused entry shows the rule's message and writes nothing. */
    @Test public void brokenRuleShowsMessageAndSavesNothing() throws Exception {
        store(app, account("Bank", "BANK", 0), person("Ravi"));
        Activity a = open("entry", null, "EXPENSE");
        // Each row holds the amount typed and the message expected, while the split stays at 50 +
        // 40.
        String[][] cases = {{"", "Please try again."}, {"0", "Enter a positive amount"}, {"100", "Your share + friend shares must equal the total"}};
        find(screen(a), "For a friend").performClick(); type(a, "own", "50"); type(a, "share:Ravi", "40");
        for (String[] c : cases) {
            type(a, "amount", c[0]); tapOn(a, "Save");
            assertEquals("Could not save", String.valueOf(shadowOf(dialog()).getTitle()));
            assertEquals(c[1], message());
            dialog().dismiss();
        }
        // A draft restored with a date ahead of the clock, as after the app was recreated.
        Bundle draft = new Bundle(); draft.putLong("chosenAt", System.currentTimeMillis() + 86_400_000L); draft.putString("amount", "10");
        Bundle state = new Bundle(); state.putString("page", "entry"); state.putBundle("draft", draft);
        // The date is checked at save time, so the restored draft opens but cannot be saved.
        Activity later = open("entry", null, "EXPENSE", state);
        tapOn(later, "Save");
        assertEquals("Choose a valid date, not in the future", message());
        assertFalse(later.isFinishing()); assertTrue(db().transactions.isEmpty());
    }
}
