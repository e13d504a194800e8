/*
 * Drives a BLE connection through a chain of GATT callbacks: a connected state requests an MTU of
 * 512, the MTU reply starts service discovery, and discovery picks a writable characteristic and
 * posts it in a BackgroundWorker of kind 3, so each step waits for the previous callback. Failures
 * and results are posted to the manager's main-looper handler with the TimeoutTask that
 * BleManager.connect scheduled.
 */
package bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import app.background.ErrorTask
import app.background.BackgroundWorker
import callbacks.GattErrorTask
import kotlin.jvm.internal.Ref

/** Handles GATT callback events: characteristic writes, connection state changes, MTU negotiation, and service discovery. */
class GattCallbackHandler(
    val manager: BleManager,
    val timeoutTask: TimeoutTask
) : BluetoothGattCallback() {

    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Passes the write status to a StatusTask on the main thread, the same task that
        // BleManager.write runs with GATT_SUCCESS to send the first chunk.
        manager.handler.post(StatusTask(status, manager))
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // States other than connected and disconnected are ignored.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                manager.gatt = gatt
                try {
                    // 512 is only a request; the agreed value arrives in onMtuChanged, which also
                    // continues setup.
                    gatt.requestMtu(512)
                } catch (e: SecurityException) {
                    // A SecurityException here ends setup through a SecurityFailureTask of kind 1,
                    // while one from discoverServices below uses kind 0.
                    manager.handler.post(
                        SecurityFailureTask(manager, timeoutTask, e, 1)
                    )
                }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                manager.handler.post(
                    ErrorTask(
                        manager, timeoutTask, gatt,
                        9
                    )
                )
            }
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        // If MTU negotiation fails, use default MTU (23 - 3 = 20 bytes)
        manager.mtu = if (status == BluetoothGatt.GATT_SUCCESS) {
            // Example: a negotiated MTU of 247 stores 244 in manager.mtu, and a failed negotiation
            // stores 20.
            mtu - 3  // Subtract 3 bytes for ATT header
        } else {
            20  // Default MTU
        }
        // Now discover services after MTU is set
        try {
            gatt.discoverServices()
        } catch (e: SecurityException) {
            manager.handler.post(
                SecurityFailureTask(manager, timeoutTask, e, 0)
            )
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // A failed discovery ends setup here with a GattErrorTask, and no characteristic
            // search runs.
            manager.handler.post(
                GattErrorTask(
                    manager, timeoutTask, status, gatt,
                    1
                )
            )
            return
        }

        // A box starting at null, filled by the lookups below and handed as a whole to
        // BackgroundWorker.
        val targetCharacteristic = Ref.ObjectRef<BluetoothGattCharacteristic?>()

        // Find the target service and characteristic
        val targetService = gatt.getService(manager.serviceUuid)
        if (targetService != null) {
            val characteristic = targetService.getCharacteristic(manager.characteristicUuid)
            if (characteristic != null) {
                val properties = characteristic.properties
                val isWritable = (properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                        (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0

                if (isWritable) {
                    targetCharacteristic.element = characteristic
                }
            }
        }

        // If target not found, try to find any writable characteristic
        if (targetCharacteristic.element == null) {
            // The fallback takes the first writable characteristic in service order; the inner
            // break and the outer check stop both loops at that match.
            for (service in gatt.services) {
                for (characteristic in service.characteristics) {
                    val properties = characteristic.properties
                    val isWritable = (properties and BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 ||
                            (properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0

                    if (isWritable) {
                        targetCharacteristic.element = characteristic
                        break
                    }
                }
                if (targetCharacteristic.element != null) break
            }
        }

        // Posted even when nothing writable was found, with the box still holding null.
        manager.handler.post(
            BackgroundWorker(manager, timeoutTask, targetCharacteristic, gatt, 3)
        )
    }
}
