/*
 * Holds a back-press callback and a lazily built BackPressHandler. The handler is created through
 * the Initializer the first time getHelper reads the lazy value. register then attaches the given
 * dispatcher to that handler's registry twice, once at default priority and once at overlay
 * priority.
 */
package app.backnav;

import android.window.OnBackInvokedDispatcher;

import app.dispatch.DispatcherEntry;
import app.init.Initializer;
import app.lazy.LazyFactory;
import app.lazy.LazyValue;

public final class BackDispatcher {
    public final LazyValue handler;

    public final Runnable callback;

    public BackDispatcher(Runnable runnable) {
        this.callback = runnable;
        // Construction only sets up the lazy value, so no handler or registry exists until
        // getHelper is first called.
        this.handler = LazyFactory.create(new Initializer(this, 1));
    }

    public final BackPressHandler getHelper() {
        return (BackPressHandler) this.handler.getValue();
    }

    public final void register(OnBackInvokedDispatcher dispatcher) {
        getHelper().registry.attach(new DispatcherEntry(dispatcher, OnBackInvokedDispatcher.PRIORITY_DEFAULT), 1);
        getHelper().registry.attach(new DispatcherEntry(dispatcher, OnBackInvokedDispatcher.PRIORITY_OVERLAY), 0);
    }
}
