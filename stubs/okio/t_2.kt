// Stand-in for okio's Path, under the renamed name the code uses; okio's own Path does the work.
package okio

import okio.ByteString.Companion.encodeUtf8
import okio.Path.Companion.toPath

class t_2(@JvmField val c: ByteString) {
    private val path: Path get() = c.utf8().toPath()

    // The last segment: the file's name.
    fun b(): String = path.name

    fun d(child: String): t_2 = t_2((path / child).toString().encodeUtf8())

    override fun toString(): String = c.utf8()
}
