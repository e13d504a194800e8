/*
 * Wraps a back-press callback with its lifecycle owner as a value pair, so two wrappers are equal
 * exactly when both parts are equal.
 */
package app.backnav

import androidx.lifecycle.LifecycleOwner
import app.background.OnBackPressedCallback

class OnBackPressedCallbackInfo(
    val callback: OnBackPressedCallback,
    val owner: LifecycleOwner,
) {
    override fun equals(other: Any?): Boolean {
        return if (this === other) true
        else if (other is OnBackPressedCallbackInfo) {
            callback == other.callback && owner == other.owner
        } else false
    }

    override fun hashCode(): Int {
        // Combines both parts so that equal pairs always give equal hashes, as equals requires.
        return 31 * callback.hashCode() + owner.hashCode()
    }

    override fun toString(): String {
        return "OnBackPressedCallbackInfo(callback=$callback, owner=$owner)"
    }
}
