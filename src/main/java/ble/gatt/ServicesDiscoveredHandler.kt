/*
 * Completes a pending DiscoverServicesRequest for the device behind gatt. Variant 0 fails the
 * request with a FAILED error; any other variant converts the services held by gatt into
 * BleService objects, each with its characteristics, their properties and, on request, descriptor
 * UUIDs. invoke() returns true only when the request's deviceId equals the device address, so
 * requests for other devices stay pending.
 */
package ble.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import callback.Callback
import com.navideck.universal_ble.CharacteristicProperty
import com.navideck.universal_ble.UniversalBleErrorCode

class ServicesDiscoveredHandler(
    @JvmField val gatt: BluetoothGatt,
    // 0 reports a discovery failure, anything else reports the discovered services.
    @JvmField val variant: Int
) : Callback {
    override fun invoke(obj: Any?): Any? {
        // The cast runs before the branch, so both variants accept only a DiscoverServicesRequest;
        // anything else throws ClassCastException.
        val request = obj as DiscoverServicesRequest
        when (variant) {
            0 -> {
                val address = gatt.device.address
                if (request.deviceId == address) {
                    request.callback.invoke(Result.failure(BleUtils.createFlutterError(UniversalBleErrorCode.FAILED, "Failed to discover services", null)))
                    return true
                }
                return false
            }
            else -> {
                val address = gatt.device.address
                if (request.deviceId == address) {
                    // Services and characteristics keep the order BluetoothGatt returns them in; a
                    // device with no services yields an empty list, still delivered as success.
                    val services = gatt.services.map { gattService ->
                        val serviceUuid = gattService.uuid.toString()
                        val characteristics = gattService.characteristics.map { characteristic ->
                            val characteristicUuid = characteristic.uuid.toString()
                            // The properties bitmask is expanded flag by flag in a fixed order:
                            // 0x12 (READ 0x02 plus NOTIFY 0x10) becomes [Read.value,
                            // Notify.value]. Bits outside the eight checked flags are dropped.
                            val properties = ArrayList<Long>()
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_BROADCAST) > 0) {
                                properties.add(CharacteristicProperty.Broadcast.value.toLong())
                            }
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
                                properties.add(CharacteristicProperty.Read.value.toLong())
                            }
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
                                properties.add(CharacteristicProperty.WriteWithoutResponse.value.toLong())
                            }
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0) {
                                properties.add(CharacteristicProperty.Write.value.toLong())
                            }
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                properties.add(CharacteristicProperty.Notify.value.toLong())
                            }
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
                                properties.add(CharacteristicProperty.Indicate.value.toLong())
                            }
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE) > 0) {
                                properties.add(CharacteristicProperty.AuthenticatedSignedWrites.value.toLong())
                            }
                            if ((characteristic.properties and BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS) > 0) {
                                properties.add(CharacteristicProperty.ExtendedProperties.value.toLong())
                            }
                            // Descriptors are listed, by UUID only, when withDescriptors is set;
                            // otherwise every characteristic gets an empty list.
                            val descList = if (request.withDescriptors) {
                                characteristic.descriptors.map { descriptor -> BleDescriptor(descriptor.uuid.toString()) }
                            } else {
                                emptyList()
                            }
                            BleCharacteristic(characteristicUuid, properties, descList)
                        }
                        BleService(serviceUuid, characteristics)
                    }
                    // The whole tree is built before the callback runs, so it receives one
                    // complete List<BleService>.
                    request.callback.invoke(Result.success(services))
                    return true
                }
                return false
            }
        }
    }
}
