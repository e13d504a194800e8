/*
 * Dispatches the printer channel's calls to a BLE manager and a classic manager. Both share one
 * event sink, and each gets a StateForwarder, tagged 0 for BLE and 1 for classic. Most methods
 * reply success as soon as the manager call returns. connect and write instead return early and
 * hand the reply to the manager, which answers later. Exceptions thrown synchronously are replied
 * as PERMISSION_DENIED for a SecurityException and as BLUETOOTH_ERROR for anything else.
 */
package bluetooth

import android.content.Context
import app.messaging.MessageSink
import events.EventSink
import io.flutter.embedding.android.FlutterActivity

/** The "printer" channel: BLE (scan, connect, write, disconnect) and classic Bluetooth (discovery, bt*). */
class PrinterChannel(activity: Context, sink: EventSink) : FlutterActivity.ChannelHandler {
    val ble = BleManager(activity).apply { listener = sink; stateListener = StateForwarder(sink, 0) }
    val classic = ClassicBluetoothManager(activity).apply { listener = sink; stateListener = StateForwarder(sink, 1) }

    override fun onCall(method: String, arguments: Map<String, Any?>, reply: MessageSink) {
        // Both arguments are read for every method, but only connect and write use them. Their !!
        // turns a missing value into a NullPointerException, which is replied as BLUETOOTH_ERROR.
        val deviceId = arguments["deviceId"] as String?
        val bytes = arguments["bytes"] as ByteArray?
        try {
            // The return in the connect, write and else branches skips the success reply below, so
            // each call is answered exactly once.
            when (method) {
                "startScan" -> ble.startScan()
                "stopScan" -> ble.stopTask.run()
                "connect" -> return ble.connect(deviceId!!, reply)
                "write" -> return ble.write(bytes!!, reply)
                "disconnect" -> ble.disconnect()
                "startDiscovery" -> classic.startDiscovery()
                "stopDiscovery" -> classic.stopTask.run()
                "btConnect" -> return classic.connect(deviceId!!, reply)
                "btWrite" -> return classic.write(bytes!!, reply)
                "btDisconnect" -> {
                    classic.disconnect()
                    // Classic disconnect reports disconnected from here, after the manager has
                    // dropped its connection.
                    classic.stateListener?.invoke("disconnected")
                }
                else -> return reply.notImplemented()
            }
            reply.success(null)
        } catch (e: SecurityException) {
            reply.error("PERMISSION_DENIED", e.message, null)
        } catch (e: Exception) {
            reply.error("BLUETOOTH_ERROR", e.message, null)
        }
    }
}
