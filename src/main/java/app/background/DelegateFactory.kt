/*
 * A Runnable that forwards to the owner's defaultBack; its kind field never changes what runs.
 */
package app.background

import app.backnav.BackDispatcherOwner

/** Kind 16: the owner's default back. */
class DelegateFactory(@JvmField val owner: BackDispatcherOwner, @JvmField val kind: Int) : Runnable {
    override fun run() = owner.defaultBack()
}
