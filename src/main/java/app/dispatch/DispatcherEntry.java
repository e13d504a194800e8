/*
 * Bridges a platform OnBackInvokedDispatcher to a CallbackRegistry. attach stores the registry and
 * then registers this entry at its priority, so onBackInvoked forwards each system back to that
 * registry's dispatchBack.
 */
package app.dispatch;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.callbacks.CallbackRegistry;

/** A platform dispatcher input: once attached, its system backs go to the registry. */
public final class DispatcherEntry implements OnBackInvokedCallback {
    public final OnBackInvokedDispatcher dispatcher;
    public final int priority;
    public CallbackRegistry registry;

    public DispatcherEntry(OnBackInvokedDispatcher dispatcher, int priority) {
        this.dispatcher = dispatcher;
        this.priority = priority;
    }

    public void attach(CallbackRegistry registry) {
        // The registry is stored before registering, so a back delivered right after registration
        // already has a registry to go to.
        this.registry = registry;
        dispatcher.registerOnBackInvokedCallback(priority, this);
    }

    @Override
    public void onBackInvoked() {
        registry.dispatchBack();
    }
}
