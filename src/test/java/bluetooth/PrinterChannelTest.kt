/*
 * Robolectric tests that drive the printer channel through the main activity. Robolectric's
 * Bluetooth shadows play the scanner, the GATT server and the RFCOMM socket. Every call goes
 * through deliver, then idles the main looper until the Answer moves off its none marker, so
 * replies posted later still count. Events the activity sends are recorded as strings, which lets
 * each test compare exact event text. Timeouts are reached by advancing the paused looper's clock
 * with idleFor rather than by sleeping.
 */
package bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic as Characteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.messaging.MessageSink
import com.evlaren.app.MainActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

@RunWith(RobolectricTestRunner::class)
class PrinterChannelTest {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Marks the shadow adapter enabled before any test runs.
     */
    val adapter = activity.getSystemService(BluetoothManager::class.java)!!.adapter.also { shadowOf(it).setEnabled(true) }
    /**
     * Records each event's string form in order; the listener's first parameter is ignored.
     */
    val events = ArrayList<String>().also { list -> activity.eventListener = { _, e -> list.add(e.toString()) } }
    val looper = shadowOf(Looper.getMainLooper())
    val printer: BluetoothDevice = adapter.getRemoteDevice("AA:BB:CC:00:00:01")

    /** A reply that keeps its answer: the result, or the error code. */
    class Answer : MessageSink {
        // "none" marks that no answer has come yet, because null is itself a valid success result.
        var value: Any? = "none"
        override fun success(result: Any?) { value = result }
        // Keeps only the error code, so tests compare against codes such as TIMEOUT.
        override fun error(code: String, message: String?, details: Any?) { value = code }
        override fun notImplemented() {}
    }

    /** Calls the channel and returns its answer once it came (waiting up to about a second). */
    fun call(method: String, vararg args: Pair<String, Any?>, answer: Answer = Answer()): Any? {
        activity.deliver("printer", method, mapOf(*args), answer)
        // Up to 101 idle passes with 10 ms sleeps give worker threads about a second to post their
        // answer.
        for (i in 0..100) {
            looper.idle()
            if (answer.value != "none") break
            Thread.sleep(10)
        }
        return answer.value
    }

    /**
     * Returns the newest GATT object created for the printer, so after several connects it belongs
     * to the latest one.
     */
    fun gatt(): ShadowBluetoothGatt = shadowOf(shadowOf(printer).bluetoothGatts.last())

