/*
 * A Runnable that reads the dispatcher's callback each time it runs and runs it; kind is only
 * stored.
 */
package app.background

import app.backnav.BackDispatcher

/** Kind 11: the dispatcher's fallback, runs its callback. */
class DispatcherFactory(@JvmField val dispatcher: BackDispatcher, @JvmField val kind: Int) : Runnable {
    override fun run() = dispatcher.callback.run()
}
