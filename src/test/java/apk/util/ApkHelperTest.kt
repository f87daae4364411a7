/*
 * Checks ApkHelper under Robolectric, one behaviour per test. It covers the results of its
 * variant-selected instance methods, engine lookup with and without a provider, and the scheduler
 * config and clocks. It also covers native library lookup across base and split APKs written to a
 * temporary folder, and the path helpers.
 */
package apk.util

import android.os.SystemClock
import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig
import com.google.gson.internal.LinkedTreeMap
import logging.LoadLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import scheduler.PriorityConfig
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Security
import java.util.TreeSet
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ApkHelperTest {
    /**
     * The rule gives each test a fresh folder and deletes it afterwards, so the APKs written by
     * apk() do not outlive the test.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * Writes a zip whose named entries are all empty, which is enough for lookups that go by entry
     * name, and returns its path.
     */
    private fun apk(name: String, vararg entries: String): String {
        val file = File(folder.root, name)
        ZipOutputStream(file.outputStream()).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)) } }
        return file.path
    }

    @Test
    fun defaultCollectionsByVariant() {
        assertTrue(ApkHelper(12).a() is TreeSet<*>)
        assertTrue(ApkHelper(0).a() is LinkedTreeMap<*, *>)
    }

    @Test
    fun applyReadsAnAtomicLongOrFindsAStringParameter() {
        // Variant 9 is expected to read the AtomicLong's value. Variant 0 is expected to report
        // whether the constructor takes a String, so StringBuilder(String) gives true and
        // StringBuilder(int) gives false.
        assertEquals(5L, ApkHelper(9).apply(AtomicLong(5)))
        assertEquals(true, ApkHelper(0).apply(StringBuilder::class.java.getConstructor(String::class.java)))
        assertEquals(false, ApkHelper(0).apply(StringBuilder::class.java.getConstructor(Int::class.java)))
    }

    @Test
    fun enginesWithAndWithoutAProvider() {
        assertEquals("SHA-256", (ApkHelper(5).getInstance("SHA-256", null) as MessageDigest).algorithm)
        val provider = Security.getProvider("SUN")
        // Naming the SUN provider must yield a digest from that very provider.
        assertEquals(provider, (ApkHelper(5).getInstance("SHA-256", provider) as MessageDigest).provider)
        // The test passes only if NoSuchAlgorithmException escapes; the AssertionError thrown when
        // nothing does is not caught here and fails the test.
        try {
            ApkHelper(5).getInstance("NO-SUCH-DIGEST", null)
            throw AssertionError("no exception")
        } catch (expected: NoSuchAlgorithmException) {
        }
    }

    @Test
    fun schedulerConfigHasEveryPriorityAndAWallClock() {
        val config = ApkHelper(0).get() as PriorityConfig
        // Deltas are in milliseconds: 30000 is 30 seconds for DEFAULT, 1000 is one second for
        // HIGHEST and 86400000 is one day for VERY_LOW.
        assertEquals(listOf(30000L, 1000L, 86400000L), listOf(Priority.DEFAULT, Priority.HIGHEST, Priority.VERY_LOW).map { config.values[it]!!.delta })
        // Only VERY_LOW waits for device idle; DEFAULT has no conditions.
        assertEquals(setOf(SchedulerConfig.Flag.DEVICE_IDLE), config.values[Priority.VERY_LOW]!!.flags)
        assertEquals(emptySet<SchedulerConfig.Flag>(), config.values[Priority.DEFAULT]!!.flags)
        // The config's clock is expected to follow wall time, within one minute.
        assertTrue(Math.abs(config.clock.now() - System.currentTimeMillis()) < 60000)
        SystemClock.setCurrentTimeMillis(123456789)
        // Variant 26's now() is expected to equal SystemClock.elapsedRealtime() after the wall
        // clock is moved.
        assertEquals(SystemClock.elapsedRealtime(), ApkHelper(26).now())
    }

    @Test
    fun nativeLibrariesAreFoundInTheAppAndSplitApks() {
        val info = RuntimeEnvironment.getApplication().applicationInfo
        // The base APK holds only an x86 copy; the split holds arm64-v8a and x86 copies.
        info.sourceDir = apk("base.apk", "lib/x86/libfoo.so", "classes.dex")
        info.splitSourceDirs = arrayOf(apk("split.apk", "lib/arm64-v8a/libfoo.so", "lib/x86/libfoo.so"))
        val context = RuntimeEnvironment.getApplication()

        // mips is in neither APK and arm64-v8a is only in the split, so the entry must come from
        // the split's file.
        val location = ApkHelper.findNativeLibEntry(context, arrayOf("mips", "arm64-v8a"), "libfoo.so", LoadLogger())!!
        assertEquals("lib/arm64-v8a/libfoo.so", location.entry!!.name)
        assertEquals(info.splitSourceDirs!![0], location.file!!.name)
        // The location keeps its ZipFile open, so the caller closes it.
        ApkHelper.closeQuietly(location.file)
        // An absent library gives null rather than an exception.
        assertNull(ApkHelper.findNativeLibEntry(context, arrayOf("x86"), "libbar.so", LoadLogger()))
        // x86 is in both APKs but is listed once; sorting makes the check independent of search
        // order.
        assertEquals(listOf("arm64-v8a", "x86"), ApkHelper.listLibAbis(context, "libfoo.so").sorted())
        // This passes only because closeQuietly swallows the IOException thrown by close().
        ApkHelper.closeQuietly(Closeable { throw IOException("swallowed") })
    }

    @Test
    fun resourcePaths() {
        // With true, pathOf collapses "b/.." so "a/b/../c.txt" becomes "a/c.txt"; with false the
        // path is kept as given.
        assertEquals("a/c.txt", ApkHelper.pathOf("a/b/../c.txt", true).toString())
        assertEquals("a/b/../c.txt", ApkHelper.pathOf("a/b/../c.txt", false).toString())
        // The .CLASS case shows that the class-file check ignores case.
        assertEquals(false, ApkHelper.isNotClassFile(ApkHelper.pathOf("x/Foo.CLASS", false)))
        assertEquals(true, ApkHelper.isNotClassFile(ApkHelper.pathOf("x/Foo.kt", false)))
        // The results start with "/", so "a/b/c" relative to "a" is "/b/c". A path not under "a"
        // comes back whole, with its backslash turned into "/".
        assertEquals("/b/c", ApkHelper.relativeTo(ApkHelper.pathOf("a/b/c", false), ApkHelper.pathOf("a", false)).toString())
        assertEquals("/x/y/c", ApkHelper.relativeTo(ApkHelper.pathOf("x\\y/c", false), ApkHelper.pathOf("a", false)).toString())
    }
}
