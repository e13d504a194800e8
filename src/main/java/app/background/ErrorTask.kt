/*
 * Reports an asynchronous failure once it reaches the UI side. Kind 7 answers the waiting call
 * with a save_failed error carrying the exception's message. Every other kind is treated as a BLE
 * disconnect: it fails the pending connection, clears the characteristic, ends any write in
 * progress and reports disconnected.
 */
package app.background

import app.messaging.MessageSink
import bluetooth.BleManager
import bluetooth.TimeoutTask

/** Kind 7: saving a document failed (messenger, activity, exception). Kind 9: the BLE device disconnected (manager, timeout, gatt). */
class ErrorTask(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            7 -> (first as MessageSink).error("save_failed", (third as Exception).message, null)
            else -> {
                val manager = first as BleManager
                manager.fail(second as TimeoutTask, "DISCONNECTED", "Device disconnected")
                manager.characteristic = null
                // Ends a write in progress through its failure timer, the same way StatusTask ends
                // a failed chunk.
                manager.endWrite(manager.onFailureTimer)
                manager.stateListener?.invoke("disconnected")
            }
        }
    }
}
