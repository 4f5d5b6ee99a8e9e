package com.obvaria.v2;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A generation counter shared between the UI thread and the background executors: a load keeps
 * the number next() gave it and applies its result only while current() still says it is newest.
 */
final class UiRevision {
    private final AtomicInteger generation = new AtomicInteger();
    int next() { return generation.incrementAndGet(); }
    boolean current(int value) { return generation.get() == value; }
}
