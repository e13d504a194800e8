package bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.messaging.MessageSink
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
    /** The connect call's reply, answered once the connection is ready or has failed. */
    var pendingReply: MessageSink? = null
    var writeWithoutResponse = false
    /** The bytes of the write in progress and how many of them were handed to the GATT. */
    var writeData: ByteArray? = null
    var writeOffset = 0

    fun startScan() {
        stopScan()
        scanResults.clear()
        val callback = ScanResultHandler(this)
        scanCallback = callback
        timeoutTask = TimeoutTask(this, 0).also { handler.postDelayed(it, 10_000) }
        adapter?.bluetoothLeScanner?.startScan(callback)
    }

    fun connect(deviceId: String, reply: MessageSink) {
        serviceUuid = SERVICE_UUID
        characteristicUuid = CHARACTERISTIC_UUID
        val timeout = TimeoutTask(this, 1)
        gatt = adapter!!.getRemoteDevice(deviceId).connectGatt(context, false, GattCallbackHandler(this, timeout), BluetoothDevice.TRANSPORT_LE)
        pendingReply = reply
        handler.postDelayed(timeout, 15_000)
    }

    /** Writes [bytes] in mtu-sized chunks, each one after the previous one's onCharacteristicWrite. */
    fun write(bytes: ByteArray, reply: MessageSink) {
        if (characteristic == null) return reply.error("NOT_CONNECTED", "Not connected", null)
        writeData = bytes
        writeOffset = 0
        onSuccessTimer = PendingTask(reply, 0)
        onFailureTimer = PendingTask(reply, 1)
        StatusTask(BluetoothGatt.GATT_SUCCESS, this).run()
    }

    /** The DISCONNECTED callback (ErrorTask kind 9) closes the handle and reports the state. */
    fun disconnect() {
        gatt?.disconnect()
    }

    /** Ends the write in progress with [outcome]. */
    fun endWrite(outcome: PendingTask?) {
        writeData = null
        onSuccessTimer = null
        onFailureTimer = null
        outcome?.run()
    }

    /** Ends a connection attempt: answers the pending reply with the error and drops the GATT handle. */
    fun fail(timeout: TimeoutTask, code: String, message: String?) {
        handler.removeCallbacks(timeout)
        pendingReply?.error(code, message, null)
        pendingReply = null
        try {
            gatt?.disconnect()
            gatt?.close()
        } catch (e: SecurityException) {
        }
        gatt = null
    }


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
