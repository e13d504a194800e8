/*
 * Ties a BackController to a Lifecycle. The controller is made active on ON_START and inactive on
 * ON_STOP. On ON_DESTROY the controller is released and this observer removes itself. close
 * detaches the observer early without releasing the controller.
 */
package app.backnav;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class BackLifecycleObserver implements LifecycleEventObserver, AutoCloseable {
    public final Lifecycle lifecycle;

    public final BackController controller;

    public BackLifecycleObserver(BackController backController, BackDispatcher dispatcher, Lifecycle lifecycle) {
        this.controller = backController;
        this.lifecycle = lifecycle;
    }

    @Override
    public final void close() {
        this.lifecycle.removeObserver(this);
    }

    @Override
    public final void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            this.controller.setActive(true);
        } else if (event == Lifecycle.Event.ON_STOP) {
            this.controller.setActive(false);
        }
        // This check is separate from the start/stop chain. Removing the observer after release
        // stops any later event from reaching the released controller.
        if (event == Lifecycle.Event.ON_DESTROY) {
            this.controller.release();
            this.lifecycle.removeObserver(this);
        }
    }
}
