/*
 * Launches coroutines in the owner's cached scope from LifecycleScopeCache, which is cancelled
 * when the owner is destroyed.
 */
package app.core

import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Builds the key from the class name and hashCode, so two objects of the same class share a key
 * only if their hash codes match.
 */
fun Any.keyOf(): String {
    return this::class.java.name + "_" + this.hashCode()
}

fun LifecycleOwner.launchWithContext(
        context: CoroutineContext = Dispatchers.Default,
        block: suspend CoroutineScope.() -> Unit
): Job {
    // The scope carries no dispatcher, so the context given here decides the thread.
    return LifecycleScopeCache.getScope(this).launch(context, block = block)
}

fun LifecycleOwner.launchInScope(block: suspend CoroutineScope.() -> Unit): Job {
    // Same as launchWithContext, but on Dispatchers.Main instead of the default Dispatchers.Default.
    return launchWithContext(Dispatchers.Main, block = block)
}
