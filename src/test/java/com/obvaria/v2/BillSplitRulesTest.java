/*
 * Checks BillSplit's money rules directly, without the activity: how allocate spreads minor units,
 * the order in which calculate refuses a bill, how tax, discount, final amount and round-off reach
 * each share, how payments turn into transfers, and how BillSplitStore keeps saved friends.
 * Amounts are in minor units, and each refusal is an IllegalArgumentException carrying its
 * user-facing text.
 */
package com.obvaria.v2;

import static com.obvaria.v2.BillSplitActivityTest.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillSplitRulesTest {
    /**
     * Passes only when action throws IllegalArgumentException with exactly this message.
     */
    static void refused(String message, ThrowingRunnable action) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, action).getMessage());
    }

    @Test public void allocateGivesLeftoverUnitsByLargestRemainder() {
        // Ties go to the lower index; otherwise the larger remainder wins.
        assertArrayEquals(new long[]{4, 3, 3}, BillSplit.allocate(10, new long[]{1, 1, 1}));
        // 100 over 1:2 is 33.33 and 66.67: floors of 33 and 66 leave one unit, which goes to the
        // larger remainder, .67.
        assertArrayEquals(new long[]{33, 67}, BillSplit.allocate(100, new long[]{1, 2}));
        // A zero amount is allowed with all-zero weights, but a positive amount needs at least one
        // weight.
        assertArrayEquals(new long[]{0, 0}, BillSplit.allocate(0, new long[]{0, 0}));
        refused("Choose at least one person for each item", () -> BillSplit.allocate(1, new long[]{0, 0}));
        refused("Portions cannot be negative", () -> BillSplit.allocate(1, new long[]{2, -1}));
        refused("Amount is out of range", () -> BillSplit.allocate(-1, new long[]{1}));
    }

    @Test public void billNeedsANamePeopleAndItemsTheyShare() {
        BillSplit bill = bill("", "You", "Rahul");
        // Each step fixes the previous fault so that the next check is reached; the empty title is
        // checked first.
        refused("Give this bill a name", bill::calculate);
        // " rahul" clashes with "Rahul", so names are compared trimmed and without case.
        bill.title = "Lunch"; bill.people.add(new BillSplit.Person("r2", " rahul"));
        refused("Use a different name for each person", bill::calculate);
        bill.people.remove(2); refused("Add at least one bill item", bill::calculate);
        item(bill, "Tea", 100); refused("Choose at least one person for each item", bill::calculate);
        bill.items.get(0).portions.put("gone", 1L); refused("An item refers to a removed person", bill::calculate);
        // With one person left, the count check is reported even though the item still names gone.
        bill.people.remove(1); refused("Add between 2 and 30 people", bill::calculate);
    }

    @Test public void finalBillSpreadsTheDiscountOverTaxedShares() {
        BillSplit bill = bill("Dinner", "A", "B", "C"); item(bill, "Thali", 1000, 1, 1, 1);
        bill.tax = "5"; bill.taxPercent = true; bill.finalTotal = 1000;
        // Discount, extra and round-off are ignored once a final amount is set.
        bill.discount = "900"; bill.extra = 77; bill.roundOff = 500;
        BillSplit.Result r = bill.calculate();
        // Tax is 5% of 1000 = 50, so a final amount of 1000 means a discount of 50; both are
        // spread like the food, 50 becoming 17, 17, 16.
        assertEquals(50, r.tax); assertEquals(50, r.discount); assertEquals(1000, r.total);
        assertArrayEquals(new long[]{17, 17, 16}, r.taxes); assertArrayEquals(new long[]{17, 17, 16}, r.discounts);
        // Food of 334, 333, 333 plus tax minus an equal discount leaves each share at its food
        // amount.
        assertArrayEquals(new long[]{334, 333, 333}, r.shares);
        // 1051 exceeds the 1000 of items plus 50 of tax.
        bill.finalTotal = 1051; refused("Final bill cannot exceed the items plus tax. Check the item prices, tax or final amount.", bill::calculate);
    }

    @Test public void discountTaxExtraAndRoundOffWithoutAFinalAmount() {
        BillSplit bill = bill("Dinner", "A", "B"); item(bill, "Thali", 1000, 1, 1);
        // Tax is charged on the subtotal before the 10% discount; round-off is spread with its sign.
        bill.discount = "10"; bill.discountPercent = true; bill.tax = "5"; bill.taxPercent = true; bill.roundOff = -3;
        BillSplit.Result r = bill.calculate();
        // 1000 + 50 tax − 100 discount − 3 = 947; the −3 splits as −2 and −1, so the shares are
        // 500 + 25 − 50 − 2 = 473 and 474.
        assertEquals(947, r.total); assertArrayEquals(new long[]{-2, -1}, r.rounding); assertArrayEquals(new long[]{473, 474}, r.shares);
        // Round-off is in minor units and limited to ±100.
        bill.roundOff = 101; refused("Round-off must be between -1.00 and 1.00", bill::calculate);
        // 1000 + 50 − 100 − 100 = 850.
        bill.roundOff = -100; assertEquals(850, bill.calculate().total);
        // Five decimal places is one more than the limit.
        bill.tax = "5.00001"; refused("Use a percentage from 0 to 100 (up to four decimal places)", bill::calculate);
        // A flat discount of 11 is 1100 against a subtotal of 1000.
        bill.tax = ""; bill.discount = "11"; bill.discountPercent = false; refused("Discount cannot exceed the food subtotal", bill::calculate);
        // 1000 − 980 discount − 100 round-off = −80.
        bill.discount = "9.80"; refused("Round-off cannot make the bill negative", bill::calculate);
    }

    @Test public void paymentsAreCheckedAndDebtorsPayCreditorsInOrder() {
        BillSplit bill = bill("Dinner", "A", "B", "C"); item(bill, "Thali", 900, 1, 1, 1);
        // B has paid 800 of the 900 bill, and no transfers are suggested while 100 is still due.
        bill.payments.add(new BillSplit.Payment("b", "", 800));
        BillSplit.Result r = bill.calculate();
        assertEquals(100, r.restaurantDue); assertTrue(r.transfers.isEmpty());
        bill.payments.add(new BillSplit.Payment("c", "", 100)); r = bill.calculate();
        // Each share is 300: A paid 0, B paid 800 and C paid 100.
        assertArrayEquals(new long[]{-300, 500, -200}, r.balances);
        // Debtors pay creditors in list order.
        assertEquals("a>b 300 c>b 200", transfers(r));
        // A payment with a recipient records A paying B, which leaves only C's debt.
        bill.payments.add(new BillSplit.Payment("a", "b", 300)); r = bill.calculate();
        assertEquals("c>b 200", transfers(r)); assertTrue(bill.hasSettlements());
        // Each bad case changes one field of the same payment, so only that field's rule fails.
        BillSplit.Payment bad = new BillSplit.Payment("a", "a", 1); bill.payments.add(bad);
        refused("Choose valid payment participants", bill::calculate);
        bad.to = "nobody"; refused("Choose valid payment participants", bill::calculate);
        bad.to = "c"; bad.amount = 0; refused("Payment must be greater than zero", bill::calculate);
        bad.amount = 1; bad.id = bill.payments.get(0).id; refused("Duplicate payment ID", bill::calculate);
        // An empty recipient means a restaurant payment, and 1 more would exceed the 900 already
        // paid.
        bad.id = "x"; bad.to = ""; refused("Restaurant payments exceed the final bill; correct the payments first", bill::calculate);
    }
    private static String transfers(BillSplit.Result r) {
        StringBuilder out = new StringBuilder(); for (BillSplit.Transfer t : r.transfers) out.append(' ').append(t.from).append('>').append(t.to).append(' ').append(t.amount);
        return out.toString().trim();
    }

    @Test public void savedFriendsKeepOneNameEachAndAnOldStoreGainsItsColumn() throws Exception {
        BillSplit old = bill("Lunch", "You", "Rahul"); item(old, "Thali", 300, 1, 1); oldStore(2, old);
        try (BillSplitStore store = new BillSplitStore(RuntimeEnvironment.getApplication())) {
            // A version-2 store already has its friends; only the column is added.
            assertTrue(store.friends().isEmpty());
            // Saving id a again renames it, trimmed, instead of adding a row.
            store.saveFriend("a", "Asha"); store.saveFriend("z", "zoe"); store.saveFriend("a", " Asha R ");
            assertEquals("a Asha R|z zoe", names(store));
            // Names clash without regard to case, whether a new id or a rename would reuse them.
            refused("This friend is already saved", () -> store.saveFriend("b", "ASHA R"));
            refused("This friend is already saved", () -> store.saveFriend("z", "asha r"));
            refused("You is already included automatically", () -> store.saveFriend("b", "You"));
            // A blank name is empty after trimming, and 81 characters is one over the limit.
            refused("Use a friend name between 1 and 80 characters", () -> store.saveFriend("b", "  "));
            refused("Use a friend name between 1 and 80 characters", () -> store.saveFriend("b", "x".repeat(81)));
            store.deleteFriend("a"); assertEquals("z zoe", names(store));
        }
    }
    private static String names(BillSplitStore store) {
        StringBuilder out = new StringBuilder(); for (BillSplit.Person f : store.friends()) out.append('|').append(f.id).append(' ').append(f.name);
        return out.substring(1);
    }
}
