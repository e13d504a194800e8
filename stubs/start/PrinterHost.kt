// Part of the start (a stand-in host): plays the Bluetooth printers with Robolectric's shadows. A BLE
// printer advertises (scan result) and, like a real one, answers connectGatt later with a connection
// and the default service holding a writable characteristic; a classic printer is found by the running
// discovery (ACTION_FOUND) and takes an RFCOMM socket whose received bytes the host keeps.
package start

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Handler
import android.os.Looper
import bluetooth.BleManager
import bluetooth.ClassicBluetoothManager
import com.evlaren.app.MainActivity
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothGatt

object PrinterHost {
    private val received = ByteArrayOutputStream()
    private var feeder: OutputStream? = null

    private fun adapter(): BluetoothAdapter =
        RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter

    /** Bluetooth is on, as when printing. */
    fun setUp() = shadowOf(adapter()).setEnabled(true)

    /** Handles a "!name rest" line of the calls file; false when the name is not this part's. */
    fun directive(activity: MainActivity, name: String, rest: String): Boolean {
        val words = rest.split(' ')
        val device by lazy { adapter().getRemoteDevice(words[0]) }
        val gatts by lazy { shadowOf(device).bluetoothGatts.map { Shadow.extract<ShadowBluetoothGatt>(it) } }
        when (name) {
            // !ble-printer ADDRESS NAME [silent|readonly]: advertises before a scan starts. A silent one never
            // connects; a readonly one offers no writable characteristic.
            "ble-printer" -> {
                shadowOf(device).setName(words[1])
                // The signal strength is fixed at -50, the timestamp at 0 and there is no scan
                // record, where a real advertisement carries its measured strength and its
                // advertising data.
                shadowOf(adapter().bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0))
                shadowOf(device).setGattConnectionInterceptor { gatt ->
                    val service = BluetoothGattService(BleManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                    service.addCharacteristic(BluetoothGattCharacteristic(BleManager.CHARACTERISTIC_UUID,
                        if (words.getOrNull(2) == "readonly") BluetoothGattCharacteristic.PROPERTY_READ
                        else BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
                    shadowOf(gatt).addDiscoverableService(service)
                    if (words.getOrNull(2) != "silent") Handler(Looper.getMainLooper()).post { shadowOf(gatt).notifyConnection(words[0]) }
                }
            }
            // !ble-scan-fail CODE: the running scan fails.
            "ble-scan-fail" -> shadowOf(adapter().bluetoothLeScanner).scanCallbacks.forEach { it.onScanFailed(words[0].toInt()) }
            // !ble-write-fail ADDRESS: the printer refuses further writes.
            "ble-write-fail" -> gatts.forEach { it.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN) }
            "ble-last" -> gatts.forEach { println("printer ${words[0]} last chunk ${it.latestWrittenBytes?.size} bytes") }
            // !ble-drop ADDRESS: the printer goes away.
            "ble-drop" -> gatts.forEach { it.notifyDisconnection(words[0]) }
            // !bt-printer ADDRESS NAME [deny]: found by the running discovery; readies the socket of the next
            // connect (deny: the connect permission is missing).
            "bt-printer" -> {
                shadowOf(device).setName(words[1])
                ShadowBluetoothDevice.reset()
                val socket = shadowOf(device.createRfcommSocketToServiceRecord(ClassicBluetoothManager.SERIAL_PORT_UUID))
                shadowOf(device).setShouldThrowSecurityExceptions(words.getOrNull(2) == "deny")
                feeder = socket.inputStreamFeeder
                Thread {
                    val sink = socket.outputStreamSink
                    // The pipe reports a broken write end after each writer thread ends; reading goes on.
                    while (true) try { sink.read().let { if (it < 0) return@Thread else received.write(it) } } catch (e: IOException) {}
                }.apply { isDaemon = true }.start()
                activity.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_NAME, words[1]))
                shadowOf(Looper.getMainLooper()).idle()
            }
            "bt-received" -> println("printer ${words[0]} received ${received.size()} bytes: ${received.toString(Charsets.ISO_8859_1).take(60)}")
            // !bt-drop ADDRESS: the printer goes away (its end of the socket closes).
            "bt-drop" -> {
                feeder?.close()
                Thread.sleep(200)
                shadowOf(Looper.getMainLooper()).idle()
            }
            else -> return false
        }
        return true
    }
}
