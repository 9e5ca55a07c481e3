/*
 * Stand-in for GeckoView's GeckoResult: a value that is completed once; listeners run on the
 * completing thread (or at once when the value is already there).
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T t);
    }

    private final List<Consumer<T>> listeners = new ArrayList<>();
    private boolean complete;
    private T value;

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public void complete(T value) {
        List<Consumer<T>> waiting;
        synchronized (this) {
            if (complete) throw new IllegalStateException("result is already complete");
            complete = true;
            this.value = value;
            waiting = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Consumer<T> listener : waiting) listener.accept(value);
    }

    public GeckoResult<Void> accept(Consumer<T> valueListener) {
        boolean now;
        synchronized (this) {
            now = complete;
            if (!now) listeners.add(valueListener);
        }
        if (now) valueListener.accept(value);
        return new GeckoResult<>();
    }
}
