/*
 * Defines the three tag values, folds anything unknown, null included, into UNTAGGED, and maps
 * each tag to a display label.
 */
package com.obvaria.v2;

/** Values and labels for optional spending classifications. */
final class SpendingType {
    static final String NEED = "NEED";
    static final String WANT = "WANT";
    static final String UNTAGGED = "UNTAGGED";

    static String normalize(String value) {
        return NEED.equals(value) || WANT.equals(value) ? value : UNTAGGED;
    }

    static String label(String value) {
        return NEED.equals(value) ? "Need" : WANT.equals(value) ? "Want" : "Untagged";
    }
}
