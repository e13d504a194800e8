/*
 * Holds back callbacks in insertion order plus one fallback Runnable. Dispatcher entries attach
 * here, so every system back ends in dispatchBack, which gives it to exactly one receiver.
 */
package app.callbacks;

import java.util.ArrayList;

import app.dispatch.BackCallback;
import app.dispatch.DispatcherEntry;

public final class CallbackRegistry {
    public final Runnable fallback;
    public final ArrayList<BackCallback> callbacks = new ArrayList<>();

    public CallbackRegistry(Runnable fallback) {
        this.fallback = fallback;
    }

    public void addCallback(BackCallback callback) {
        callbacks.add(callback);
    }

    /** Every entry feeds this one registry, so order does not change who gets a back. */
    public void attach(DispatcherEntry entry, int order) {
        entry.attach(this);
    }

    /** The last added enabled callback takes the back, else the fallback runs. */
    public void dispatchBack() {
        // Walking from the end lets the newest enabled callback win. For example, with [A enabled,
        // B disabled], B is skipped and A gets the back.
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).enabled) {
                callbacks.get(i).onBack();
                return;
            }
        }
        // Reached when the list is empty or every callback is disabled.
        fallback.run();
    }
}
