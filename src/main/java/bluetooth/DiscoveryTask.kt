/*
 * A posted Runnable that stops the classic manager's discovery when it runs.
 */
package bluetooth

/** The classic discovery's time is up. */
class DiscoveryTask(val manager: ClassicBluetoothManager) : Runnable {
    override fun run() = manager.stopDiscovery()
}
