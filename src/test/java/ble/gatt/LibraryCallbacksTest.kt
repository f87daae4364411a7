/*
 * Checks, under Robolectric, that CallbackDispatcher and DeferredTask deliver a payload to the
 * library callback picked by a small integer argument. Each test builds the target and its
 * payload, then makes exactly one invoke or run call. The assertions read state left on the
 * target: a prompt confirmed or cancelled, a mutex unlocked, a task removed from a handler's
 * queue, results recorded per request code, or a diagnostics result.
 */
package ble.gatt

import android.app.Activity
import android.content.IntentSender
import android.os.Handler
import android.os.Looper
import android.webkit.JsPromptResult
import androidx.activity.`ComponentActivity$activityResultRegistry$1`
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts.StartIntentSenderForResult
import androidx.profileinstaller.DeviceProfileWriter
import androidx.profileinstaller.ProfileInstaller
import com.google.common.util.concurrent.J_2
import executor.HandlerExecutor
import io.flutter.plugins.webviewflutter.ResultCompat
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryCallbacksTest {
    @Test
    fun promptIsConfirmedWithTheReplyOrCancelledOnFailure() {
        val confirmed = JsPromptResult {}
        // With a successful reply, WebChromeClientImpl.j confirms the prompt with the reply's
        // text, so both the text and the confirmed flag are checked.
        CallbackDispatcher(1, WebChromeClientProxyApi.WebChromeClientImpl(), confirmed).invoke(ResultCompat(Result.success("typed")))
        assertEquals("typed", confirmed.stringResult)
        assertTrue(confirmed.result)
        val failed = JsPromptResult {}
        // A failed reply takes the cancel branch of j instead, so no text is expected.
        CallbackDispatcher(1, WebChromeClientProxyApi.WebChromeClientImpl(), failed).invoke(ResultCompat(Result.failure<String>(Exception())))
        assertTrue(shadowOf(failed).wasCancelled())
    }

    @Test
    fun cancelledWaiterUnlocksTheMutex() {
        val mutex = kotlinx.coroutines.sync.Mutex()
        // tryLock with a null owner takes the lock first, so the unlock by selector 2 with a null
        // payload is observable.
        assertTrue(mutex.tryLock(null))
        CallbackDispatcher(2, mutex, null).invoke(null)
        assertFalse(mutex.isLocked)
    }

    @Test
    fun cancelledTaskIsRemovedFromItsHandlerAndNeverRuns() {
        var ran = false
        val executor = HandlerExecutor(Handler(Looper.getMainLooper()))
        val task = J_2 { ran = true }
        // The task is queued before dispatch so there is something for selector 3 to remove.
        executor.handler.post(task)
        CallbackDispatcher(3, executor, task).invoke(null)
        // Idling runs whatever is still queued on the main looper, so ran stays false only if the
        // task was removed.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ran)
    }

    @Test
    fun activityResultsReachTheCallbackOfTheirRequestCode() {
        val registry = `ComponentActivity$activityResultRegistry$1`()
        val received = ArrayList<Any?>()
        registry.callbacks[7] = ActivityResultCallback { received.add(it) }
        // A second callback under another code must stay silent, which the size check of two
        // confirms.
        registry.callbacks[8] = ActivityResultCallback { received.add("wrong code") }
        // Selector 2 passes a SynchronousResult, whose value goes straight to the callback for
        // code 7.
        DeferredTask(7, registry, 2, ActivityResultContract.SynchronousResult("granted")).run()
        val exception = IntentSender.SendIntentException("no sender")
        // Selector 3 turns the exception into a cancelled ActivityResult whose intent carries it
        // as an extra.
        DeferredTask(7, registry, 3, exception).run()

        assertEquals("granted", received[0])
        val failure = received[1] as ActivityResult
        assertEquals(Activity.RESULT_CANCELED, failure.resultCode)
        assertEquals(StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST, failure.data!!.action)
        assertEquals(exception, failure.data!!.getSerializableExtra(StartIntentSenderForResult.EXTRA_SEND_INTENT_EXCEPTION))
        assertEquals(2, received.size)
    }

    @Test
    fun profileInstallResultReachesTheDiagnosticsCallback() {
        val received = ArrayList<String>()
        val writer = DeviceProfileWriter(object : ProfileInstaller.DiagnosticsCallback {
            override fun onDiagnosticReceived(code: Int, data: Any?) {}
            override fun onResultReceived(code: Int, data: Any?) {
                received.add("$code $data")
            }
        })
        // Selector 4 hands the code and data to onResultReceived, giving one string such as the
        // code followed by " written".
        DeferredTask(ProfileInstaller.RESULT_INSTALL_SUCCESS, writer, 4, "written").run()
        assertEquals(listOf("${ProfileInstaller.RESULT_INSTALL_SUCCESS} written"), received)
    }
}
