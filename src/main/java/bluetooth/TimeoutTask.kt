/*
 * BLE timeouts and result sends share this class. Kind 1 passes itself to fail as the timeout
 * task. Kinds above 1 send a copy of scanResults, so later additions do not change an event
 * already sent.
 */
package bluetooth

/** Kind 0: the scan's time is up. Kind 1: the connection was not ready in time. Kind 2: sends the scan results. */
class TimeoutTask(val manager: BleManager, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> manager.stopScan()
            1 -> manager.fail(this, "TIMEOUT", "Connection timed out")
            else -> manager.listener?.send(mapOf("type" to "scanResults", "devices" to ArrayList(manager.scanResults)))
        }
    }
}
