/*
 * Turns a typed amount into a plain positive decimal string; null, blank, unparsable, zero or
 * negative input ends in NumberFormatException.
 */
package com.obvaria.v2;

import java.math.BigDecimal;

final class AmountUtil {
    private AmountUtil() {}
    static String normalize(String raw) {
        String amount = raw == null ? "" : raw.replace("\u00a0", "").trim();
        // Only a lone comma becomes the decimal point, so "12,50" normalizes to "12.5".
        if (amount.indexOf(',') >= 0 && amount.indexOf('.') < 0) amount = amount.replace(',', '.');
        BigDecimal value = new BigDecimal(amount);
        if (value.compareTo(BigDecimal.ZERO) <= 0) {
            throw new NumberFormatException("Amount must be positive");
        }
        return value.stripTrailingZeros().toPlainString();
    }
}
