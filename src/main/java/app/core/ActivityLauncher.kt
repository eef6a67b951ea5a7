package app.core

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.atomic.AtomicInteger

private val registrationCount = AtomicInteger()

fun <I, O> ComponentActivity.registerForResult(
        contract: ActivityResultContract<I, O>, callback: ActivityResultCallback<O>
): ActivityResultLauncher<I> {

    // Makes sure the decor view is created
    window?.decorView
    // The key combines the class name with the current milliseconds and a running count, so each
    // call registers a separate entry, even two in the same millisecond.
    val key = javaClass.simpleName + "_" + System.currentTimeMillis() + "_" + registrationCount.getAndIncrement()
    // Registering on the registry directly skips the lifecycle-state check, so this works after
    // STARTED. Unregistering is manual.
    val launcher = activityResultRegistry.register(key, contract, callback)
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_DESTROY -> {
                // Releases the callback so the destroyed activity is not kept by the registry.
                launcher.unregister()
            }

            else -> {}
        }
    }
    this.lifecycle.addObserver(observer)

    return launcher
}
