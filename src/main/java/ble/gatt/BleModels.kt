/*
 * Value types for a discovered service, its characteristics and their descriptors, compared by
 * content.
 */
package ble.gatt

data class BleService(val uuid: String, val characteristics: List<BleCharacteristic>)

data class BleCharacteristic(val uuid: String, val properties: List<Long>, val descriptors: List<BleDescriptor>)

data class BleDescriptor(val uuid: String)
