package bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import app.background.BackgroundWorker
import app.messaging.MessageSink
import events.EventSink
import java.io.IOException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.Executors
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

    /** Runs connects and writes one after another, off the main thread. */
    val worker = Executors.newSingleThreadExecutor()

    fun startDiscovery() {
        stopDiscovery()
        devices.clear()
        receiver = DiscoveryReceiver(this).also { context.registerReceiver(it, IntentFilter(BluetoothDevice.ACTION_FOUND)) }
        discoveryTask = DiscoveryTask(this).also { handler.postDelayed(it, 12_000) }
        adapter?.startDiscovery()
    }

    fun connect(deviceId: String, reply: MessageSink) {
        val adapter = adapter!!
        worker.execute(BackgroundWorker(adapter, adapter.getRemoteDevice(deviceId), this, reply, 5))
    }

    fun write(bytes: ByteArray, reply: MessageSink) {
        val output = outputStream ?: return reply.error("NOT_CONNECTED", "Not connected", null)
        worker.execute(BackgroundWorker(output, bytes, this, reply, 4))
    }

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
