/*
 * Counts starts of each of two fixed entries and, given the one just tried and time since startup
 * began, picks the other entry if it has attempts left, else the same one, else null.
 */
package com.calretra.app;

/** Alternates startup attempts between two public entries within a retry window. */
final class StartupConnections {
    static final long RETRY_WINDOW_MS = 45_000L;
    static final int MAX_ATTEMPTS = 4;

    private final String first;
    private final String second;
    private int firstAttempts;
    private int secondAttempts;

    StartupConnections(String first, String second) {
        this.first = first; this.second = second;
    }

    void reset() { firstAttempts = 0; secondAttempts = 0; }
    /**
     * Must be called for every start so the counts stay right; any other server throws.
     */
    void started(String server) {
        if (first.equals(server)) firstAttempts++;
        else if (second.equals(server)) secondAttempts++;
        else throw new IllegalArgumentException("Not a public startup entry");
    }
    /**
     * Returns null outside [0, 45 s), for an unknown current entry, or once both entries reached
     * four starts.
     */
    String next(String current, long elapsedMs) {
        if (elapsedMs < 0 || elapsedMs >= RETRY_WINDOW_MS) return null;
        if (first.equals(current)) {
            if (secondAttempts < MAX_ATTEMPTS) return second;
            return firstAttempts < MAX_ATTEMPTS ? first : null;
        }
        if (second.equals(current)) {
            if (firstAttempts < MAX_ATTEMPTS) return first;
            return secondAttempts < MAX_ATTEMPTS ? second : null;
        }
        return null;
    }
    int attempts(String server) {
        if (first.equals(server)) return firstAttempts;
        if (second.equals(server)) return secondAttempts;
        return 0;
    }
}
