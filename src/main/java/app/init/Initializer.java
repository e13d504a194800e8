/*
 * A Producer that builds a BackPressHandler around the target, cast to BackDispatcher. kind is
 * stored but invoke never reads it, so the target must always be a BackDispatcher.
 */
package app.init;

import app.backnav.BackDispatcher;
import app.backnav.BackPressHandler;
import app.functional.Producer;

public final class Initializer implements Producer {
    public final Object target;
    public final int kind;

    public Initializer(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        // kind 1, the only one used: the dispatcher's back handler
        return new BackPressHandler((BackDispatcher) target);
    }
}
