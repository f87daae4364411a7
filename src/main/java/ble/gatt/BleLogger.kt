/*
 * Writes a message to Android's debug log under the tag BleLogger.
 */
package ble.gatt

import android.util.Log

object BleLogger {
    fun log(message: String) {
        Log.d("BleLogger", message)
    }
}
