// Stand-in for okio's internal resource-path holder, under the renamed name the code uses.
package okio.internal

import okio.Path.Companion.toPath

object e {
    // The root path, "/".
    @JvmField val c = "/".toPath()
}
