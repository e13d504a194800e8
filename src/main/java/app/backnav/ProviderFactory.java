/*
 * Producer whose invoke builds a value chosen by mode. Mode 0 creates a BackEventListener and adds
 * it to the listeners of the owner's host registry before returning it. Any other mode returns a
 * new BackDispatcher whose callback is a DelegateFactory over the owner.
 */
package app.backnav;

import app.background.DelegateFactory;
import app.dispatch.BackEventListener;
import app.functional.Producer;

public final class ProviderFactory implements Producer {
    public final int mode;

    public final BackDispatcherOwner owner;

    public ProviderFactory(BackDispatcherOwner owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                BackEventListener listener = new BackEventListener();
                this.owner.getHost().getRegistry().listeners.add(listener);
                return listener;
            default:
                return new BackDispatcher(new DelegateFactory(this.owner, 16));
        }
    }
}
