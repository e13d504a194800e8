/*
 * For kind 1, stops the BLE scan; every other kind casts the manager to ClassicBluetoothManager
 * and stops its discovery.
 */
package tasks

import bluetooth.BleManager
import bluetooth.ClassicBluetoothManager

/** A manager's stopTask: kind 1 stops the BLE scan, kind 2 the classic discovery. */
class DelayedTask(val manager: Any, val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> (manager as BleManager).stopScan()
            else -> (manager as ClassicBluetoothManager).stopDiscovery()
        }
    }
}
