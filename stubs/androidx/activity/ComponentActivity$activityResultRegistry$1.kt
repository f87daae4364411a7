// Stand-in for ComponentActivity's result registry, under the name the code uses: it keeps an
// ActivityResultCallback for each request code and dispatches results to it.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

class `ComponentActivity$activityResultRegistry$1` {
    @JvmField val callbacks = HashMap<Int, ActivityResultCallback<Any?>>()

    companion object {
        // A result known without launching anything.
        @JvmStatic
        fun d(registry: `ComponentActivity$activityResultRegistry$1`, requestCode: Int, result: ActivityResultContract.SynchronousResult<*>) {
            registry.callbacks[requestCode]?.onActivityResult(result.value)
        }

        // An intent sender that could not be started: a cancelled result that carries the exception.
        @JvmStatic
        fun c(registry: `ComponentActivity$activityResultRegistry$1`, requestCode: Int, exception: IntentSender.SendIntentException) {
            val data = Intent(ActivityResultContracts.StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST)
                .putExtra(ActivityResultContracts.StartIntentSenderForResult.EXTRA_SEND_INTENT_EXCEPTION, exception)
            registry.callbacks[requestCode]?.onActivityResult(ActivityResult(Activity.RESULT_CANCELED, data))
        }
    }
}
