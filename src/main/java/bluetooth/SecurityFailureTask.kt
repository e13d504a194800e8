/*
 * Fails a pending BLE connection with PERMISSION_DENIED and prefixes the message with the step
 * that threw; every kind other than 0 gets the requestMtu prefix.
 */
package bluetooth

/** The connection setup lacked the Bluetooth permission: kind 0 at service discovery, 1 at the MTU request. */
class SecurityFailureTask(val manager: BleManager, val timeoutTask: TimeoutTask, val error: SecurityException, val kind: Int) : Runnable {
    override fun run() =
        manager.fail(timeoutTask, "PERMISSION_DENIED", (if (kind == 0) "discoverServices: " else "requestMtu: ") + error.message)
}
