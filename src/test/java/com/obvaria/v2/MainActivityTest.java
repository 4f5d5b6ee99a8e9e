/*
 * Drives MainActivity under Robolectric against stored data: entries are saved through
 * TestSupport, the activity is launched, and assertions read the text it draws. The tests cover
 * the balance statement, period and account or person filters, the need and want insights line,
 * quick add and the navigation buttons, following started intents into LedgerActivity where a flow
 * continues there. Storage is reset before each test, and waits go through await, polling until a
 * view appears or changes.
 */
package com.obvaria.v2;

import static com.obvaria.v2.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The home screen of the launcher activity: statement, period, filters, insights, quick add and navigation. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * now sits a second in the past so entries dated now are never future dates, which the ledger
     * refuses.
     */
    private final long now = System.currentTimeMillis() - 1000;

    @Before public void setUp() throws Exception { reset(app); }

    @Test public void statementSumsBankAndCardDebt() throws Exception {
        save(app, account("Bank", "BANK", 100000), account("Card", "CARD", 0), entry("e1", "EXPENSE", 30000, "Card", now));
        // The 100000 minor opening is ₹1000.00 available; the 30000 card expense is ₹300.00 due,
        // leaving ₹700.00 net.
        shows(launch().get(), "Current net balance\n₹700.00\nAvailable money\n₹1000.00\nCard dues\n₹300.00\n");
    }

    @Test public void periodChoiceChangesIncomeAndSpending() throws Exception {
        // The day is set to 1 before stepping back a month, so a date such as the 31st cannot roll
        // into the wrong month.
        Calendar lastMonth = Calendar.getInstance(); lastMonth.set(Calendar.DAY_OF_MONTH, 1); lastMonth.add(Calendar.MONTH, -1);
        save(app, account("Bank", "BANK", 0), entry("pay", "INCOME", 500000, "Bank", now),
                entry("rent", "EXPENSE", 20000, "Bank", lastMonth.getTimeInMillis()));
        MainActivity activity = launch().get();
        // The default period is this month, so only the ₹5000.00 pay counts and last month's rent
        // does not.
        shows(activity, "Income\n₹5000.00\nExpenses\n₹0.00\n");
        tap(screen(activity), "This month"); chooseInDialog("Last month");
        shows(activity, "Income\n₹0.00\nExpenses\n₹200.00\n");
    }

    @Test public void filtersNarrowTheListAndARowOpensItsDetail() throws Exception {
        PersonEntity lena = new PersonEntity(); lena.personId = "p1"; lena.name = "Lena";
        TransactionEntity lent = entry("lent", "LEND", 5000, "Bank", now); lent.personId = "p1";
        save(app, account("Bank", "BANK", 100000), account("Cash", "CASH", 10000), account("Spare", "CASH", 0), lena, lent,
                entry("tea", "EXPENSE", 100, "Bank", now), entry("bus", "EXPENSE", 200, "Cash", now));
        ActivityController<MainActivity> started = launch(); MainActivity activity = started.get(); View root = screen(activity);
        assertNotNull(root.findViewWithTag("entry:bus"));
        // A filter on an account that is then deleted gives way to every entry at the first drawing back home.
        tap(root, "All accounts"); chooseInDialog("Spare"); shows(activity, "No entries in this period.");
        // Walks up from the period selector to its enclosing ScrollView and listens on that view's
        // parent, so the test sees when home content is added again.
        View home = root.findViewWithTag("home_period_selector"); while (!(home instanceof ScrollView)) home = (View) home.getParent();
        List<View> drawn = new ArrayList<>();
        ((ViewGroup) home.getParent()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) { drawn.add(child); }
            @Override public void onChildViewRemoved(View parent, View child) { }
        });
        // Deletes Spare from the accounts screen while the home filter still names it.
        tap(screen(activity), "Accounts"); LedgerActivity accounts = follow(activity);
        tapWhenShown(accounts, "Spare"); tapWhenShown(accounts, "Account settings"); tapWhenShown(accounts, "Delete unused account");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> find(screen(accounts), "Spare") == null);
        // Pause and resume bring the redraw; the first view added must list bus again and show
        // insights.
        started.pause().resume(); await(() -> !drawn.isEmpty());
        assertNotNull(drawn.get(0).findViewWithTag("entry:bus")); assertNotNull(find(drawn.get(0), "Spending insights"));
        tap(root, "All accounts"); chooseInDialog("Bank");
        // The Bank filter hides bus, paid from Cash, and keeps tea.
        await(() -> screen(activity).findViewWithTag("entry:bus") == null && screen(activity).findViewWithTag("entry:tea") != null);
        tap(screen(activity), "All people"); chooseInDialog("Lena");
        // Adding the Lena filter hides tea, which has no person.
        await(() -> screen(activity).findViewWithTag("entry:tea") == null);
        // 5000 minor reads ₹50.00; tapping that row must start the detail page for id lent.
        tap(screen(activity), "Lend · ₹50.00");
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LedgerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("detail", opened.getStringExtra("page")); assertEquals("lent", opened.getStringExtra("id"));
    }

    @Test public void insightsShareTaggedSpendingAfterRefunds() throws Exception {
        TransactionEntity need = entry("n", "EXPENSE", 20000, "Bank", now), toy = entry("w1", "EXPENSE", 10000, "Bank", now),
                meal = entry("w2", "EXPENSE", 20000, "Bank", now), refund = entry("r", "REFUND", 15000, "Bank", now),
                other = entry("u", "EXPENSE", 15000, "Bank", now);
        need.spendingType = "NEED"; toy.spendingType = meal.spendingType = refund.spendingType = "WANT";
        toy.category = "Shopping"; refund.originalId = "w2";
        save(app, account("Bank", "BANK", 100000), need, toy, meal, refund, other);
        // Want is 10000 + 20000 − 15000 refunded = 15000; with Need 20000 and untagged 15000
        // spending is 50000, giving 40, 30 and 30 percent. The toy's 10000 beats the meal's 5000
        // left, so Shopping is the top want.
        shows(launch().get(), "Need 40% · Want 30% · Untagged 30%\nTop want · Shopping\n");
        // A refund of last month's Want expense would push this month's Want below zero: no shares line.
        reset(app);
        Calendar lastMonth = Calendar.getInstance(); lastMonth.set(Calendar.DAY_OF_MONTH, 1); lastMonth.add(Calendar.MONTH, -1);
        TransactionEntity old = entry("old", "EXPENSE", 400000, "Bank", lastMonth.getTimeInMillis()),
                rent = entry("rent", "EXPENSE", 300000, "Bank", now), back = entry("back", "REFUND", 100000, "Bank", now);
        old.spendingType = back.spendingType = "WANT"; rent.spendingType = "NEED"; back.originalId = "old";
        save(app, account("Bank", "BANK", 1000000), old, rent, back);
        // Need is 300000 while Want is −100000: last month's expense is outside the period but its
        // refund is inside.
        MainActivity activity = launch().get(); shows(activity, "Spending insights");
        assertNull(find(screen(activity), "Need "));
        // A refund comes off its expense as that expense is tagged now.
        reset(app);
        TransactionEntity gadget = entry("gadget", "EXPENSE", 400000, "Bank", now), food = entry("food", "EXPENSE", 100000, "Bank", now),
                partial = entry("partial", "REFUND", 100000, "Bank", now);
        gadget.spendingType = partial.spendingType = "WANT"; food.spendingType = "NEED"; partial.originalId = "gadget";
        save(app, account("Bank", "BANK", 1000000), gadget, food, partial);
        // Want is 400000 − 100000 = 300000 against Need 100000, so 75 and 25 percent.
        ActivityController<MainActivity> started = launch(); shows(started.get(), "Need 25% · Want 75%");
        screen(started.get()).findViewWithTag("entry:gadget").performClick(); LedgerActivity editor = follow(started.get());
        tapWhenShown(editor, "Edit entry"); tapWhenShown(editor, "Need ·"); tapWhenShown(editor, "Save"); await(editor::isFinishing);
        // Once gadget is tagged Need its refund comes off Need: 400000 + 100000 − 100000 leaves
        // all spending as Need.
        started.pause().resume(); shows(started.get(), "Need 100% · Want 0% · Untagged 0%");
    }

    /** The LedgerActivity that activity started last, once it has drawn. */
    private static LedgerActivity follow(MainActivity activity) {
        // setup() runs create, start and resume, so the screen is built before the caller uses it.
        return Robolectric.buildActivity(LedgerActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
    }
    private static void tapWhenShown(android.app.Activity activity, String label) throws InterruptedException {
        // Polls until a view with the label appears, then taps it.
        await(() -> find(screen(activity), label) != null); tap(screen(activity), label);
    }

    @Test public void quickAddOpensThePrefilledEditorAndRefusesZero() throws Exception {
        save(app, account("Bank", "BANK", 100000), account("Cash", "CASH", 10000));
        MainActivity activity = launch().get(); View root = screen(activity);
        ((EditText) root.findViewWithTag("quick_amount")).setText("12,50");
        ((EditText) root.findViewWithTag("quick_note")).setText("Tea");
        root.findViewWithTag("quick_payment").performClick(); chooseInDialog("Cash");
        tap(root, "Add expense");
        LedgerActivity editor = Robolectric.buildActivity(LedgerActivity.class, Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        await(() -> text(editor.getWindow().getDecorView()).contains("Tea"));
        String form = text(editor.getWindow().getDecorView());
        // The comma amount 12,50 reaches the editor as 12.5, and the chosen Cash account replaces
        // Bank.
        assertTrue(form, form.contains("12.5\n") && form.contains("Cash\n") && !form.contains("Bank\n"));
        ((EditText) root.findViewWithTag("quick_amount")).setText("0");
        tap(root, "Add expense");
        // A zero amount starts no activity and shows a toast instead.
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertEquals("Enter an amount above zero\n", text(ShadowToast.getLatestToast().getView()));
    }

    @Test public void navigationOpensNewEntrySplitBillsAndSettings() throws Exception {
        MainActivity activity = launch().get();
        tap(screen(activity), "New entry");
        Intent entry = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LedgerActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals("entry", entry.getStringExtra("page"));
        tap(screen(activity), "Split bills");
        assertEquals(BillSplitActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tap(screen(activity), "Settings");
        // Settings is checked on this activity's own screen through its Check for updates entry.
        assertNotNull(find(screen(activity), "Check for updates"));
    }
}
