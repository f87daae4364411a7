package ble.gatt

import java.util.zip.ZipEntry
import java.util.zip.ZipFile

/**
 * Where a native library was found: the open APK and the library's entry in it.
 */
class NativeLibLocation(
    @JvmField val variant: Int
) {
    @JvmField var file: ZipFile? = null
    @JvmField var entry: ZipEntry? = null
}
