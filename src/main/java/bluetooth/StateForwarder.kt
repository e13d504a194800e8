package bluetooth

import events.EventSink

/** Forwards Bluetooth state changes to an event sink, tagged by connection type (BLE or Classic). */
class StateForwarder(
    /** Sink receiving the state events. */
    val eventSink: EventSink?,
    /** 0 for BLE events, any other value for Classic Bluetooth events. */
    val kind: Int,
) : (String) -> Unit {

    /**
     * Sends the state as a "ble" event (kind 0) or a "bt" event (any other kind).
     *
     * @param state The new state.
     */
    override fun invoke(state: String) {
        // Any kind other than 0 is sent as "bt". A null sink drops the event.
        when (kind) {
            // Each event map carries exactly the keys "type" and "state".
            0 -> eventSink?.send(mapOf("type" to "ble", "state" to state))
            else -> eventSink?.send(mapOf("type" to "bt", "state" to state))
        }
    }
}
