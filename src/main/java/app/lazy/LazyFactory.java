/*
 * A static entry point that wraps a Producer in a LazyValue, whose constructor is package-private.
 */
package app.lazy;

import app.functional.Producer;

public final class LazyFactory {
    public static LazyValue create(Producer producer) {
        return new LazyValue(producer);
    }
}