    /** The printer answers connectGatt later, as a real one does, with [properties] on its characteristic. */
    fun connect(properties: Int = Characteristic.PROPERTY_WRITE, answers: Boolean = true, answer: Answer = Answer()): Any? {
        // The interceptor runs when connectGatt is called and prepares the service and
        // characteristic the manager looks for.
        shadowOf(printer).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(BleManager.SERVICE_UUID, 0)
            service.addCharacteristic(Characteristic(BleManager.CHARACTERISTIC_UUID, properties, 0))
            shadowOf(gatt).addDiscoverableService(service)
            // Posting the connection notice makes it arrive after connect returns; with answers
            // false it never arrives.
            if (answers) Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(printer.address) }
        }
        return call("connect", "deviceId" to printer.address, answer = answer)
    }

    @Test
    fun scanSendsEachNewDeviceAndStops() {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(ScanResult(printer, null, -50, 0))
        scanner.addScanResult(ScanResult(printer, null, -60, 1))
        assertEquals(null, call("startScan"))
        // Two results for the same device give a single list entry, named by its address because
        // the device has no name.
        assertEquals(listOf("{type=scanResults, devices=[{deviceId=${printer.address}, name=${printer.address}}]}"), events)
        // Ten seconds of looper time reach the scan timeout, which removes the scan callback.
        looper.idleFor(Duration.ofSeconds(10))
        assertEquals(0, scanner.scanCallbacks.size)
        call("startScan")
        // A scan failure with code 2 stops the scan and sends scanFailed with the same code.
        scanner.scanCallbacks.first().onScanFailed(2)
        looper.idle()
        assertEquals("{type=scanFailed, errorCode=2}", events.last())
        assertEquals(0, scanner.scanCallbacks.size)
    }

    @Test
    fun connectAnswersOnceReadyOrFailed() {
        assertEquals(null, connect())
        assertEquals(listOf("{type=ble, state=connected}"), events)
        // A characteristic with only PROPERTY_READ is rejected with NO_CHARACTERISTIC, so the
        // manager needs a writable one.
        assertEquals("NO_CHARACTERISTIC", connect(Characteristic.PROPERTY_READ))
        val silent = Answer()
        // Without the connection notice, the call is still unanswered after the polling loop, so
        // the Answer keeps none.
        assertEquals("none", connect(answers = false, answer = silent))
        // Fifteen seconds of looper time reach the connection timeout, which replies TIMEOUT to
        // the waiting call and closes the GATT.
        looper.idleFor(Duration.ofSeconds(15))
        assertEquals("TIMEOUT", silent.value)
        assertEquals(true, gatt().isClosed)
    }

    @Test
    fun writeSendsMtuSizedChunksOrFails() {
        // Uses a write-without-response characteristic, so the chunks go out with
        // WRITE_TYPE_NO_RESPONSE.
        connect(Characteristic.PROPERTY_WRITE_NO_RESPONSE)
        assertEquals(null, call("write", "bytes" to ByteArray(1200)))
        // 1200 bytes in 509-byte chunks go out as 509, 509 and 182, so the last written value
        // holds 182 bytes.
        assertEquals(1200 - 2 * 509, gatt().latestWrittenBytes.size)
        // Making writeCharacteristic fail ends the next write with WRITE_FAILED.
        gatt().setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN)
        assertEquals("WRITE_FAILED", call("write", "bytes" to ByteArray(10)))
    }

    @Test
    fun disconnectClosesAndReports() {
        connect()
        // disconnect replies null and reports disconnected under the ble event type.
        assertEquals(null, call("disconnect"))
        assertEquals("{type=ble, state=disconnected}", events.last())
        assertEquals(true, gatt().isClosed)
        // After a disconnect, a write is refused with NOT_CONNECTED.
        assertEquals("NOT_CONNECTED", call("write", "bytes" to ByteArray(10)))
    }

    @Test
    fun discoverySendsFoundDevicesUntilItsTimeout() {
        call("startDiscovery")
        // Reporting the same device twice still produces only one discoveryResults event.
        repeat(2) {
            activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, printer)
                .putExtra(BluetoothDevice.EXTRA_NAME, "P"))
            looper.idle()
        }
        assertEquals(listOf("{type=discoveryResults, devices=[{deviceId=${printer.address}, name=P}]}"), events)
        // Twelve seconds of looper time reach the discovery timeout, which stops discovery and
        // unregisters the receiver.
        looper.idleFor(Duration.ofSeconds(12))
        assertEquals(false, adapter.isDiscovering)
        assertEquals(0, shadowOf(activity.application).registeredReceivers.size)
    }

    @Test
    fun classicConnectWriteDisconnect() {
        // The test relies on this shadow being the socket the manager connects with, so it can
        // read the bytes written to it.
        val socket = shadowOf(printer.createRfcommSocketToServiceRecord(ClassicBluetoothManager.SERIAL_PORT_UUID))
        assertEquals(null, call("btConnect", "deviceId" to printer.address))
        assertEquals(null, call("btWrite", "bytes" to byteArrayOf(1, 2, 3)))
        // The three written bytes come out of the socket's output sink.
        assertEquals(3, socket.outputStreamSink.read(ByteArray(10)))
        assertEquals(null, call("btDisconnect"))
        // Classic state events use the bt type, and connected and disconnected each appear exactly
        // once.
        assertEquals(listOf("{type=bt, state=connected}", "{type=bt, state=disconnected}"), events)
        assertEquals("NOT_CONNECTED", call("btWrite", "bytes" to byteArrayOf(1)))
    }

    @Test
    fun classicPrinterGoingAwayOrLockedIsReported() {
        val socket = shadowOf(printer.createRfcommSocketToServiceRecord(ClassicBluetoothManager.SERIAL_PORT_UUID))
        call("btConnect", "deviceId" to printer.address)
        // Closing the feeder ends the input stream, so the reader thread sees end of stream and
        // posts its disconnect check.
        socket.inputStreamFeeder.close()
        // Gives the reader thread time to finish and post its check before the looper runs it.
        Thread.sleep(200)
        looper.idle()
        assertEquals("NOT_CONNECTED", call("btWrite", "bytes" to byteArrayOf(1)))
        assertEquals("{type=bt, state=disconnected}", events.last())
        // With security exceptions turned on, a new connect is answered with PERMISSION_DENIED.
        shadowOf(printer).setShouldThrowSecurityExceptions(true)
        assertEquals("PERMISSION_DENIED", call("btConnect", "deviceId" to printer.address))
    }
}
