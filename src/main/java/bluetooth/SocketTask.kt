/*
 * Runnables for a classic RFCOMM connection. Kind 1 blocks on a worker thread, reading its socket
 * until end of stream or an IOException, then posts a disconnect check to the manager's handler.
 * Kind 2 answers the connect call and reports connected. Every other kind answers the call with
 * PERMISSION_DENIED.
 */
package bluetooth

import android.bluetooth.BluetoothSocket
import app.messaging.MessageSink
import java.io.IOException

/** Kind 1: reads the socket until it ends. Kind 2: the connection is ready. Kind 3: the permission is missing. */
class SocketTask(val kind: Int, val first: Any, val second: Any) : Runnable {
    override fun run() {
        when (kind) {
            1 -> {
                val socket = first as BluetoothSocket
                val manager = second as ClassicBluetoothManager
                val buffer = ByteArray(1024)
                try {
                    // Incoming bytes are read and thrown away; read returns -1 at end of stream,
                    // which ends the loop.
                    while (socket.inputStream.read(buffer) >= 0) {}
                } catch (e: IOException) {
                }
                // Our own disconnect has already dropped the socket; otherwise the printer went away.
                manager.handler.post {
                    // A newer connection's socket also fails this identity check, so a stale
                    // reader never tears down a later connection.
                    if (manager.socket === socket) {
                        manager.disconnect()
                        manager.stateListener?.invoke("disconnected")
                    }
                }
            }
            2 -> {
                (second as MessageSink).success(null)
                (first as ClassicBluetoothManager).stateListener?.invoke("connected")
            }
            else -> (first as MessageSink).error("PERMISSION_DENIED", (second as SecurityException).message, null)
        }
    }
}
