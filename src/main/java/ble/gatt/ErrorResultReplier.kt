/*
 * Fails a pending request with a fixed error when it belongs to deviceId, returning true if it did
 * and false otherwise, so the caller can tell which requests were consumed. Variants 0 to 4 handle
 * reads, writes, subscriptions, device requests and service discoveries, any other a device query;
 * the branches differ only in request type.
 */
package ble.gatt

import callback.Callback
import com.navideck.universal_ble.FlutterError

class ErrorResultReplier(
    @JvmField val deviceId: String,
    @JvmField val error: FlutterError,
    // Selects which kind of pending request this instance fails.
    @JvmField val variant: Int
) : Callback {
    /**
     * Matching is exact String equality on deviceId; a request for another device keeps its
     * callback untouched, and an object of the wrong type throws ClassCastException.
     */
    override fun invoke(obj: Any?): Any? {
        when (variant) {
            0 -> {
                val request = obj as PendingRead
                if (request.deviceId == deviceId) {
                    // Every matched request receives the same FlutterError instance wrapped in
                    // Result.failure.
                    request.callback.invoke(Result.failure(error))
                    return true
                }
                return false
            }
            1 -> {
                val request = obj as PendingWrite
                if (request.deviceId == deviceId) {
                    request.callback.invoke(Result.failure(error))
                    return true
                }
                return false
            }
            2 -> {
                val request = obj as PendingSubscription
                if (request.deviceId == deviceId) {
                    request.callback.invoke(Result.failure(error))
                    return true
                }
                return false
            }
            3 -> {
                val request = obj as PendingDeviceRequest
                if (request.deviceId == deviceId) {
                    request.callback.invoke(Result.failure(error))
                    return true
                }
                return false
            }
            4 -> {
                val request = obj as DiscoverServicesRequest
                if (request.deviceId == deviceId) {
                    request.callback.invoke(Result.failure(error))
                    return true
                }
                return false
            }
            else -> {
                val request = obj as PendingDeviceQuery
                if (request.deviceId == deviceId) {
                    request.callback.invoke(Result.failure(error))
                    return true
                }
                return false
            }
        }
    }
}
