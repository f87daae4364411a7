package ble.gatt

import android.webkit.JsPromptResult
import callback.Callback
import executor.HandlerExecutor
import io.flutter.plugins.webviewflutter.ResultCompat
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import kotlin.jvm.internal.Ref

/**
 * The roles and types of identifier and isInDescendantTree change with variant. Their names fit
 * only some branches.
 */
class CallbackDispatcher(
    // Selects which callback this instance dispatches.
    @JvmField val variant: Int,
    @JvmField val identifier: Any?,
    @JvmField val isInDescendantTree: Any?
) : Callback {
    override fun invoke(obj: Any?): Any? {
        when (variant) {
            0 -> {
                val result = obj as Result<*>
                val ref = identifier as Ref.BooleanRef
                val listener = isInDescendantTree as ServiceDiscoveryListener
                // A failed result delivers null, not an empty list, so the listener can tell
                // failure from zero services.
                if (result.isSuccess) {
                    val services = result.getOrNull() as List<*>?
                    val serviceUuids = services?.map { (it as BleService).uuid }
                    BleController.deliverServiceUuids(ref, listener, serviceUuids)
                } else {
                    BleController.deliverServiceUuids(ref, listener, null)
                }
                return Unit
            }
            1 -> {
                val result = obj as ResultCompat<*>
                return WebChromeClientProxyApi.WebChromeClientImpl.j(identifier as WebChromeClientProxyApi.WebChromeClientImpl, isInDescendantTree as JsPromptResult, result)
            }
            2 -> {
                (identifier as kotlinx.coroutines.sync.Mutex).unlock(null)
                return Unit
            }
            else -> {
                (identifier as HandlerExecutor).handler.removeCallbacks(isInDescendantTree as com.google.common.util.concurrent.J_2)
                return Unit
            }
        }
    }
}
