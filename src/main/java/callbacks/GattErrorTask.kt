/*
 * Fails a pending BLE connection with DISCOVERY_FAILED and puts the GATT status in the message;
 * run never reads gatt or kind.
 */
package callbacks

import android.bluetooth.BluetoothGatt
import bluetooth.BleManager
import bluetooth.TimeoutTask

/** Kind 1: service discovery failed with [status]. */
class GattErrorTask(val manager: BleManager, val timeoutTask: TimeoutTask, val status: Int, val gatt: BluetoothGatt, val kind: Int) : Runnable {
    override fun run() = manager.fail(timeoutTask, "DISCOVERY_FAILED", "Service discovery failed with status $status")
}
