/*
 * Accumulates spending totals and counts in three buckets chosen by tag: Need at index 0, Want at
 * 1 and any other tag at 2, and also keeps Want totals per category. add and refund pick the same
 * bucket for the same tag, and total, share and topWantCategory read the running sums at any time.
 */
package com.obvaria.v2;

import java.util.LinkedHashMap;
import java.util.Map;

/** Aggregates spending amounts into Need, Want, and untagged buckets. */
final class SpendingInsights {
    final double[] amounts = new double[3];
    final int[] counts = new int[3];
    private final Map<String, Double> wantCategories = new LinkedHashMap<>();

    void add(double amount, String type, String category) {
        // Non-finite and negative amounts are ignored so one bad value cannot corrupt the sums.
        if (!Double.isFinite(amount) || amount < 0) return;
        int bucket = SpendingType.NEED.equals(type) ? 0
                : SpendingType.WANT.equals(type) ? 1 : 2;
        amounts[bucket] += amount;
        counts[bucket]++;
        if (bucket == 1) {
            wantCategories.put(category, wantCategories.getOrDefault(category, 0.0) + amount);
        }
    }

    /**
     * Subtracts from the bucket total only, leaving the entry count as add left it; a large refund
     * can push a bucket below zero, which hasNegative reports.
     */
    void refund(double amount, String type, String category) {
        if (!Double.isFinite(amount) || amount <= 0) return;
        int bucket = SpendingType.NEED.equals(type) ? 0
                : SpendingType.WANT.equals(type) ? 1 : 2;
        amounts[bucket] -= amount;
        if (bucket == 1) {
            wantCategories.put(category, wantCategories.getOrDefault(category, 0.0) - amount);
        }
    }

    boolean hasNegative() {
        return amounts[0] < 0 || amounts[1] < 0 || amounts[2] < 0;
    }

    double total() { return amounts[0] + amounts[1] + amounts[2]; }

    double share(int bucket) {
        // Percentage of the combined total: for Need 30 and Want 10 with nothing untagged,
        // share(0) is 75.0. A zero or negative total yields 0.0.
        return total() > 0 ? amounts[bucket] / total() * 100.0 : 0.0;
    }

    /**
     * Returns the category with the largest positive Want sum, the first inserted winning ties, or
     * the empty string when no sum is above zero.
     */
    String topWantCategory() {
        String category = "";
        double largest = 0.0;
        for (Map.Entry<String, Double> entry : wantCategories.entrySet()) {
            if (entry.getValue() > largest) {
                largest = entry.getValue();
                category = entry.getKey();
            }
        }
        return category;
    }
}
