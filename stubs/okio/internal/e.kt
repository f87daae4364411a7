// Stand-in for okio's internal resource-path holder, under the renamed name the code uses.
package okio.internal

import okio.ByteString.Companion.encodeUtf8
import okio.t_2

object e {
    // The root path, "/".
    @JvmField val c = t_2("/".encodeUtf8())
}
