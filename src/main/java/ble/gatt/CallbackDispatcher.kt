/*
 * Implements one callback whose action depends on variant: forwarding discovered service UUIDs to
 * a listener, passing a prompt result on, unlocking a coroutine mutex, or removing a runnable from
 * a handler's queue.
 */
package ble.gatt

import android.webkit.JsPromptResult
import callback.Callback
import executor.HandlerExecutor
import io.flutter.plugins.webviewflutter.ResultCompat
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import kotlin.jvm.internal.Ref

/**
 * target is what the chosen callback acts on and arg what it hands on; their types change with
 * variant.
 */
class CallbackDispatcher(
    // Selects which callback this instance dispatches.
    @JvmField val variant: Int,
    @JvmField val target: Any?,
    @JvmField val arg: Any?
) : Callback {
    override fun invoke(obj: Any?): Any? {
        when (variant) {
            0 -> {
                // A failed Result and a successful one carrying a null list both reach
                // deliverServiceUuids with null; otherwise each BleService is reduced to its uuid,
                // keeping order.
                val result = obj as Result<*>
                val ref = target as Ref.BooleanRef
                val listener = arg as ServiceDiscoveryListener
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
                return WebChromeClientProxyApi.WebChromeClientImpl.j(target as WebChromeClientProxyApi.WebChromeClientImpl, arg as JsPromptResult, result)
            }
            2 -> {
                (target as kotlinx.coroutines.sync.Mutex).unlock(null)
                return Unit
            }
            else -> {
                (target as HandlerExecutor).handler.removeCallbacks(arg as com.google.common.util.concurrent.J_2)
                return Unit
            }
        }
    }
}
