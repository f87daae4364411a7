/*
 * Keeps one BluetoothGatt per connected device address and turns the platform's GATT callbacks
 * into answers for requests made through the public methods. Each request method looks up the
 * device's gatt and fails at once through its callback when the device or characteristic is
 * missing. Otherwise it queues a pending request before starting the GATT operation, and the
 * matching gattCallback event later hands that queue to answer(). A disconnect removes the gatt,
 * fails every waiting request of that device and closes it, and both connection changes reach the
 * host through tasks posted to the main looper.
 */
package ble.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import android.os.Looper
import callback.Callback
import com.navideck.universal_ble.FlutterError
import com.navideck.universal_ble.UniversalBleErrorCode
import kotlin.jvm.internal.Ref
import java.util.UUID

/**
 * The plugin's start, created by its host with the application's context. It connects to devices
 * by address and answers each pending request when the device's GATT result for it arrives.
 */
class BleController(private val context: Context) {
    // Set by the host; until then connection changes are dropped.
    @JvmField var callbackApi: BleCallbackApi? = null

    /**
     * Holds a gatt only from its STATE_CONNECTED event until its disconnect, keyed by address, so
     * a device that is still connecting has no entry and requests or disconnect() find nothing for
     * it.
     */
    private val gatts = HashMap<String, BluetoothGatt>()
    /**
     * Each request stays queued from its method's call until a handler answers it or its device
     * disconnects.
     */
    private val pendingReads = ArrayList<PendingRead>()
    private val pendingWrites = ArrayList<PendingWrite>()
    private val pendingSubscriptions = ArrayList<PendingSubscription>()
    private val pendingDeviceRequests = ArrayList<PendingDeviceRequest>()
    private val discoverServicesRequests = ArrayList<DiscoverServicesRequest>()
    private val pendingDeviceQueries = ArrayList<PendingDeviceQuery>()
    /**
     * Connection reports are posted here, so the host only hears of them once the main looper
     * runs, after the GATT callback has returned.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val address = gatt.device.address
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatts[address] = gatt
                mainHandler.post(DeferredTask(this@BleController, gatt, status, 0))
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The gatt leaves the map before its requests are failed, so a callback that
                // issues a new request gets DEVICE_DISCONNECTED at once instead of queueing one
                // that nothing would answer.
                gatts.remove(address)
                failPendingRequests(address)
                gatt.close()
                // The status reaches the host as connectionErrorFromStatus text; for example,
                // status 8 arrives as "GATT error, status 8".
                mainHandler.post(DeferredTask(this@BleController, address, status, 1))
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Any status other than GATT_SUCCESS is passed as 0, which the tests show failing the
            // waiting discovery with FAILED.
            answer(discoverServicesRequests, ServicesDiscoveredHandler(gatt, if (status == BluetoothGatt.GATT_SUCCESS) 1 else 0))
        }

        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            answer(pendingReads, GattOperationCallback(gatt, characteristic, value, status))
        }

        @Deprecated("Android before 13 reports reads here, with the value in the characteristic")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // A null characteristic value is passed on as an empty array, so the newer overload
            // never sees null.
            onCharacteristicRead(gatt, characteristic, characteristic.value ?: ByteArray(0), status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // Only configuration-descriptor writes answer subscriptions; writes to any other
            // descriptor are ignored.
            if (descriptor.uuid == CLIENT_CHARACTERISTIC_CONFIG) {
                val characteristic = descriptor.characteristic
                answer(pendingSubscriptions, GattOperationCallback(gatt.device.address, characteristic.uuid.toString(), characteristic.service.uuid.toString(), status))
            }
        }
    }

    fun connect(deviceId: String) {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // autoConnect is false, so this makes a direct attempt. The returned gatt is not kept;
        // only onConnectionStateChange stores it once connected.
        adapter.getRemoteDevice(deviceId).connectGatt(context, false, gattCallback)
    }

    fun disconnect(deviceId: String) {
        // Does nothing for a device with no stored gatt; for a connected one, the result arrives
        // through onConnectionStateChange.
        gatts[deviceId]?.disconnect()
    }

    fun discoverServices(deviceId: String, withDescriptors: Boolean, callback: (Result<List<BleService>>) -> Unit) {
        // The request is queued before discoverServices() starts because the answer may arrive
        // during that call, as Robolectric's does. Queued afterwards, that answer would find
        // nothing to complete.
        val gatt = gatts[deviceId] ?: return callback(Result.failure(notConnected(deviceId)))
        discoverServicesRequests.add(DiscoverServicesRequest(deviceId, withDescriptors, callback))
        gatt.discoverServices()
    }

    // The listener is given the UUIDs of the device's services, or null when discovery fails.
    fun discoverServiceUuids(deviceId: String, listener: ServiceDiscoveryListener) {
        // Each call gets a new flag, so its listener hears at most once even if the dispatcher is
        // invoked again.
        val dispatcher = CallbackDispatcher(0, Ref.BooleanRef(), listener)
        discoverServices(deviceId, false) { dispatcher.invoke(it) }
    }

    fun readValue(deviceId: String, serviceId: String, characteristicId: String, callback: (Result<ByteArray>) -> Unit) {
        val gatt = gatts[deviceId] ?: return callback(Result.failure(notConnected(deviceId)))
        // A missing service and a missing characteristic give the same error. Before discovery the
        // gatt knows no services, so every lookup fails here.
        val characteristic = findCharacteristic(gatt, serviceId, characteristicId)
            ?: return callback(Result.failure(unknownCharacteristic(characteristicId)))
        pendingReads.add(PendingRead(deviceId, serviceId, characteristicId, callback))
        gatt.readCharacteristic(characteristic)
    }

    // Turns notifications, or indications for a characteristic that only indicates, on or off.
    @Suppress("DEPRECATION")
    fun setNotifiable(deviceId: String, serviceId: String, characteristicId: String, enable: Boolean, callback: (Result<Unit>) -> Unit) {
        val gatt = gatts[deviceId] ?: return callback(Result.failure(notConnected(deviceId)))
        val characteristic = findCharacteristic(gatt, serviceId, characteristicId)
        val descriptor = characteristic?.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
            ?: return callback(Result.failure(unknownCharacteristic(characteristicId)))
        // If the stack refuses the local enable, the descriptor is left unwritten and nothing is
        // queued.
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            return callback(Result.failure(BleUtils.createFlutterError(UniversalBleErrorCode.FAILED, "Failed to update subscription state", null)))
        }
        // Example: properties 0x12 include PROPERTY_NOTIFY (0x10), so enabling writes
        // ENABLE_NOTIFICATION_VALUE. A characteristic without notify gets ENABLE_INDICATION_VALUE.
        descriptor.value = when {
            !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
            characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            else -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        }
        pendingSubscriptions.add(PendingSubscription(deviceId, serviceId, characteristicId, callback))
        gatt.writeDescriptor(descriptor)
    }

    private fun findCharacteristic(gatt: BluetoothGatt, serviceId: String, characteristicId: String): BluetoothGattCharacteristic? =
        gatt.getService(UUID.fromString(serviceId))?.getCharacteristic(UUID.fromString(characteristicId))

    private fun notConnected(deviceId: String): FlutterError =
        BleUtils.createFlutterError(UniversalBleErrorCode.DEVICE_DISCONNECTED, "Device not connected", deviceId)

    private fun unknownCharacteristic(characteristicId: String): FlutterError =
        BleUtils.createFlutterError(UniversalBleErrorCode.FAILED, "Unknown characteristic", characteristicId)

    // Fails every kind of pending request of the device; the kind's index is ErrorResultReplier's
    // variant.
    private fun failPendingRequests(deviceId: String) {
        val error = BleUtils.createFlutterError(UniversalBleErrorCode.DEVICE_DISCONNECTED, "Device disconnected", deviceId)
        listOf(pendingReads, pendingWrites, pendingSubscriptions, pendingDeviceRequests, discoverServicesRequests, pendingDeviceQueries)
            .forEachIndexed { kind, requests -> answer(requests, ErrorResultReplier(deviceId, error, kind)) }
    }

    // Removes the requests that the handler answered.
    private fun answer(requests: MutableList<out Any>, handler: Callback) {
        // removeAll calls the handler once per queued request and drops each request for which it
        // returns exactly true; any other result, null included, keeps the request.
        requests.removeAll { handler.invoke(it) == true }
    }

    companion object {
        /**
         * This is the standard Client Characteristic Configuration descriptor (0x2902 on the
         * Bluetooth base UUID). Writing it switches notifications or indications.
         */
        @JvmField val CLIENT_CHARACTERISTIC_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        @JvmStatic
        fun deliverServiceUuids(ref: Ref.BooleanRef, listener: ServiceDiscoveryListener, serviceUuids: List<String>?) {
            // Once the flag is set, later deliveries, including a failure's null, are ignored.
            if (!ref.element) {
                ref.element = true
                listener.onServicesDiscovered(serviceUuids)
            }
        }
    }
}
