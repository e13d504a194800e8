package bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.os.Handler
import android.os.Looper
import events.EventSink
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import receivers.DiscoveryReceiver
import tasks.DelayedTask

/**
 * Classic Bluetooth connection manager.
 * Handles discovery, the RFCOMM socket and its output stream.
 */
@SuppressLint("MissingPermission")
class ClassicBluetoothManager(val context: Context) {
    /**
     * This is null on devices without Bluetooth.
     */
    val adapter: BluetoothAdapter? = (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    val handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Entries are string maps describing discovered devices.
     */
    val devices = ArrayList<Map<String, String>>()

    /** Sink for forwarded events. */
    var listener: EventSink? = null

    /** Broadcast receiver for Bluetooth discovery events. */
    var receiver: DiscoveryReceiver? = null

    /** Pending discovery callback posted on the handler. */
    var discoveryTask: DiscoveryTask? = null

    /** Active RFCOMM socket for the current connection. */
    var socket: BluetoothSocket? = null

    /** Output stream of the current connection. */
    var outputStream: OutputStream? = null

    /** Worker thread of the current connection. */
    var readThread: Thread? = null

    val stopTask = DelayedTask(this, 2)

    /** Listener for Bluetooth state changes. */
    var stateListener: StateForwarder? = null

    /**
     * 0x1101 in the Bluetooth base UUID is the standard Serial Port Profile ID.
     */
    companion object {
        /** Standard UUID for SPP (RFCOMM) connections. */
        @JvmField
        val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    }

    /**
     * Disconnects, stopping the worker thread, closing the output stream, and closing the socket.
     */
    fun disconnect() {
        // Interrupting alone may not unblock a thread waiting on the socket stream. Closing the
        // socket below does.
        readThread?.interrupt()
        readThread = null

        try {
            // Each close swallows IOException, so a failing stream close still lets the socket
            // close.
            outputStream?.close()
        } catch (e: IOException) {
            // Ignore
        }
        // Fields are nulled even when close threw, so disconnect can be called repeatedly.
        outputStream = null

        try {
            socket?.close()
        } catch (e: IOException) {
            // Ignore
        }
        socket = null
    }

    /**
     * Stops device discovery, removing callbacks, unregistering the receiver, and cancelling discovery.
     */
    fun stopDiscovery() {
        // The pending discovery callback is removed first so it cannot run after stopping.
        discoveryTask?.let { handler.removeCallbacks(it) }
        discoveryTask = null

        receiver?.let {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered.
                context.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                // Receiver not registered
            }
        }
        receiver = null

        try {
            // Discovery is cancelled even when no receiver was set.
            adapter?.cancelDiscovery()
        } catch (e: SecurityException) {
            // Ignore
        }
    }
}
