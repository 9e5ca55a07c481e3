package com.calretra.app;

/** Startup state keyed by attempt number, so callbacks from older attempts are ignored. */
final class StartupState {
    enum Phase { ENGINE, CONNECTING, LOADING, READY, ERROR, CLOSED }

    private Phase phase = Phase.ENGINE;
    private long attempt;
    private int progress;

    /**
     * Once closed, returns the existing id without starting an attempt. The phase checks then keep
     * callbacks from reopening it.
     */
    long begin() {
        if (phase == Phase.CLOSED) return attempt;
        attempt++; progress = 0; phase = Phase.CONNECTING;
        return attempt;
    }

    boolean progress(long id, int value) {
        if (id != attempt
                || (phase != Phase.CONNECTING && phase != Phase.LOADING)) return false;
        phase = Phase.LOADING;
        // Clamped to 0..90 and never decreases; only ready() sets 100. Example: 40 then 20 keeps
        // 40, and 95 becomes 90.
        progress = Math.max(progress, Math.min(90, Math.max(0, value)));
        return true;
    }

    boolean ready(long id) {
        if (id != attempt
                || (phase != Phase.CONNECTING && phase != Phase.LOADING)) return false;
        phase = Phase.READY; progress = 100; return true;
    }

    /** Marks the startup as failed unless it has been closed. */
    void error() {
        // Unlike error(id), this ignores the attempt id and also replaces READY.
        if (phase != Phase.CLOSED) phase = Phase.ERROR;
    }

    /** Marks the given attempt as failed only while it is still waiting; a ready or closed
     * state is not changed by stale callbacks.
     */
    boolean error(long id) {
        if (!waiting(id)) return false;
        phase = Phase.ERROR;
        return true;
    }

    boolean waiting(long id) {
        return id == attempt && (phase == Phase.CONNECTING || phase == Phase.LOADING);
    }

    boolean acknowledged(long id) {
        return id == attempt && phase == Phase.READY;
    }

    void close() { phase = Phase.CLOSED; }
    long attempt() { return attempt; }
    int progress() { return progress; }
    Phase phase() { return phase; }
}
