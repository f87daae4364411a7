/*
 * Wraps a deferred action as a Runnable so it can be posted and run later; type picks the action,
 * while task, identifier and arg carry its inputs, cast as each branch needs. Types 0 and 1 report
 * a connection change through the BleController's callbackApi, 2 and 3 forward an activity-result
 * outcome, and any other type goes to DeviceProfileWriter.a. The two constructors differ only in
 * parameter order.
 */
package ble.gatt

import android.bluetooth.BluetoothGatt
import android.content.IntentSender
import androidx.activity.`ComponentActivity$activityResultRegistry$1`
import androidx.activity.result.contract.ActivityResultContract
import androidx.profileinstaller.DeviceProfileWriter

class DeferredTask : Runnable {
    // Selects which deferred action run() performs.
    @JvmField val type: Int
    @JvmField val task: Any?
    @JvmField val identifier: Int
    @JvmField val arg: Any?

    constructor(identifier: Int, task: Any?, type: Int, arg: Any?) {
        this.type = type
        this.task = task
        this.identifier = identifier
        this.arg = arg
    }

    /**
     * Fixes task to a BleController, as types 0 and 1 require.
     */
    constructor(controller: BleController, arg: Any?, identifier: Int, type: Int) {
        this.type = type
        this.task = controller
        this.arg = arg
        this.identifier = identifier
    }

    override fun run() {
        when (type) {
            // identifier is read as a GATT status and turned into a connection error; type 0
            // reports the address of the BluetoothGatt's device with true, type 1 a plain address
            // string with false. Nothing is sent while callbackApi is null.
            0 -> {
                val connectionStateHandler = (task as BleController).callbackApi
                if (connectionStateHandler != null) {
                    val address = (arg as BluetoothGatt).device.address
                    connectionStateHandler.onConnectionChanged(address, true, BleUtils.connectionErrorFromStatus(identifier), EmptyReply(0))
                }
            }
            1 -> {
                val connectionStateHandler = (task as BleController).callbackApi
                if (connectionStateHandler != null) {
                    connectionStateHandler.onConnectionChanged(arg as String, false, BleUtils.connectionErrorFromStatus(identifier), EmptyReply(0))
                }
            }
            2 -> {
                val synchronousResult = arg as ActivityResultContract.SynchronousResult<*>
                `ComponentActivity$activityResultRegistry$1`.d(task as `ComponentActivity$activityResultRegistry$1`, identifier, synchronousResult)
            }
            3 -> {
                val exception = arg as IntentSender.SendIntentException
                `ComponentActivity$activityResultRegistry$1`.c(task as `ComponentActivity$activityResultRegistry$1`, identifier, exception)
            }
            else -> DeviceProfileWriter.a(task as DeviceProfileWriter, identifier, arg)
        }
    }
}
