/*
 * An owner supplies a host whose Registry keeps back event listeners in a mutable list. Host has a
 * single method, so a lambda can implement it.
 */
package app.backnav;

import java.util.ArrayList;

import app.dispatch.BackEventListener;

public interface BackDispatcherOwner {
    Host getHost();

    /** The owner's own back, run when no callback takes it. */
    void defaultBack();

    interface Host {
        Registry getRegistry();
    }

    final class Registry {
        public final ArrayList<BackEventListener> listeners = new ArrayList<>();
    }
}
