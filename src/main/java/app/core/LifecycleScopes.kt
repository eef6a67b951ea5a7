/*
 * Keeps one coroutine scope per lifecycle owner, keyed by identityKey, and cancels that scope's
 * job and drops it when the owner reaches ON_DESTROY. getScope is synchronized on the object, so
 * concurrent calls for the same owner get the same scope.
 */
package app.core

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

object LifecycleScopes {
    private var scopes: HashMap<String, CoroutineScope>? = null

    @Synchronized
    fun getScope(lifecycleOwner: LifecycleOwner): CoroutineScope {
        val scopes = this.scopes ?: HashMap<String, CoroutineScope>().also { this.scopes = it }
        val identityKey = lifecycleOwner.identityKey()
        var scope = scopes[identityKey]
        if (scope == null) {
            // SupervisorJob lets one child coroutine fail without cancelling its siblings.
            val coroutineJob = SupervisorJob()
            scope = CoroutineScope(coroutineJob)
            lifecycleOwner.lifecycle.addObserver(LifecycleEventObserver { owner, event ->
                coroutineJob.cancelOnDestroy(owner, event)
            })
            scopes[identityKey] = scope
        }

        return scope
    }

    private fun Job.cancelOnDestroy(owner: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            cancel()
            synchronized(this@LifecycleScopes) { scopes?.remove(owner.identityKey()) }
        }
    }
}
