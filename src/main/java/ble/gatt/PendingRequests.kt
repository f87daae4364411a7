package ble.gatt

// Requests waiting for the device's answer. Each is answered once, through its callback, and then
// dropped from its list.

class PendingRead(
    val deviceId: String,
    val serviceId: String,
    val characteristicId: String,
    val callback: (Result<ByteArray>) -> Unit
)

class PendingWrite(val deviceId: String, val callback: (Result<Unit>) -> Unit)

class PendingSubscription(
    val deviceId: String,
    val serviceId: String,
    val characteristicId: String,
    val callback: (Result<Unit>) -> Unit
)

class PendingDeviceRequest(val deviceId: String, val callback: (Result<Unit>) -> Unit)

class DiscoverServicesRequest(
    val deviceId: String,
    val withDescriptors: Boolean,
    val callback: (Result<List<BleService>>) -> Unit
)

class PendingDeviceQuery(val deviceId: String, val callback: (Result<Long>) -> Unit)
