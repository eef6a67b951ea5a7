package app.core

import Q3.W_2
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Example key: "com.x.MainActivity_12345". Owners of the same class with equal hashCode share a
 * key and scope.
 */
fun Any.keyOf(): String {
    return this::class.java.name + "_" + this.hashCode()
}

fun LifecycleOwner.launchWithContext(
        context: CoroutineContext = W_2.a(),
        block: suspend CoroutineScope.() -> Unit
): Job {
    // The scope is cancelled when this owner is destroyed.
    return LifecycleScopeCache.getScope(this).launch(context, block = block)
}

fun LifecycleOwner.launchInScope(block: suspend CoroutineScope.() -> Unit): Job {
    // Same as launchWithContext, but on W_2.c() instead of the default W_2.a().
    return launchWithContext(W_2.c(), block = block)
}
