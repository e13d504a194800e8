/*
 * The type of the first argument picks the case. For a scan failure, it stops the scan and sends
 * scanFailed with the code. Otherwise it is a write status that drives a chunked BLE write: each
 * step sends at most mtu bytes from writeOffset until the data is used up.
 */
package bluetooth

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * StatusTask(manager, errorCode): the scan failed. StatusTask(status, manager): a chunk's write
 * status, which writes the next chunk or ends the write.
 */
class StatusTask(val first: Any, val second: Any) : Runnable {
    @Suppress("DEPRECATION")
    override fun run() {
        if (first is BleManager) {
            first.stopScan()
            first.listener?.send(mapOf("type" to "scanFailed", "errorCode" to second))
            return
        }
        val manager = second as BleManager
        // With no write in progress, a late status is ignored.
        val data = manager.writeData ?: return
        if (first != BluetoothGatt.GATT_SUCCESS) return manager.endWrite(manager.onFailureTimer)
        // An offset already at the end means the previous chunk was the last, so a successful
        // status ends the write here.
        if (manager.writeOffset >= data.size) return manager.endWrite(manager.onSuccessTimer)
        // For example, 1200 bytes with an mtu of 509 go out as 0..509 and 509..1018, then
        // 1018..1200 (182 bytes); the status after that ends the write.
        val end = minOf(manager.writeOffset + manager.mtu, data.size)
        val characteristic = manager.characteristic!!
        characteristic.writeType = if (manager.writeWithoutResponse) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        characteristic.value = data.copyOfRange(manager.writeOffset, end)
        // The offset moves forward before the write is issued, so the next status continues from
        // the following byte.
        manager.writeOffset = end
        // When writeCharacteristic returns false, the write was not started, so it ends as a
        // failure at once.
        if (!manager.gatt!!.writeCharacteristic(characteristic)) manager.endWrite(manager.onFailureTimer)
    }
}
