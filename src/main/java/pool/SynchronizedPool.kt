/*
 * Makes BoundedPool's release and acquire mutually exclusive by running each of them under one
 * private lock.
 */
package pool

open class SynchronizedPool<T : Any>(maxPoolSize: Int) : BoundedPool<T>(maxPoolSize) {

    private val lock = Any()

    override fun release(instance: T): Boolean = synchronized(lock) {
        super.release(instance)
    }

    override fun acquire(): T? = synchronized(lock) {
        super.acquire()
    }
}
