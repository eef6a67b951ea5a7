/*
 * Keeps up to maxPoolSize released instances in a fixed array used as a stack, so acquire returns
 * the most recently released one. Releasing an instance that is already stored, compared by
 * identity, fails the check with IllegalStateException.
 */
package pool

import androidx.core.util.Pools.Pool

open class BoundedPool<T : Any>(maxPoolSize: Int) : Pool<T> {
    init {
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
    }

    private val elements: Array<Any?> = Array<Any?>(maxPoolSize) { null }
    private var size = 0

    private fun Any.isInPool(): Boolean {
        var found = false
        for (i in 0 until size) {
            if (elements[i] === this) {
                found = true
                break
            }
        }
        return found
    }

    override fun release(instance: T): Boolean {
        check(!instance.isInPool()) { "Already in the pool!" }

        @Suppress("UNCHECKED_CAST")
        val elements = elements as Array<T?>
        // When the pool is full the instance is not stored and false is returned; with maxPoolSize
        // 2 and two stored, a third release returns false.
        return if (size < elements.size) {
            elements[size++] = instance
            true
        } else {
            false
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun acquire(): T? {
        return if (size > 0) {
            val instance = elements[--size] as T
            elements[size] = null
            instance
        } else {
            null
        }
    }
}
