/*
 * Holds one shared bill (people, items split by portion weights, and payments) and works out what
 * each person owes, with amounts as longs in hundredths, as the round-off message shows. calculate
 * checks the bill, splits each item with allocate, then adds tax and discount either from an
 * entered final total or from entered charges, extra and round-off. It then applies payments and,
 * once the restaurant is fully paid, pairs debtors with creditors as transfers. json and read turn
 * the bill into a JSON object and back with the same keys.
 */
package com.obvaria.v2;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BillSplit {
    final List<Person> people = new ArrayList<>();
    final List<Item> items = new ArrayList<>();
    final List<Payment> payments = new ArrayList<>();

    String id = UUID.randomUUID().toString(), title = "", currency = "₹";
    /**
     * A finalTotal or receiptTotal of -1 means not entered; a finalTotal of zero or more switches
     * calculate to final-total mode.
     */
    long updatedAt = System.currentTimeMillis(), extra, roundOff, receiptTotal = -1, finalTotal = -1;
    String discount = "", tax = ""; boolean discountPercent, taxPercent;

    static final class Person {
        String id, name; long updatedAt; Person(String i, String n) { id = i; name = n; }
    }
    static final class Item {
        /**
         * Keys are person ids and values are weights; a person missing from the map has weight
         * zero for this item.
         */
        String name; long amount; final Map<String, Long> portions = new LinkedHashMap<>();
        Item(String n, long a) { name = n; amount = a; }
    }
    static final class Payment {
        /**
         * An empty to means the payment went to the restaurant rather than to another person.
         */
        String id = UUID.randomUUID().toString(), from, to; long amount;
        Payment(String f, String t, long a) { from = f; to = t; amount = a; }
    }
    /**
     * Each array is indexed by position in people; a positive balance means that person is owed
     * money back and a negative one means they still owe.
     */
    static final class Result {
        long subtotal, discount, tax, total, restaurantPaid, restaurantDue;
        long[] food, shares, paid, balances;
        long[] discounts;
        long[] taxes;
        long[] extras;
        long[] rounding;
        final List<Transfer> transfers = new ArrayList<>();
    }
    static final class Transfer {
        final String from, to; final long amount;
        Transfer(String f, String t, long a) { from = f; to = t; amount = a; }
    }

    /**
     * Trims the name, allows 1 to 80 characters and lower-cases it with the root locale, so the
     * key does not depend on the device language.
     */
    static String friendKey(String name) {
        String key = name.trim();
        require(!key.isEmpty() && key.length() <= 80, "Use a friend name between 1 and 80 characters");
        return key.toLowerCase(Locale.ROOT);
    }

    static void require(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }
    private static long valid(long value) {
        require(value >= 0 && value <= Money.MAX, "Amount is out of range");
        return value;
    }
    /**
     * A blank entry means zero. A fixed amount goes through Money.parse. A percentage must be 0 to
     * 100 with at most four decimals and is taken from subtotal, rounding half up: a subtotal of
     * 1999 at 5 gives 99.95, stored as 100. The range message from require is an
     * IllegalArgumentException, not one of the caught types, so it is not replaced by the generic
     * one.
     */
    private static long charge(String raw, boolean percent, long subtotal) {
        if (raw.trim().isEmpty()) return 0;
        if (!percent) return valid(Money.parse(raw));
        try {
            BigDecimal rate = new BigDecimal(raw.trim());
            require(rate.signum() >= 0 && rate.compareTo(new BigDecimal("100")) <= 0
                    && rate.scale() <= 4, "Use a percentage from 0 to 100 (up to four decimal places)");
            return valid(BigDecimal.valueOf(subtotal).multiply(rate)
                    .divide(new BigDecimal("100"), 0, RoundingMode.HALF_UP).longValueExact());
        } catch (ArithmeticException | NumberFormatException ignored) {
            throw new IllegalArgumentException("Enter a valid percentage");
        }
    }

    /**
     * Always reads rate as a percentage of amount.
     */
    static long taxAtRate(String rate, long amount) { return charge(rate, true, amount); }

    /** Largest-remainder allocation: exact and deterministic; ties go to the lower index. */
    static long[] allocate(long amount, long[] weights) {
        valid(amount);
        BigInteger denominator = BigInteger.ZERO;
        for (long weight : weights) {
            require(weight >= 0, "Portions cannot be negative");
            denominator = denominator.add(BigInteger.valueOf(weight));
        }
        long[] allocated = new long[weights.length];
        if (denominator.signum() == 0) {
            require(amount == 0, "Choose at least one person for each item");
            return allocated;
        }
        // BigInteger keeps amount times weight from overflowing a long before the division.
        BigInteger[] remainders = new BigInteger[weights.length];
        long distributed = 0;
        // Example: amount 10 with weights 1, 1, 1 gives 3 each with remainder 1, so distributed is
        // 9.
        for (int i = 0; i < weights.length; i++) {
            BigInteger product = BigInteger.valueOf(amount).multiply(BigInteger.valueOf(weights[i]));
            BigInteger[] quotient = product.divideAndRemainder(denominator);
            allocated[i] = quotient[0].longValue();
            remainders[i] = quotient[1];
            distributed += allocated[i];
        }
        Integer[] order = new Integer[weights.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        Arrays.sort(order, (left, right) -> {
            int difference = remainders[right].compareTo(remainders[left]);
            return difference != 0 ? difference : Integer.compare(left, right);
        });
        // Fewer than weights.length units are ever left over, because each remainder is below the
        // denominator; in the example the tie goes to index 0, giving 4, 3, 3.
        for (int i = 0; i < amount - distributed; i++) allocated[order[i]]++;
        return allocated;
    }

    /**
     * Checks run in order and the first failure throws IllegalArgumentException with a message for
     * the user; nothing on the bill is changed.
     */
    Result calculate() {
        require(!title.trim().isEmpty(), "Give this bill a name");
        require(people.size() >= 2 && people.size() <= 30, "Add between 2 and 30 people");
        Set<String> ids = new HashSet<>(), names = new HashSet<>();
        // Names are compared trimmed and case-insensitively, so "Asha" and " asha" count as the
        // same person.
        for (Person person : people) { require(!person.id.isEmpty() && ids.add(person.id), "Duplicate person ID"); require(!person.name.trim().isEmpty() && names.add(person.name.trim().toLowerCase(Locale.ROOT)), "Use a different name for each person"); }
        require(!items.isEmpty(), "Add at least one bill item");

        Result r = new Result(); r.food = new long[people.size()];
        for (Item item : items) {
            require(!item.name.trim().isEmpty() && valid(item.amount) > 0, "Items need a name and a positive line total");
            for (String weightedPerson : item.portions.keySet()) require(ids.contains(weightedPerson), "An item refers to a removed person");
            long[] weights = new long[people.size()];
            // Weights follow the order of people, so lineShares and r.food line up by index.
            for (int i = 0; i < weights.length; i++) weights[i] = item.portions.getOrDefault(people.get(i).id, 0L);
            long[] lineShares = allocate(item.amount, weights);
            // Because allocate hands out every unit, the food shares always add up to the
            // subtotal.
            r.subtotal = Money.add(r.subtotal, item.amount);
            for (int i = 0; i < lineShares.length; i++) r.food[i] = Money.add(r.food[i], lineShares[i]);
        }

        // Final-total mode ignores the discount and extra fields: with subtotal 1000, tax 50 and
        // finalTotal 945, the discount is 105, spread by each person's food plus tax.
        if (finalTotal >= 0) {
            r.tax = charge(tax, taxPercent, r.subtotal);
            long beforeDiscount = Money.add(r.subtotal, r.tax);
            valid(finalTotal);
            require(finalTotal <= beforeDiscount, "Final bill cannot exceed the items plus tax. Check the item prices, tax or final amount.");
            r.total = finalTotal;
            r.discount = beforeDiscount - finalTotal;
            // The gap between items plus tax and the final bill is treated as a
            // discount and spread over each person's taxed share.
            r.taxes = allocate(r.tax, r.food);
            // In this mode extras and rounding stay zero, but they are still filled so every
            // Result array has one slot per person.
            r.extras = new long[people.size()];
            r.rounding = new long[people.size()];
            long[] taxed = new long[people.size()];
            for (int i = 0; i < taxed.length; i++) taxed[i] = Money.add(r.food[i], r.taxes[i]);
            r.discounts = allocate(r.discount, taxed);
            r.shares = new long[people.size()]; r.paid = new long[people.size()]; r.balances = new long[people.size()];
            // Every step is an exact allocation, so these shares add up to finalTotal.
            for (int i = 0; i < r.shares.length; i++) r.shares[i] = taxed[i] - r.discounts[i];
        } else {
            // Tax and a percentage discount are both taken from the food subtotal before any
            // discount.
            r.discount = charge(discount, discountPercent, r.subtotal);
            require(r.discount <= r.subtotal, "Discount cannot exceed the food subtotal");
            r.tax = charge(tax, taxPercent, r.subtotal);
            valid(extra);
            r.total = Money.add(Money.add(r.subtotal - r.discount, r.tax), extra);
            r.discounts = allocate(r.discount, r.food);
            r.taxes = allocate(r.tax, r.food);
            r.extras = allocate(extra, r.food);
            r.shares = new long[people.size()]; r.paid = new long[people.size()]; r.balances = new long[people.size()];
            for (int i = 0; i < r.shares.length; i++) r.shares[i] = Money.add(Money.add(r.food[i] - r.discounts[i], r.taxes[i]), r.extras[i]);
            // Spread the round-off by each person's share, or by food when the total is zero.
            require(roundOff >= -100 && roundOff <= 100, "Round-off must be between -1.00 and 1.00");
            require(r.total + roundOff >= 0, "Round-off cannot make the bill negative");
            // allocate accepts only non-negative amounts, so the size is split here and the sign
            // is put back in the loop. Round-off -3 over shares 500 and 300 splits 3 into 2 and 1
            // and applies -2 and -1. Food is the fallback because all-zero shares would give a
            // zero denominator.
            r.rounding = allocate(Math.abs(roundOff), r.total == 0 ? r.food : r.shares);
            for (int i = 0; i < r.shares.length; i++) {
                if (roundOff < 0) r.rounding[i] = -r.rounding[i];
                r.shares[i] += r.rounding[i];
            }
            // The total now includes round-off, matching the sum of the adjusted shares.
            r.total = Money.add(r.total, roundOff);
        }

        // The payer's balance goes up by the amount and a person who receives it goes down;
        // payments to the restaurant also count as paid and restaurantPaid.
        Set<String> paymentIds = new HashSet<>();
        for (Payment payment : payments) {
            require(!payment.id.isEmpty() && paymentIds.add(payment.id), "Duplicate payment ID"); require(ids.contains(payment.from) && (payment.to.isEmpty() || ids.contains(payment.to)) && !payment.from.equals(payment.to), "Choose valid payment participants"); require(valid(payment.amount) > 0, "Payment must be greater than zero");
            int f = index(payment.from);
            if (payment.to.isEmpty()) { r.restaurantPaid = Money.add(r.restaurantPaid, payment.amount); r.paid[f] = Money.add(r.paid[f], payment.amount); }
            r.balances[f] = Money.add(r.balances[f], payment.amount);
            if (!payment.to.isEmpty()) { int t = index(payment.to); r.balances[t] = Money.add(r.balances[t], -payment.amount); }
        }
        require(r.restaurantPaid <= r.total, "Restaurant payments exceed the final bill; correct the payments first");
        r.restaurantDue = r.total - r.restaurantPaid;
        // Balance ends as money paid out, minus money received, minus the person's share.
        for (int i = 0; i < r.balances.length; i++) r.balances[i] = Money.add(r.balances[i], -r.shares[i]);
        // Payments between people cancel out, so the balances sum to restaurantPaid minus total,
        // which is zero here; that lets the greedy pass settle everyone. Balances -300, 100, 200
        // give transfers of 100 and 200 from the first person.
        if (r.restaurantDue == 0) {
            long[] net = r.balances.clone();
            for (int debtor = 0; debtor < net.length; debtor++) {
                if (net[debtor] >= 0) continue;
                for (int creditor = 0; creditor < net.length && net[debtor] < 0; creditor++) {
                    if (net[creditor] <= 0) continue;
                    long amount = Math.min(-net[debtor], net[creditor]);
                    r.transfers.add(new Transfer(people.get(debtor).id, people.get(creditor).id, amount));
                    net[debtor] += amount; net[creditor] -= amount;
                }
            }
        }
        return r;
    }

    /**
     * Linear search that throws for an id not in people.
     */
    int index(String personId) { for (int i = 0; i < people.size(); i++) if (people.get(i).id.equals(personId)) return i; throw new IllegalArgumentException("Unknown person"); }
    /**
     * An empty id stands for the restaurant side of a payment.
     */
    String name(String personId) { return personId.isEmpty() ? "Restaurant" : people.get(index(personId)).name; }
    /**
     * True when at least one payment goes from one person to another rather than to the
     * restaurant.
     */
    boolean hasSettlements() { for (Payment payment : payments) if (!payment.to.isEmpty()) return true; return false; }

    /**
     * Person updatedAt is not written, so it does not survive a round trip.
     */
    JSONObject json() throws JSONException {
        JSONArray jsonPeople = new JSONArray(), jsonItems = new JSONArray(), jsonPayments = new JSONArray();
        for (Person person : people) jsonPeople.put(new JSONObject().put("id", person.id).put("name", person.name));
        for (Item item : items) { JSONObject portions = new JSONObject(); for (Map.Entry<String, Long> e : item.portions.entrySet()) portions.put(e.getKey(), e.getValue()); jsonItems.put(new JSONObject().put("name", item.name).put("amount", item.amount).put("portions", portions)); }
        for (Payment payment : payments) jsonPayments.put(new JSONObject().put("id", payment.id).put("from", payment.from).put("to", payment.to).put("amount", payment.amount));
        return new JSONObject().put("id", id).put("title", title).put("currency", currency).put("updatedAt", updatedAt)
                .put("discount", discount).put("discountPercent", discountPercent)
                .put("tax", tax).put("taxPercent", taxPercent)
                .put("extra", extra).put("roundOff", roundOff)
                .put("receiptTotal", receiptTotal).put("finalTotal", finalTotal)
                .put("people", jsonPeople).put("items", jsonItems).put("payments", jsonPayments);
    }

    /**
     * Only the bill id is checked here; callers run calculate to check the rest. A missing
     * required key throws JSONException. roundOff, receiptTotal and finalTotal default to 0, -1
     * and -1 so payloads without them still load. The stored payment id replaces the random one
     * made by the constructor.
     */
    static BillSplit read(JSONObject object) throws JSONException {
        BillSplit bill = new BillSplit(); bill.id = object.getString("id"); require(!bill.id.isEmpty(), "Missing bill ID");
        bill.title = object.getString("title"); bill.currency = object.getString("currency"); bill.updatedAt = object.getLong("updatedAt");
        bill.discount = object.getString("discount"); bill.tax = object.getString("tax");
        bill.discountPercent = object.getBoolean("discountPercent"); bill.taxPercent = object.getBoolean("taxPercent");
        bill.extra = object.getLong("extra"); bill.roundOff = object.optLong("roundOff", 0); bill.receiptTotal = object.optLong("receiptTotal", -1); bill.finalTotal = object.optLong("finalTotal", -1);
        JSONArray jsonPeople = object.getJSONArray("people"); for (int i = 0; i < jsonPeople.length(); i++) { JSONObject p = jsonPeople.getJSONObject(i); bill.people.add(new Person(p.getString("id"), p.getString("name"))); }
        JSONArray jsonItems = object.getJSONArray("items"); for (int i = 0; i < jsonItems.length(); i++) { JSONObject item = jsonItems.getJSONObject(i); Item value = new Item(item.getString("name"), item.getLong("amount")); JSONObject portions = item.getJSONObject("portions"); Iterator<String> keys = portions.keys(); while (keys.hasNext()) { String key = keys.next(); value.portions.put(key, portions.getLong(key)); } bill.items.add(value); }
        JSONArray jsonPayments = object.getJSONArray("payments"); for (int i = 0; i < jsonPayments.length(); i++) { JSONObject payment = jsonPayments.getJSONObject(i); Payment p = new Payment(payment.getString("from"), payment.getString("to"), payment.getLong("amount")); p.id = payment.getString("id"); bill.payments.add(p); }
        return bill;
    }
}
