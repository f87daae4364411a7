/*
 * Plays a host from start to end and prints each result. It installs a callbackApi, connects, and
 * builds the device in Robolectric's shadow gatt. It then asks for discovery, service UUIDs, a
 * read and a subscription, and finally a read the device holds back, which the disconnect fails.
 * Idling the main looper after connecting and after disconnecting prints the two connection
 * reports.
 */
package ble.gatt

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.os.Looper
import callback.Callback
import com.navideck.universal_ble.FlutterError
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/**
 * The BLE example: plays the host that creates BleController, while Robolectric's Bluetooth plays
 * the device. Start it with `mvn -B -q test -Dtest=BleExample`.
 */
@RunWith(RobolectricTestRunner::class)
class BleExample {
    /**
     * A success prints its value, with a byte array turned into a list so the bytes show; a
     * failure prints the FlutterError's code and message.
     */
    private fun show(result: Result<*>) =
        result.fold({ if (it is ByteArray) it.toList() else it }, { "error ${(it as FlutterError).code}: ${it.message}" })

    @Test
    fun run() {
        val address = "00:11:22:33:44:55"
        val serviceId = "0000180d-0000-1000-8000-00805f9b34fb"
        val characteristicId = "00002a37-0000-1000-8000-00805f9b34fb"
        val controller = BleController(RuntimeEnvironment.getApplication())
        controller.callbackApi = object : BleCallbackApi {
            override fun onConnectionChanged(deviceId: String, connected: Boolean, error: String?, reply: Callback) {
                println("connection changed: $deviceId connected=$connected error=$error")
            }
        }
        controller.connect(address)

        // The device: a service with a readable, notifying characteristic that holds a few bytes.
        val gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).bluetoothGatts.single()
        // The read and notify properties make setNotifiable write ENABLE_NOTIFICATION_VALUE.
        val characteristic = BluetoothGattCharacteristic(UUID.fromString(characteristicId),
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ)
        characteristic.value = byteArrayOf(0x06, 0x48, 0x01)
        characteristic.addDescriptor(BluetoothGattDescriptor(BleController.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(UUID.fromString(serviceId), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        shadowOf(gatt).notifyConnection(address)
        // Runs the posted connection report so it prints before the requests.
        shadowOf(Looper.getMainLooper()).idle()

        // The shadow answers each of these during its call, so their lines print in order.
        controller.discoverServices(address, true) { println("services: ${show(it)}") }
        controller.discoverServiceUuids(address) { println("service UUIDs: $it") }
        controller.readValue(address, serviceId, characteristicId) { println("read: ${show(it)}") }
        controller.setNotifiable(address, serviceId, characteristicId, true) { println("notifications on: ${show(it)}") }
        // The device holds this read unanswered, so the disconnect fails it.
        characteristic.value = null
        controller.readValue(address, serviceId, characteristicId) { println("read: ${show(it)}") }
        // The disconnect fails the held read with DEVICE_DISCONNECTED; idling then prints the
        // disconnected report.
        controller.disconnect(address)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
