/*
 * Tracks one current owner's content-ready and painted flags, plus a generation that advances on
 * attach, on a reset of a painted page and on close. Callers keep the generation they saw and pass
 * it to current() or repair() to detect stale work. Calls naming a wrapper other than the owner
 * are ignored.
 */
package com.calretra.app;

final class PagePresentation<T> {
    private T owner;
    private long generation;
    private boolean contentReady;
    private boolean painted;
    private int repairs;
    private long budgetStarted;

    void attach(T wrapper, boolean blank) {
        owner = wrapper;
        // A blank page stays not content-ready until content() is called.
        contentReady = !blank;
        painted = false;
        // Advancing the generation invalidates work tied to the previous owner.
        generation++;
    }
    boolean content(T wrapper) {
        if (wrapper != owner) return false;
        contentReady = true;
        return ready(wrapper);
    }
    boolean paint(T wrapper) {
        if (wrapper != owner) return false;
        painted = true;
        return ready(wrapper);
    }
    void reset(T wrapper) {
        // Advances only when a paint is undone, so repeated resets leave the generation alone.
        if (wrapper == owner && painted) {
            painted = false;
            generation++;
        }
    }
    boolean ready(T wrapper) {
        return wrapper != null && wrapper == owner && contentReady && painted;
    }
    boolean needsPaint(T wrapper) {
        return wrapper != null && wrapper == owner && contentReady && !painted;
    }
    long generation() {
        return generation;
    }
    boolean current(T wrapper, long expected) {
        return wrapper == owner && expected == generation;
    }
    // Allows at most two repaint repairs per one-minute budget window.
    boolean repair(T wrapper, long expected, boolean visible, boolean attached, long now) {
        // Repairs only a current, content-ready but unpainted owner whose view is visible and
        // attached.
        if (!current(wrapper, expected) || !needsPaint(wrapper) || !visible || !attached) {
            return false;
        }
        // A window starts when the count is zero or 60 s have passed, and attach() never resets
        // the count. Repairs at t=0 and t=10 s pass, one at 30 s is refused and one at 61 s opens
        // a new window.
        if (repairs == 0 || now - budgetStarted >= 60_000) {
            budgetStarted = now;
            repairs = 0;
        }
        if (repairs >= 2) return false;
        repairs++;
        return true;
    }
    void close() {
        // With owner null, ready and needsPaint are false for every wrapper.
        owner = null;
        generation++;
    }
}
