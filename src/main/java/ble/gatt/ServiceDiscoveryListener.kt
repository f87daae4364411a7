package ble.gatt

/**
 * Given the UUIDs of a device's services, or null when their discovery failed.
 */
fun interface ServiceDiscoveryListener {
    fun onServicesDiscovered(serviceUuids: List<String>?)
}
