/*
 * Completes the pending request that matches a finished GATT operation and returns whether one
 * matched. The first constructor sets variant 0 for a characteristic read, storing the gatt,
 * characteristic and read bytes; the second sets variant 1 for a subscription change and reuses
 * those fields for device, characteristic and service id strings. invoke() casts the fields back
 * by variant and reports success or a FlutterError built from the status.
 */
package ble.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import callback.Callback
import java.io.Serializable

class GattOperationCallback : Callback {
    // 0 completes a characteristic read, 1 completes a subscription update.
    @JvmField val variant: Int
    /**
     * A BluetoothGatt for variant 0, a device id String for variant 1.
     */
    @JvmField val gatt: Any
    @JvmField val characteristic: Any
    @JvmField val status: Int
    /**
     * The read bytes for variant 0, the service id String for variant 1.
     */
    @JvmField val payload: Serializable

    constructor(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
        variant = 0
        this.gatt = gatt
        this.characteristic = characteristic
        this.status = status
        this.payload = value
    }

    constructor(deviceId: String, characteristicId: String, serviceId: String, status: Int) {
        variant = 1
        this.gatt = deviceId
        this.characteristic = characteristicId
        this.payload = serviceId
        this.status = status
    }

    override fun invoke(obj: Any?): Any? {
        when (variant) {
            0 -> {
                val request = obj as PendingRead
                val bluetoothGatt = gatt as BluetoothGatt
                val address = bluetoothGatt.device.address
                // All three ids must match: device address, characteristic UUID and its service's
                // UUID; UUID.toString() is lowercase, so ids stored in another case never match.
                if (request.deviceId == address) {
                    val bluetoothGattCharacteristic = characteristic as BluetoothGattCharacteristic
                    val uuidString = bluetoothGattCharacteristic.uuid.toString()
                    if (request.characteristicId == uuidString) {
                        if (request.serviceId == bluetoothGattCharacteristic.service.uuid.toString()) {
                            val callback = request.callback
                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                callback.invoke(Result.success(payload as ByteArray))
                            } else {
                                BleLogger.log("READ_FAILED <- " + bluetoothGatt.device.address + " " + bluetoothGattCharacteristic.uuid + " status=" + status)
                                callback.invoke(Result.failure(BleUtils.createFlutterError(BleUtils.errorCodeFromStatus(status), "Failed to read", status.toString())))
                            }
                            return true
                        }
                    }
                }
                return false
            }
            else -> {
                val request = obj as PendingSubscription
                if (request.deviceId == gatt as String && request.characteristicId == characteristic as String && request.serviceId == payload as String) {
                    val callback = request.callback
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        callback.invoke(Result.failure(BleUtils.createFlutterError(BleUtils.errorCodeFromStatus(status), "Failed to update subscription state", status.toString())))
                    } else {
                        callback.invoke(Result.success(Unit))
                    }
                    // true is returned once the callback has run, whether the status was a success
                    // or a failure.
                    return true
                }
                return false
            }
        }
    }
}
