/*
 * Collects each distinct BLE scan result into manager.scanResults as a deviceId/name map and posts
 * a TimeoutTask of kind 2 after every new entry; scan failures are posted as a StatusTask with the
 * error code.
 */
package bluetooth

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult

/** Handles BLE scan results, deduplicating devices by address and collecting them in the manager. */
@SuppressLint("MissingPermission")
class ScanResultHandler(
    val manager: BleManager
) : ScanCallback() {

    override fun onScanFailed(errorCode: Int) {
        manager.handler.post(
            StatusTask(
                manager, errorCode
            )
        )
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        val device = result.device
        val address = device.address

        // Check if device already exists
        if (manager.scanResults.any { it["deviceId"] == address }) {
            // An address already in the list is skipped, even if it now reports another name.
            return
        }

        // The name falls back to the address when it is null or when reading it throws
        // SecurityException.
        val name = try {
            device.name
        } catch (e: SecurityException) {
            null
        }

        val deviceMap = mapOf(
            "deviceId" to address,
            "name" to (name ?: address)
        )

        manager.scanResults.add(deviceMap)
        manager.handler.post(TimeoutTask(manager, 2))
    }
}
