package ble.gatt

import callback.Callback

/**
 * A reply for a report whose answer nobody waits for: whatever comes back is ignored.
 */
class EmptyReply(
    @JvmField val variant: Int
) : Callback {
    override fun invoke(obj: Any?): Any? = Unit
}
