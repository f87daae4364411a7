/*
 * Bundles unrelated helpers behind one integer variant. The companion functions work on the app's
 * installed APKs: getApkPaths lists the base and split APKs, which findNativeLibEntry searches for
 * a native library entry and listLibAbis scans for the ABI folders that hold it. Instance methods
 * each branch on variant to create an empty collection, evaluate a function, obtain a JCA engine,
 * read a clock or build a scheduler PriorityConfig. No state is shared beyond the variant fixed at
 * construction.
 */
package apk.util

import android.content.Context
import android.os.SystemClock
import android.text.format.DateUtils
import ble.gatt.NativeLibLocation
import com.google.android.datatransport.Priority
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig
import com.google.gson.internal.LinkedTreeMap
import logging.LoadLogger
import provider.InstanceProvider
import scheduler.ConfigValue
import scheduler.PriorityConfig
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.lang.reflect.Constructor
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider
import java.security.Signature
import java.util.ArrayDeque
import java.util.Arrays
import java.util.Collections
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicLong
import java.util.regex.Pattern
import java.util.zip.ZipFile
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException

class ApkHelper(
    // Selects which of the shared behaviours this instance implements.
    @JvmField val variant: Int
) : com.google.gson.g, com.google.common.base.Function<Any?, Any>, com.google.gson.internal.k_2, InstanceProvider {

    companion object {
        @JvmStatic
        fun isNotClassFile(path: okio.Path): Boolean {
            return !path.name.endsWith(".class", true)
        }

        @JvmStatic
        fun closeQuietly(closeable: Closeable?) {
            // A null argument is ignored and an IOException from close() is swallowed; any other
            // exception still propagates.
            if (closeable != null) {
                try {
                    closeable.close()
                } catch (e: IOException) {
                }
            }
        }

        @JvmStatic
        fun findNativeLibEntry(context: Context, abis: Array<String>, libraryName: String, logger: LoadLogger): NativeLibLocation? {
            for (apkPath in getApkPaths(context)) {
                var zipFile: ZipFile? = null
                // Opening the APK is retried up to five times.
                var attempt = 0
                while (attempt < 5) {
                    attempt++
                    try {
                        zipFile = ZipFile(File(apkPath), ZipFile.OPEN_READ)
                    } catch (e: IOException) {
                        // An IOException skips to the next attempt; after five failures zipFile
                        // stays null and this APK is passed over.
                        continue
                    }
                    break
                }
                if (zipFile != null) {
                    var round = 0
                    while (round < 5) {
                        round++
                        for (abi in abis) {
                            // With '/' as separator, abi "arm64-v8a" and libraryName "libfoo.so"
                            // give the entry "lib/arm64-v8a/libfoo.so".
                            val entryName = "lib" + File.separatorChar + abi + File.separatorChar + libraryName
                            logger.log("Looking for %s in APK %s...", entryName, apkPath)
                            val entry = zipFile.getEntry(entryName)
                            if (entry != null) {
                                val location = NativeLibLocation(4)
                                location.file = zipFile
                                location.entry = entry
                                return location
                            }
                        }
                    }
                    // Reached only when no entry matched, so a ZipFile handed back to the caller
                    // is never closed here.
                    try {
                        zipFile.close()
                    } catch (e: IOException) {
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun pathOf(path: String, normalize: Boolean): okio.Path {
            val buffer = okio.Buffer()
            buffer.writeUtf8(path)
            return okio.internal.b_2.d(buffer, normalize)
        }

        @JvmStatic
        fun listLibAbis(context: Context, libraryName: String): Array<String> {
            val separatorChar = File.separatorChar
            // matches() needs the whole entry name to fit and the group excludes the separator, so
            // "lib/x86_64/libfoo.so" yields "x86_64" while "lib/a/b/libfoo.so" is rejected.
            val pattern = Pattern.compile("lib" + separatorChar + "([^\\" + separatorChar + "]*)" + separatorChar + libraryName)
            val abis = HashSet<String>()
            for (apkPath in getApkPaths(context)) {
                val apkFile = try {
                    ZipFile(File(apkPath), ZipFile.OPEN_READ)
                } catch (e: IOException) {
                    continue
                }
                val entries = apkFile.entries()
                while (entries.hasMoreElements()) {
                    val matcher = pattern.matcher(entries.nextElement().name)
                    if (matcher.matches()) {
                        abis.add(matcher.group(1))
                    }
                }
                apkFile.close()
            }
            return abis.toTypedArray()
        }

        @JvmStatic
        fun relativeTo(parent: okio.Path, other: okio.Path): okio.Path {
            // The prefix test is on string forms only: parent "/data/app/x" with other "/data"
            // leaves "/app/x". If parent does not start with other, its whole string is used;
            // backslashes then become forward slashes.
            val prefix = other.toString()
            val root = okio.internal.e.c
            var relative = parent.toString()
            if (relative.startsWith(prefix)) {
                relative = relative.substring(prefix.length)
            }
            val normalized = relative.replace('\\', '/')
            return root.resolve(normalized)
        }

        @JvmStatic
        fun getApkPaths(context: Context): Array<String?> {
            val info = context.applicationInfo
            val split = info.splitSourceDirs
            if (split != null && split.size != 0) {
                val paths = arrayOfNulls<String>(split.size + 1)
                paths[0] = info.sourceDir
                System.arraycopy(split, 0, paths, 1, split.size)
                return paths
            }
            return arrayOf(info.sourceDir)
        }
    }

    /**
     * Each call creates a fresh empty container: 12 to 15 give sets, a deque and a list, 16 to 19
     * give maps, and any other variant Gson's LinkedTreeMap.
     */
    override fun a(): Any {
        return when (variant) {
            12 -> TreeSet<Any?>()
            13 -> LinkedHashSet<Any?>()
            14 -> ArrayDeque<Any?>()
            15 -> ArrayList<Any?>()
            16 -> ConcurrentSkipListMap<Any?, Any?>()
            17 -> ConcurrentHashMap<Any?, Any?>()
            18 -> TreeMap<Any?, Any?>()
            19 -> LinkedHashMap<Any?, Any?>()
            else -> LinkedTreeMap<Any?, Any?>()
        }
    }

    /**
     * Variant 9 returns the AtomicLong's current value; any other returns true when the
     * Constructor has a String among its parameter types.
     */
    override fun apply(obj: Any?): Any {
        return when (variant) {
            9 -> (obj as AtomicLong).get()
            else -> Arrays.asList(*(obj as Constructor<*>).parameterTypes).contains(String::class.java)
        }
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun getInstance(algorithm: String, provider: Provider?): Any {
        return when (variant) {
            0 -> if (provider == null) Cipher.getInstance(algorithm) else Cipher.getInstance(algorithm, provider)
            1 -> if (provider == null) KeyAgreement.getInstance(algorithm) else KeyAgreement.getInstance(algorithm, provider)
            2 -> if (provider == null) KeyFactory.getInstance(algorithm) else KeyFactory.getInstance(algorithm, provider)
            3 -> if (provider == null) KeyPairGenerator.getInstance(algorithm) else KeyPairGenerator.getInstance(algorithm, provider)
            4 -> if (provider == null) Mac.getInstance(algorithm) else Mac.getInstance(algorithm, provider)
            5 -> if (provider == null) MessageDigest.getInstance(algorithm) else MessageDigest.getInstance(algorithm, provider)
            else -> if (provider == null) Signature.getInstance(algorithm) else Signature.getInstance(algorithm, provider)
        }
    }

    override fun get(): Any {
        // Variant 27 is not special-cased in now(), so this clock reads
        // System.currentTimeMillis().
        val clock = ApkHelper(27)
        val map = HashMap<Priority, ConfigValue>()
        val set: Set<SchedulerConfig.Flag>? = Collections.emptySet()
        if (set == null) {
            throw NullPointerException("Null flags")
        }
        // DEFAULT and HIGHEST differ only in the first value, 30000 against 1000.
        map.put(Priority.DEFAULT, ConfigValue(30000L, DateUtils.DAY_IN_MILLIS, set))
        if (set == null) {
            throw NullPointerException("Null flags")
        }
        map.put(Priority.HIGHEST, ConfigValue(1000L, DateUtils.DAY_IN_MILLIS, set))

        if (set == null) {
            throw NullPointerException("Null flags")
        }
        // VERY_LOW is the only entry with a non-empty flag set, holding just DEVICE_IDLE, and uses
        // DAY_IN_MILLIS (86,400,000 ms) for both values.
        val flags = arrayOf(SchedulerConfig.Flag.DEVICE_IDLE)
        val set2: Set<SchedulerConfig.Flag>? = Collections.unmodifiableSet(HashSet(Arrays.asList(*flags)))
        if (set2 == null) {
            throw NullPointerException("Null flags")
        }
        map.put(Priority.VERY_LOW, ConfigValue(DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS, set2))
        // Three entries are written, so this passes only while every Priority constant has one.
        if (map.keys.size < Priority.values().size) {
            throw IllegalStateException("Not all priorities have been configured")
        }
        return PriorityConfig(clock, map)
    }

    /**
     * Variant 26 returns milliseconds since boot, counting through sleep and unaffected by
     * wall-clock changes; others return wall-clock milliseconds.
     */
    fun now(): Long {
        return when (variant) {
            26 -> SystemClock.elapsedRealtime()
            else -> System.currentTimeMillis()
        }
    }
}
