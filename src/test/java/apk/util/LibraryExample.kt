/*
 * Runs the library's entry points once under Robolectric and prints each result instead of
 * asserting it. ApkHelper's APK, ABI and path lookups run against a one-entry APK set as the
 * application's source, followed by its variant-selected instance calls and scheduler config.
 * CallbackDispatcher and DeferredTask are then given prompt, mutex, handler, activity-result and
 * profile-installer objects whose own callbacks print what reaches them.
 */
package apk.util

import android.content.IntentSender
import android.os.Handler
import android.os.Looper
import android.webkit.JsPromptResult
import androidx.activity.`ComponentActivity$activityResultRegistry$1`
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract
import androidx.profileinstaller.DeviceProfileWriter
import androidx.profileinstaller.ProfileInstaller
import ble.gatt.CallbackDispatcher
import ble.gatt.DeferredTask
import com.google.common.util.concurrent.J_2
import executor.HandlerExecutor
import io.flutter.plugins.webviewflutter.ResultCompat
import io.flutter.plugins.webviewflutter.WebChromeClientProxyApi
import logging.LoadLogger
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import scheduler.PriorityConfig
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The library example: runs ApkHelper's calls and the library callbacks once on input it makes,
 * playing their outside callers. Start it with `mvn -B -q test -Dtest=LibraryExample`.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        // deleteOnExit removes the temporary APK when the JVM ends.
        val apk = File.createTempFile("app", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { it.putNextEntry(ZipEntry("lib/x86_64/libdemo.so")) }
        // Pointing sourceDir at this file makes it the application's base APK for the lookups
        // below.
        context.applicationInfo.sourceDir = apk.path
        println("APK paths: ${ApkHelper.getApkPaths(context).toList()}")
        // Only x86_64 exists in the APK, so the entry found is lib/x86_64/libdemo.so even though
        // arm64-v8a is listed first.
        val location = ApkHelper.findNativeLibEntry(context, arrayOf("arm64-v8a", "x86_64"), "libdemo.so", LoadLogger())
        println("libdemo.so found at: ${location?.entry} in ${location?.file?.name}")
        // Closes the ZipFile that the lookup left open.
        ApkHelper.closeQuietly(location?.file)
        println("ABIs with libdemo.so: ${ApkHelper.listLibAbis(context, "libdemo.so").toList()}")
        val path = ApkHelper.pathOf("res/./raw/../Foo.class", true)
        println("path: $path, not a class file: ${ApkHelper.isNotClassFile(path)}, under res/: ${ApkHelper.relativeTo(path, ApkHelper.pathOf("res/", false))}")
        // Variant 9 returns the AtomicLong's value, so 42 is printed.
        println("variant 15: ${ApkHelper(15).a().javaClass.name}, AtomicLong: ${ApkHelper(9).apply(AtomicLong(42))}")
        println("variant 5: ${(ApkHelper(5).getInstance("SHA-256", null) as MessageDigest).algorithm} digest")
        val config = ApkHelper(0).get() as PriorityConfig
        // Every priority in the map is printed with its delta, maxAllowedDelay and flags.
        config.values.forEach { (priority, value) -> println("$priority: ${value.delta} ${value.maxAllowedDelay} ${value.flags}") }
        println("scheduler clock: ${config.clock.now()}")

        val prompt = JsPromptResult { println("prompt answered: confirmed=${it.result} text=${(it as JsPromptResult).stringResult}") }
        // The prompt's lambda prints whatever answer reaches it, which shows what dispatcher
        // variant 1 makes of the successful "hello" result.
        CallbackDispatcher(1, WebChromeClientProxyApi.WebChromeClientImpl(), prompt).invoke(ResultCompat(Result.success("hello")))
        val mutex = kotlinx.coroutines.sync.Mutex()
        // The mutex is locked first, so the printed isLocked shows what dispatcher variant 2
        // leaves behind.
        mutex.tryLock(null)
        CallbackDispatcher(2, mutex, null).invoke(null)
        println("mutex locked after cancel: ${mutex.isLocked}")
        val executor = HandlerExecutor(Handler(Looper.getMainLooper()))
        val task = J_2 { println("cancelled task ran") }
        // The task is only queued here; the looper runs queued work when it is idled below.
        executor.handler.post(task)
        CallbackDispatcher(3, executor, task).invoke(null)
        // Idling runs anything still queued, so the task prints its own line only if dispatcher
        // variant 3 left it in the queue.
        shadowOf(Looper.getMainLooper()).idle()
        println("task cancelled: ${!executor.handler.hasCallbacks(task)}")
        val registry = `ComponentActivity$activityResultRegistry$1`()
        // The callback is stored under key 1, the first argument of both tasks below. It prints an
        // ActivityResult's code and data, and any other value as it is.
        registry.callbacks[1] = ActivityResultCallback { println("activity result: ${if (it is ActivityResult) "${it.resultCode} ${it.data}" else it}") }
        // One task carries a synchronous result and the other a SendIntentException; each runs at
        // once on this thread.
        DeferredTask(1, registry, 2, ActivityResultContract.SynchronousResult("granted")).run()
        DeferredTask(1, registry, 3, IntentSender.SendIntentException("no sender")).run()
        val writer = DeviceProfileWriter(object : ProfileInstaller.DiagnosticsCallback {
            override fun onDiagnosticReceived(code: Int, data: Any?) {}
            override fun onResultReceived(code: Int, data: Any?) = println("profile install result: $code $data")
        })
        // The writer's callback prints the result code it receives; RESULT_INSTALL_SUCCESS is
        // passed in as the task's first argument.
        DeferredTask(ProfileInstaller.RESULT_INSTALL_SUCCESS, writer, 4, null).run()
    }
}
