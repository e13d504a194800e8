/*
 * Keeps the classic manager's device list free of duplicate addresses while discovery reports
 * devices. After each addition it sends the whole list.
 */
package receivers

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import bluetooth.ClassicBluetoothManager

/** Receives ACTION_FOUND during discovery: adds each new device to the manager's devices and sends them. */
class DiscoveryReceiver(val manager: ClassicBluetoothManager) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val address = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!.address
        // Duplicates are matched by address, so a second report of the same device, even with a
        // new name, sends nothing.
        if (manager.devices.any { it["deviceId"] == address }) return
        // A device without a name is listed under its address.
        manager.devices.add(mapOf("deviceId" to address, "name" to (intent.getStringExtra(BluetoothDevice.EXTRA_NAME) ?: address)))
        manager.listener?.send(mapOf("type" to "discoveryResults", "devices" to ArrayList(manager.devices)))
    }
}
