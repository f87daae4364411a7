package callback

/**
 * A function of one argument in its erased form: what invoke() takes and returns depends on the
 * implementing class.
 */
interface Callback {
    fun invoke(obj: Any?): Any?
}
