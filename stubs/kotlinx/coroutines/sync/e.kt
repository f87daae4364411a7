// Stand-in for kotlinx.coroutines' Mutex implementation, under the renamed name the code uses;
// kotlinx's own Mutex does the locking.
package kotlinx.coroutines.sync

class e(mutex: Mutex = Mutex()) : Mutex by mutex {
    fun f(owner: Any?) = unlock(owner)
}
