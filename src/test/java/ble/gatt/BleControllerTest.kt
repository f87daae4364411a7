/*
 * Exercises BleController against Robolectric's Bluetooth shadows, with the test playing the
 * device. connect() builds a shadow gatt with one service, one characteristic and its
 * configuration descriptor, then reports the connection. The shadow answers discovery, reads and
 * descriptor writes during the call whenever it can, so most results are checked right after the
 * request. Where it holds an answer back, the test calls the gatt's callback itself with the
 * status it wants. Connection reports are posted, so they appear only after the main looper is
 * idled.
 */
package ble.gatt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Looper
import callback.Callback
import com.navideck.universal_ble.CharacteristicProperty
import com.navideck.universal_ble.FlutterError
import com.navideck.universal_ble.UniversalBleErrorCode
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import kotlin.jvm.internal.Ref

@RunWith(RobolectricTestRunner::class)
class BleControllerTest {
    private val device1 = "00:11:22:33:44:55"
    private val device2 = "00:11:22:33:44:66"
    private val serviceId = "0000180d-0000-1000-8000-00805f9b34fb"
    private val characteristicId = "00002a37-0000-1000-8000-00805f9b34fb"
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty controller.
     */
    private val controller = BleController(RuntimeEnvironment.getApplication())

    // Connects to a device that offers one service with one characteristic holding value.
    private fun connect(deviceId: String, value: ByteArray?, withService: Boolean = true): BluetoothGatt {
        controller.connect(deviceId)
        // last() picks the gatt made by this connect() call.
        val gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceId)).bluetoothGatts.last()
        if (withService) {
            // 0x12 is PROPERTY_READ (0x02) plus PROPERTY_NOTIFY (0x10), which discovery reports as
            // Read (1) and Notify (4).
            val characteristic = BluetoothGattCharacteristic(UUID.fromString(characteristicId), 0x12, BluetoothGattCharacteristic.PERMISSION_READ)
            characteristic.value = value
            // Without this descriptor, setNotifiable would fail with the unknown-characteristic
            // error.
            characteristic.addDescriptor(BluetoothGattDescriptor(BleController.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
            val service = BluetoothGattService(UUID.fromString(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(characteristic)
            shadowOf(gatt).addDiscoverableService(service)
            // Lets the shadow accept setCharacteristicNotification for this characteristic.
            shadowOf(gatt).allowCharacteristicNotification(characteristic)
        }
        // Only this STATE_CONNECTED event stores the gatt in the controller; calls made before it
        // fail as not connected.
        shadowOf(gatt).notifyConnection(deviceId)
        return gatt
    }

    private fun discover(deviceId: String, withDescriptors: Boolean): List<Result<List<BleService>>> {
        val results = ArrayList<Result<List<BleService>>>()
        // The list is returned as it stands when the call ends: filled if the shadow answered
        // during the call, empty if the request is still waiting.
        controller.discoverServices(deviceId, withDescriptors) { results.add(it) }
        return results
    }

    private fun characteristic(gatt: BluetoothGatt) =
        gatt.getService(UUID.fromString(serviceId)).getCharacteristic(UUID.fromString(characteristicId))

    /**
     * Expects a failed result holding a FlutterError; a success makes the cast throw and the test
     * fail.
     */
    private fun errorCode(result: Result<*>) = (result.exceptionOrNull() as FlutterError).code

    @Test
    fun connectionChangesReachTheHostOnTheMainLooper() {
        val events = ArrayList<String>()
        controller.callbackApi = object : BleCallbackApi {
            override fun onConnectionChanged(deviceId: String, connected: Boolean, error: String?, reply: Callback) {
                events.add("$deviceId $connected $error")
            }
        }
        connect(device1, null)
        // Status 8 is not GATT_SUCCESS, so the host's error text carries it.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device1)).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED)
        // Nothing arrives until the main looper runs the posted reports.
        assertEquals(emptyList<String>(), events)
        shadowOf(Looper.getMainLooper()).idle()
        // The connect's success status gives a null error.
        assertEquals(listOf("$device1 true null", "$device1 false GATT error, status 8"), events)
    }

    @Test
    fun discoveryGivesServicesWithPropertiesAndDescriptorsOnlyWhenAsked() {
        connect(device1, null)
        val properties = listOf(CharacteristicProperty.Read.value.toLong(), CharacteristicProperty.Notify.value.toLong())
        val withDescriptors = BleService(serviceId, listOf(BleCharacteristic(characteristicId, properties, listOf(BleDescriptor("00002902-0000-1000-8000-00805f9b34fb")))))
        // Asked for descriptors, the characteristic lists its configuration descriptor; asked
        // without them, the list is empty while the properties stay.
        assertEquals(listOf(Result.success(listOf(withDescriptors))), discover(device1, true))
        val withoutDescriptors = BleService(serviceId, listOf(BleCharacteristic(characteristicId, properties, emptyList())))
        assertEquals(listOf(Result.success(listOf(withoutDescriptors))), discover(device1, false))

        // A device without services leaves the request pending until the failure arrives.
        val gatt = connect(device2, null, withService = false)
        val results = discover(device2, false)
        // With no services the shadow leaves discovery unanswered, so the request waits.
        assertEquals(0, results.size)
        // A failed status fails the waiting request with FAILED.
        shadowOf(gatt).gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE)
        assertEquals(UniversalBleErrorCode.FAILED.name, errorCode(results.single()))
    }

    @Test
    fun listenerGetsServiceUuidsOnceOrNullOnFailure() {
        connect(device1, null)
        val received = ArrayList<List<String>?>()
        controller.discoverServiceUuids(device1) { received.add(it) }
        assertEquals(listOf(listOf(serviceId)), received)

        val gatt = connect(device2, null, withService = false)
        controller.discoverServiceUuids(device2) { received.add(it) }
        shadowOf(gatt).gattCallback.onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE)
        // A failed discovery gives the listener null.
        assertEquals(listOf(listOf(serviceId), null), received)

        val dispatcher = CallbackDispatcher(0, Ref.BooleanRef(), ServiceDiscoveryListener { received.add(it) })
        dispatcher.invoke(Result.success(emptyList<BleService>()))
        // The second invoke on the same dispatcher is ignored, so only one empty list is added.
        dispatcher.invoke(Result.success(emptyList<BleService>()))
        assertEquals(listOf(listOf(serviceId), null, emptyList<String>()), received)
    }

    @Test
    fun readGivesTheBytesOrTheStatusMappedError() {
        val gatt = connect(device1, byteArrayOf(1, 2, 3))
        discover(device1, false)
        val results = ArrayList<Result<ByteArray>>()
        controller.readValue(device1, serviceId, characteristicId) { results.add(it) }
        assertArrayEquals(byteArrayOf(1, 2, 3), results.single().getOrThrow())

        val characteristic = characteristic(gatt)
        // With no value the shadow does not answer, so the read stays queued.
        characteristic.value = null
        controller.readValue(device1, serviceId, characteristicId) { results.add(it) }
        assertEquals(1, results.size)
        // The read is answered by hand with GATT_READ_NOT_PERMITTED, whose value is 2, and the
        // error's details carry that "2".
        shadowOf(gatt).gattCallback.onCharacteristicRead(gatt, characteristic, byteArrayOf(), BluetoothGatt.GATT_READ_NOT_PERMITTED)
        val error = results[1].exceptionOrNull() as FlutterError
        assertEquals(UniversalBleErrorCode.READ_NOT_PERMITTED.name, error.code)
        assertEquals("2", error.details)
    }

    @Test
    fun enablingNotificationsWritesTheConfigDescriptor() {
        val gatt = connect(device1, null)
        discover(device1, false)
        val results = ArrayList<Result<Unit>>()
        controller.setNotifiable(device1, serviceId, characteristicId, true) { results.add(it) }
        assertEquals(listOf(Result.success(Unit)), results)
        // The written value is ENABLE_NOTIFICATION_VALUE because the characteristic's properties
        // include notify.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).latestWrittenBytes)
    }

    @Test
    fun disconnectFailsOnlyThatDevicesPendingRequests() {
        connect(device1, null)
        val gatt2 = connect(device2, null)
        discover(device1, false)
        discover(device2, false)
        val results1 = ArrayList<Result<ByteArray>>()
        val results2 = ArrayList<Result<ByteArray>>()
        controller.readValue(device1, serviceId, characteristicId) { results1.add(it) }
        controller.readValue(device2, serviceId, characteristicId) { results2.add(it) }

        // The shadow reports the disconnect during this call, so device1's read has already failed
        // when the call returns.
        controller.disconnect(device1)
        assertEquals(UniversalBleErrorCode.DEVICE_DISCONNECTED.name, errorCode(results1.single()))
        // device2's read stays queued until its own read event below answers it.
        assertEquals(0, results2.size)
        shadowOf(gatt2).gattCallback.onCharacteristicRead(gatt2, characteristic(gatt2), byteArrayOf(7), BluetoothGatt.GATT_SUCCESS)
        assertArrayEquals(byteArrayOf(7), results2.single().getOrThrow())
    }

    @Test
    fun callsForADeviceThatIsNotConnectedFail() {
        val results = ArrayList<Result<ByteArray>>()
        // No connect() has run, so the read fails at once and nothing is queued.
        controller.readValue(device1, serviceId, characteristicId) { results.add(it) }
        assertEquals(UniversalBleErrorCode.DEVICE_DISCONNECTED.name, errorCode(results.single()))
    }
}
