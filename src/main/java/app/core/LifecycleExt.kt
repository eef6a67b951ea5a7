/*
 * Launches coroutines in the per-owner scope from LifecycleScopes, so they are cancelled when the
 * owner is destroyed. The default context is e0_2.a(); the Default variant uses e0_2.c().
 */
package app.core

import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import u6.e0_2

fun Any.identityKey(): String {
    // Two objects of the same class with equal hashCode values get the same key.
    return "${this::class.java.name}_${hashCode()}"
}

fun LifecycleOwner.launchInScope(context: CoroutineContext = e0_2.a(), block: suspend CoroutineScope.() -> Unit): Job {
    return LifecycleScopes.getScope(this).launch(context, block = block)
}

fun LifecycleOwner.launchInScopeDefault(block: suspend CoroutineScope.() -> Unit): Job {
    return launchInScope(e0_2.c(), block)
}
