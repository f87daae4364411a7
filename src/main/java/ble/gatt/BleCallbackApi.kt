package ble.gatt

import callback.Callback

/**
 * The host's side of the plugin: what BleController reports to it. reply is called with the
 * host's answer.
 */
interface BleCallbackApi {
    fun onConnectionChanged(deviceId: String, connected: Boolean, error: String?, reply: Callback)
}
