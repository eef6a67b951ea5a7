/*
 * Launches coroutines in the per-owner scope from LifecycleScopes, so they are cancelled when the
 * owner is destroyed. The default context is Dispatchers.Default; the Main variant runs on the
 * main thread (Dispatchers.Main).
 */
package app.core

import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun Any.identityKey(): String {
    // Two objects of the same class with equal hashCode values get the same key.
    return "${this::class.java.name}_${hashCode()}"
}

fun LifecycleOwner.launchInScope(context: CoroutineContext = Dispatchers.Default, block: suspend CoroutineScope.() -> Unit): Job {
    return LifecycleScopes.getScope(this).launch(context, block = block)
}

fun LifecycleOwner.launchInScopeMain(block: suspend CoroutineScope.() -> Unit): Job {
    return launchInScope(Dispatchers.Main, block)
}
