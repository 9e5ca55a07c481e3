/*
 * Keeps at most one pending recovery request, for the current view compared by identity, and
 * rations restarts: take turns it into START at most twice per 60-second window, DEFER while no
 * surface exists, and drops it if the view changed or a start is already running.
 */
package com.calretra.app;

final class RendererRecovery<T> {
    private static final int MAX_RECOVERIES = 2;
    private static final long WINDOW_MS = 60_000L;

    enum Decision { NONE, DEFER, START, LIMIT }

    private int attempts;
    private long windowStart = -1L;
    private T pending;

    boolean request(T view, T current) {
        if (view == null || view != current || pending == view) return false;
        pending = view;
        return true;
    }

    boolean pending(T current) {
        return pending != null && pending == current;
    }

    Decision take(T current, boolean startInFlight, boolean surfaceAvailable,
                  long nowMs) {
        if (pending == null) return Decision.NONE;
        if (pending != current || startInFlight) {
            pending = null;
            return Decision.NONE;
        }
        if (!surfaceAvailable) return Decision.DEFER;
        pending = null;
        // Example: starts at 0 s and 10 s pass, 20 s gets LIMIT, 61 s opens a new window; a clock
        // earlier than windowStart also resets it.
        if (windowStart < 0L || nowMs < windowStart
                || nowMs - windowStart >= WINDOW_MS) {
            windowStart = nowMs;
            attempts = 0;
        }
        if (attempts >= MAX_RECOVERIES) return Decision.LIMIT;
        attempts++;
        return Decision.START;
    }

    void discard() {
        pending = null;
    }
}
