// Stand-in for okio's internal path helpers, under the renamed name the code uses; okio's own
// Path parses and normalizes.
package okio.internal

import okio.Buffer
import okio.Path
import okio.Path.Companion.toPath

object b_2 {
    // Reads the buffer's text as a path, with "." and ".." resolved when normalize is true.
    @JvmStatic
    fun d(buffer: Buffer, normalize: Boolean): Path = buffer.readUtf8().toPath(normalize)
}
