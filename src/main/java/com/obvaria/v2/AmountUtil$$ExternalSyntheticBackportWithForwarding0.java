/*
 * Empty public final class in this package, with no fields or methods.
 */
package com.obvaria.v2;

public final class AmountUtil$$ExternalSyntheticBackportWithForwarding0 {}
