// Stand-in for okio's internal path helpers, under the renamed name the code uses; okio's own
// Path parses and normalizes.
package okio.internal

import okio.ByteString.Companion.encodeUtf8
import okio.Path.Companion.toPath
import okio.d_2
import okio.t_2

object b_2 {
    // Reads the buffer's text as a path, with "." and ".." resolved when normalize is true.
    @JvmStatic
    fun d(buffer: d_2, normalize: Boolean): t_2 =
        t_2(buffer.buffer.readUtf8().toPath(normalize).toString().encodeUtf8())
}
