/*
 * Keeps one SupervisorJob-backed scope per lifecycle owner, keyed by keyOf(), and creates it on
 * first request. At the same time it registers an observer that cancels the job and removes the
 * entry on ON_DESTROY. All reads and writes of the map hold this object's lock.
 */
package app.core

import androidx.collection.ArrayMap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

object LifecycleScopeCache {

    /**
     * Created on the first getScope call.
     */
    private var scopes: ArrayMap<String, CoroutineScope>? = null

    @Synchronized
    fun getScope(lifecycleOwner: LifecycleOwner): CoroutineScope {
        if (scopes == null) {
            scopes = ArrayMap()
        }
        val key = lifecycleOwner.keyOf()
        // Returns the cached scope for the key, or builds, registers and caches a new one.
        return scopes?.get(key) ?: kotlin.run {
            // With a SupervisorJob, a failing child does not cancel its siblings.
            val job = SupervisorJob()
            val coroutineScope = CoroutineScope(job)
            lifecycleOwner.lifecycle.addObserver(
                    LifecycleEventObserver { _, event: Lifecycle.Event ->
                        if (event == Lifecycle.Event.ON_DESTROY) {
                            // Destroying the owner cancels every coroutine launched in its scope
                            // and drops the scope.
                            job.cancel()
                            // Removal takes the same lock as getScope because the observer runs
                            // outside that call.
                            synchronized(this@LifecycleScopeCache) { scopes?.remove(key) }
                        }
                    })
            scopes?.set(key, coroutineScope)
            coroutineScope
        }
    }

}
