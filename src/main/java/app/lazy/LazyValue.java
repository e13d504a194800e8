/*
 * Because getValue is synchronized, the producer runs at most once even with concurrent first
 * callers. After that the producer reference is dropped, so a null result is also computed only
 * once.
 */
package app.lazy;

import app.functional.Producer;

/** Runs its producer on the first getValue and keeps the result. */
public final class LazyValue {
    private Producer producer;
    private Object value;

    LazyValue(Producer producer) {
        this.producer = producer;
    }

    public synchronized Object getValue() {
        if (producer != null) {
            value = producer.invoke();
            producer = null;
        }
        return value;
    }
}
