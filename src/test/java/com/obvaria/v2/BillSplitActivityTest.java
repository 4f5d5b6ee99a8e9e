/*
 * Drives BillSplitActivity through Robolectric as a user would: taps and typing find views by
 * their visible text or content description, each action that starts work is followed by a wait on
 * the activity's busy flag, and dialogs are read through their shadows. Results are checked on
 * screen and in BillSplitStore. The static helpers also build bills and older store files, and
 * BillSplitRulesTest reuses them.
 */
package com.obvaria.v2;

import static com.obvaria.v2.TestSupport.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class BillSplitActivityTest {
    @Before public void setUp() throws Exception { reset(RuntimeEnvironment.getApplication()); }

    @Test public void newBillGoesThroughItsStepsAndIsListedWithItsStatus() throws Exception {
        // Rahul is saved as a friend before the activity starts, so the new bill can offer him.
        try (BillSplitStore store = new BillSplitStore(RuntimeEnvironment.getApplication())) { store.saveFriend("r1", "Rahul"); }
        BillSplitActivity activity = start(); View root = root(activity);
        assertTrue(text(root).contains("No bills yet"));
        tap(root, "New split bill"); type(root, "Bill name", "Lunch"); tap(root, "Rahul");
        // A friend added here is both saved and put on this bill.
        tap(root, "Add a new friend"); type(form(), "Friend name", "Asha"); save(activity);
        // A friend removed from the saved list stays on this bill only.
        tap(root, "Manage saved friends"); tap(root, "Asha"); tap(form(), "Remove saved friend"); save(activity);
        activity.onBackPressed();
        // The group of 3 counts You, Rahul and Asha.
        assertTrue(text(root), text(root).contains("Today’s group · 3") && text(root).contains("Asha\nThis bill only"));
        tap(root, "Next");
        tap(root, "Add item"); type(form(), "Item name", "Pizza"); type(form(), "Full line total", "600");
        // Pizza is shared by You at one portion and Rahul at 2, with Asha unticked, so 600 splits
        // as 200 and 400; Soda's 150 falls to all three at 50 each.
        type(form(), "Rahul portions", "2"); ((CheckBox) find(form(), "Asha")).setChecked(false); save(activity);
        tap(root, "Add item"); type(form(), "Item name", "Soda"); type(form(), "Full line total", "150"); save(activity);
        // The 5% here is tax: with items at 750, tax of 37.50 and a final amount of 750, the
        // discount is 750 + 37.50 − 750 = 37.50, and each share keeps its item total.
        tap(root, "Next"); tap(root, "5%"); type(root, "Final bill amount", "750");
        assertTrue(text(root), text(root).contains("5% of ₹750.00 = ₹37.50") && text(root).contains("Discount saved   ₹37.50\nFinal bill   ₹750.00"));
        // You pay 500 of the 750, which leaves 250 due.
        tap(root, "Next"); tap(root, "Add restaurant payment"); type(form(), "Amount actually paid", "500"); save(activity);
        assertTrue(text(root), text(root).contains("Restaurant due\n₹250.00") && text(root).contains("You → Restaurant\n₹500.00"));
        tap(root, "Review split");
        // Shares are the item sums: You 200 + 50, Rahul 400 + 50, Asha 50.
        assertTrue(text(root), text(root).contains("You · ₹250.00") && text(root).contains("Rahul · ₹450.00") && text(root).contains("Asha · ₹50.00"));
        // Going back after the save shows the list with the new bill.
        tap(root, "Save split bill"); idle(activity); activity.onBackPressed(); idle(activity);
        assertTrue(text(root), text(root).contains("Lunch\n₹750.00\n3 people\nRestaurant due ₹250.00"));
    }

    @Test public void savedBillIsPaidSettledUndoneSharedAndDeleted() throws Exception {
        // A Pizza of 600.00 split evenly plus 5% tax gives each person 315.00 of a 630.00 bill;
        // You has already paid 400.00 of it.
        BillSplit bill = bill("Pizza night", "You", "Rahul"); bill.tax = "5"; bill.taxPercent = true;
        item(bill, "Pizza", 60000, 100, 100); bill.payments.add(new BillSplit.Payment("you", "", 40000));
        BillSplitStore store = new BillSplitStore(RuntimeEnvironment.getApplication()); store.save(bill);
        BillSplitActivity activity = start(); View root = root(activity);
        tap(root, "Pizza night");
        // Tapping a share opens its breakdown; Rahul has paid nothing to the restaurant yet.
        tap(root, "Rahul · ₹315.00"); assertEquals("Food: ₹300.00\nTax: ₹15.00\nDiscount: −₹0.00\nFinal share: ₹315.00\nPaid restaurant: ₹0.00", Shadows.shadowOf(dialog()).getMessage());
        // Rahul pays the rest of the restaurant bill, which leaves him owing You.
        tap(root, "Add restaurant payment"); AlertDialog pay = dialog(); tap(form(), "You"); chooseInDialog("Rahul");
        // Rahul covers the 230.00 left, so he has paid 230.00 of his 315.00 and You 400.00 of
        // 315.00, which means he owes You 85.00.
        pay.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(activity);
        activity.onBackPressed(); idle(activity); assertTrue(text(root).contains("Reimbursements pending")); tap(root, "Pizza night");
        // Tapping the suggested transfer and confirming records it as a friend payment.
        tap(root, "Rahul → You · ₹85.00"); save(activity);
        assertTrue(text(root), text(root).contains("Fully paid") && text(root).contains("All settled") && text(root).contains("Rahul → You\n₹85.00 · Tap to undo"));
        // Once a friend payment is recorded, editing the bill is refused.
        tap(root, "Edit bill"); assertEquals("Undo friend payment records before changing the bill’s shares. Restaurant payments are kept.", Shadows.shadowOf(dialog()).getMessage());
        tap(root, "Share summary");
        // The share action starts a chooser, so the text intent is read from the chooser's
        // EXTRA_INTENT.
        Intent shared = Shadows.shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Pizza night\nBill: ₹630.00\nYou: ₹315.00\nRahul: ₹315.00\nRestaurant due: ₹0.00\n— Pocket Ledger · Split bills", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Tapping the recorded transfer and confirming undoes it: the two restaurant payments stay
        // and the 85.00 suggestion comes back.
        tap(root, "Rahul → You"); save(activity);
        assertEquals(2, store.all().get(0).payments.size()); assertTrue(text(root).contains("Rahul → You · ₹85.00"));
        // Confirming delete removes the bill from the store and leaves the list empty.
        tap(root, "Delete split bill"); save(activity);
        assertTrue(store.all().isEmpty()); assertTrue(text(root).contains("No bills yet")); store.close();
    }

    @Test public void savedFriendsAreSeededFromAnOldStoreAddedEditedAndRemoved() throws Exception {
        // A version-1 store has no friends table, so its friends are seeded from the bills' people
        // other than You, which here means Rahul.
        BillSplit old = bill("Lunch", "You", "Rahul"); item(old, "Thali", 30000, 1, 1); oldStore(1, old);
        BillSplitActivity activity = start(); View root = root(activity);
        tap(root, "Saved friends · 1"); assertTrue(text(root).contains("Rahul\nSaved friend"));
        // Each row holds a name and the refusal it should get, or null when it should save; the
        // duplicate check trims the name and ignores case.
        String[][] tries = {{"Asha", null}, {" you ", "You is already included automatically"}, {"asha", "This friend is already saved"}};
        for (String[] attempt : tries) { tap(root, "Add friend"); type(form(), "Friend name", attempt[0]); save(activity);
            if (attempt[1] != null) { assertEquals(attempt[1], Shadows.shadowOf(dialog()).getMessage()); dialog().dismiss(); } }
        // Renaming keeps the seeded id rahul.
        tap(root, "Rahul"); type(form(), "Friend name", "Rahul K"); save(activity);
        tap(root, "Asha"); tap(form(), "Remove saved friend"); save(activity);
        BillSplitStore store = new BillSplitStore(activity);
        assertEquals("rahul Rahul K", store.friends().get(0).id + " " + store.friends().get(0).name); assertEquals(1, store.friends().size()); store.close();
        assertTrue(text(root), text(root).contains("Rahul K\nSaved friend") && !text(root).contains("Asha"));
    }

    /** A bill whose people have their lowercased names as ids. */
    static BillSplit bill(String title, String... names) {
        BillSplit bill = new BillSplit(); bill.title = title;
        // Ids are lowercased names, so You gets the id you, which payments refer to.
        for (String name : names) bill.people.add(new BillSplit.Person(name.toLowerCase(), name)); return bill;
    }
    /** Adds an item shared by the bill's people with the given weights, in people order. */
    static void item(BillSplit bill, String name, long amount, long... weights) {
        BillSplit.Item item = new BillSplit.Item(name, amount); bill.items.add(item);
        // A weight of zero leaves the person out of the item's portions instead of storing 0.
        for (int i = 0; i < weights.length; i++) if (weights[i] > 0) item.portions.put(bill.people.get(i).id, weights[i]);
    }
    /** Writes the split store as an older version left it: its bills, and from version 2 a friends table without updatedAt. */
    static void oldStore(int version, BillSplit... bills) throws Exception {
        // Creates the folder first, because opening a database at a path needs its directory to
        // exist.
        java.io.File path = RuntimeEnvironment.getApplication().getDatabasePath("pocket_ledger_splits.db"); path.getParentFile().mkdirs();
        try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null)) {
            db.execSQL("CREATE TABLE bills (id TEXT PRIMARY KEY NOT NULL, payload TEXT NOT NULL, updatedAt INTEGER NOT NULL)");
            for (BillSplit bill : bills) db.execSQL("INSERT INTO bills VALUES (?, ?, ?)", new Object[]{bill.id, bill.json().toString(), bill.updatedAt});
            // Version 2 had an empty friends table; version 1 had none.
            if (version == 2) db.execSQL("CREATE TABLE friends (id TEXT PRIMARY KEY NOT NULL, name TEXT NOT NULL, nameKey TEXT NOT NULL UNIQUE)");
            // The version is set last, so the store upgrades from exactly this version when it
            // opens.
            db.setVersion(version);
        }
    }

    /**
     * The form is the whole window of the latest dialog.
     */
    static View form() { return dialog().getWindow().getDecorView(); }

    static BillSplitActivity start() throws Exception {
        BillSplitActivity activity = Robolectric.buildActivity(BillSplitActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BillSplitActivity.class)).setup().get();
        // Waits for the work started on creation before the first tap.
        idle(activity); return activity;
    }
    static View root(BillSplitActivity activity) { return activity.findViewById(android.R.id.content); }

    /** Taps are dropped while the activity's background work runs, so each step waits for it. */
    static void idle(BillSplitActivity activity) throws Exception {
        // busy is private, so it is read by reflection.
        Field busy = BillSplitActivity.class.getDeclaredField("busy"); busy.setAccessible(true);
        await(() -> { try { return !busy.getBoolean(activity); } catch (IllegalAccessException e) { throw new AssertionError(e); } });
    }

    /** Types into the input labelled label: the activity gives each input its label as description. */
    static void type(View root, String label, String value) { described(root, label, EditText.class).setText(value); }
    static <T extends View> T described(View root, String label, Class<T> kind) {
        // findViewsWithText matches any description that contains the label, ignoring case, so the
        // first view of the wanted class wins when several match.
        ArrayList<View> found = new ArrayList<>(); root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found) if (kind.isInstance(view)) return kind.cast(view);
        throw new AssertionError("Nothing described as " + label + " in:\n" + text(root));
    }

    /** Presses the latest dialog's positive button and waits for the work it starts. */
    static void save(BillSplitActivity activity) throws Exception {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(activity);
    }
}
