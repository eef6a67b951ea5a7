/*
 * Registers an activity result callback under a generated key and unregisters it when the activity
 * is destroyed.
 */
package app.core

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.atomic.AtomicInteger

// Numbers the registrations, so two in the same millisecond still get separate keys.
private val registrations = AtomicInteger()

fun <I, O> ComponentActivity.registerActivityResult(
    contract: ActivityResultContract<I, O>,
    callback: ActivityResultCallback<O>
): ActivityResultLauncher<I> {
    // forces creation of the window's decor view
    window?.decorView
    val key = "${this::class.java.simpleName}_${System.currentTimeMillis()}_${registrations.getAndIncrement()}"
    // This register overload takes no lifecycle owner, so it can be called in any lifecycle state
    // and leaves unregistering to the observer below.
    val launcher = activityResultRegistry.register(key, contract, callback)
    lifecycle.addObserver(LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_DESTROY -> launcher.unregister()
            else -> Unit
        }
    })
    return launcher
}
