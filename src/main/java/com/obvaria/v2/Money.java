/*
 * Converts typed or legacy double amounts into signed long minor units with two implied decimals,
 * formats them back as text, and adds them. Parse and add throw IllegalArgumentException for any
 * result beyond plus or minus MAX.
 */
package com.obvaria.v2;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class Money {
  static final long MAX = 9_000_000_000_000_000L;

  /** Accepts at most two decimal places; amounts are stored as integer minor units. */
  static long parse(String raw) {
    String clean = raw.replace("\u00A0", "").trim();
    // A lone comma is read as the decimal point, so "12,5" becomes 1250. When both separators
    // appear, as in "1,234.50", the comma stays and BigDecimal throws NumberFormatException, which
    // is itself an IllegalArgumentException.
    if (clean.contains(",") && !clean.contains(".")) clean = clean.replace(',', '.');
    try {
      BigDecimal value = new BigDecimal(clean).movePointRight(2);
      // After shifting two places, "12.50" becomes exactly 1250. "12.345" becomes 1234.5, which
      // longValueExact rejects as fractional with ArithmeticException, and so does any value
      // beyond the long range.
      long minor = value.longValueExact();
      if (minor > MAX || minor < -MAX) throw new IllegalArgumentException("Amount is too large");
      return minor;
    } catch (ArithmeticException e) {
      throw new IllegalArgumentException("Use at most two decimal places and a supported amount", e);
    }
  }

  /** Converts a non-negative double amount, rounded half-up to two decimal places. */
  static long legacy(double value) {
    // BigDecimal.valueOf reads the double's shortest decimal text, so 0.005 rounds half-up to 0.01
    // and then parses to 1.
    if (!Double.isFinite(value) || value < 0) throw new IllegalArgumentException("Invalid legacy amount");
    return parse(BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).toPlainString());
  }

  /**
   * Prints minor units with two decimals, for example 1250 as "12.50" and -5 as "-0.05".
   */
  static String decimal(long minor) { return BigDecimal.valueOf(minor, 2).toPlainString(); }
  static long add(long left, long right) {
    // addExact catches long overflow first; the MAX check then applies the tighter bound.
    long result = Math.addExact(left, right);
    if (result > MAX || result < -MAX) throw new IllegalArgumentException("Total exceeds supported amount");
    return result;
  }
}
