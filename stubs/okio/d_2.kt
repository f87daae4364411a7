// Stand-in for okio's Buffer, under the renamed name the code uses; okio's own Buffer holds the
// bytes.
package okio

class d_2 {
    @JvmField val buffer = Buffer()

    fun t(string: String): d_2 {
        buffer.writeUtf8(string)
        return this
    }
}
