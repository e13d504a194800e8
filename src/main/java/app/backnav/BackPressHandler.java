package app.backnav;

import app.background.DispatcherFactory;
import app.callbacks.CallbackRegistry;
import app.dispatch.BackCallback;

public final class BackPressHandler extends BackCallback {

    public final CallbackRegistry registry;

    public BackPressHandler(BackDispatcher backDispatcher) {
        // The handler registers itself before this field is assigned, so registry is still null at
        // that point.
        CallbackRegistry registry = new CallbackRegistry(new DispatcherFactory(backDispatcher, 11));
        registry.addCallback(this);
        this.registry = registry;
    }

    @Override
    public final void onEnabledChanged(boolean enabled) { }
}
