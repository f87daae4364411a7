package logging

import android.util.Log

/**
 * Writes the steps of a native library lookup to Android's log.
 */
class LoadLogger {
    fun log(format: String, vararg args: Any?) {
        Log.d("LoadLogger", String.format(format, *args))
    }
}
