package bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import events.EventSink
import java.util.UUID
import tasks.DelayedTask
import tasks.PendingTask

/** BLE (GATT) connection state: scanning, GATT handle, write characteristic and MTU. */
@SuppressLint("MissingPermission")
class BleManager(val context: Context) {
    /**
     * This is null when the system has no Bluetooth service.
     */
    val adapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    var listener: EventSink? = null
    /**
     * Tasks posted by the callbacks run on the main thread.
     */
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Each entry holds "deviceId" and "name" keys, with the name falling back to the address.
     */
    val scanResults = ArrayList<Map<String, String>>()
    var timeoutTask : TimeoutTask? = null
    var scanCallback: ScanResultHandler? = null
    var gatt: BluetoothGatt? = null
    var characteristic: BluetoothGattCharacteristic? = null
    /**
     * 20 is the default 23-byte ATT MTU minus 3 header bytes. It is replaced in onMtuChanged.
     */
    var mtu: Int = 20  // Default MTU (23 - 3 bytes overhead)
    var connected = false
    var onSuccessTimer: PendingTask? = null
    var onFailureTimer: PendingTask? = null
    val stopTask = DelayedTask(this, 1)

    /** Service and characteristic UUIDs looked up after service discovery */
    var serviceUuid: UUID? = null
    /**
     * Both UUIDs stay null until assigned.
     */
    var characteristicUuid: UUID? = null

    var stateListener: StateForwarder? = null


    fun stopScan() {
        // The pending timeout is removed first so it cannot fire after the scan stops.
        timeoutTask?.let { handler.removeCallbacks(it)}
        timeoutTask = null

        scanCallback?.let {
            try {
                // bluetoothLeScanner is null while Bluetooth is off, and the call is then skipped.
                adapter?.bluetoothLeScanner?.stopScan(it)
            } catch (e: SecurityException) {
                // Ignore
            }
        }
        // This is cleared even if stopping threw, so repeated calls do nothing.
        scanCallback = null
    }

    /**
     * Both values are 16-bit IDs placed in the Bluetooth base UUID.
     */
    companion object {
        /** Default service UUID (0x18F0) */
        @JvmField
        val SERVICE_UUID: UUID = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb")

        /** Default characteristic UUID (0x2AF1) */
        @JvmField
        val CHARACTERISTIC_UUID: UUID = UUID.fromString("00002af1-0000-1000-8000-00805f9b34fb")
    }
}
