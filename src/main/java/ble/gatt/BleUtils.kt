/*
 * Builds the FlutterErrors sent to the host and turns raw GATT status numbers into an error code
 * or into connection error text.
 */
package ble.gatt

import android.bluetooth.BluetoothGatt
import com.navideck.universal_ble.FlutterError
import com.navideck.universal_ble.UniversalBleErrorCode

object BleUtils {
    /**
     * The code travels as the enum's name, such as "DEVICE_DISCONNECTED", which is what the tests
     * compare.
     */
    fun createFlutterError(code: UniversalBleErrorCode, message: String, details: String?): FlutterError =
        FlutterError(code.name, message, details)

    /**
     * Each listed permission, authentication or encryption status maps to its own code; any other
     * status, GATT_SUCCESS included, becomes FAILED.
     */
    fun errorCodeFromStatus(status: Int): UniversalBleErrorCode = when (status) {
        BluetoothGatt.GATT_READ_NOT_PERMITTED -> UniversalBleErrorCode.READ_NOT_PERMITTED
        BluetoothGatt.GATT_WRITE_NOT_PERMITTED -> UniversalBleErrorCode.WRITE_NOT_PERMITTED
        BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION -> UniversalBleErrorCode.INSUFFICIENT_AUTHENTICATION
        BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED -> UniversalBleErrorCode.OPERATION_NOT_SUPPORTED
        BluetoothGatt.GATT_INVALID_OFFSET -> UniversalBleErrorCode.INVALID_OFFSET
        BluetoothGatt.GATT_INSUFFICIENT_AUTHORIZATION -> UniversalBleErrorCode.INSUFFICIENT_AUTHORIZATION
        BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH -> UniversalBleErrorCode.INVALID_ATTRIBUTE_LENGTH
        BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION -> UniversalBleErrorCode.INSUFFICIENT_ENCRYPTION
        else -> UniversalBleErrorCode.FAILED
    }

    // Null for success: the host reads a missing error as a clean connect or disconnect.
    fun connectionErrorFromStatus(status: Int): String? =
        if (status == BluetoothGatt.GATT_SUCCESS) null else "GATT error, status $status"
}
