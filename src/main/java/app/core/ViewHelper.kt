/*
 * Two view helpers: one pads a view by the system bar insets on chosen sides, the other launches
 * an intent for a result and reports the outcome to a lambda. Inset padding is added to the
 * padding captured when the helper is called, and an insets pass is requested once the view is
 * attached. Each call to launchIntentForResult registers a new launcher through
 * registerActivityResult, and an exception from launching becomes a cancelled result.
 */
package app.core

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

fun View.applyInsetPadding(applyLeft: Boolean, applyTop: Boolean, applyRight: Boolean, applyBottom: Boolean) {
    // The padding is captured once here, so each inset pass adds to the original padding rather
    // than stacking. For example, padding 8 with a top bar of 24 stays at 32 on every pass.
    val paddingLeft = this.paddingLeft
    val paddingTop = this.paddingTop
    val paddingRight = this.paddingRight
    val paddingBottom = this.paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        applyInsetsToView(
            paddingLeft, applyLeft, paddingTop, applyTop, paddingRight, applyRight, paddingBottom, applyBottom, view, insets
        )
    }
    runWhenAttached(this)
}

private fun applyInsetsToView(
    paddingLeft: Int,
    applyLeft: Boolean,
    paddingTop: Int,
    applyTop: Boolean,
    paddingRight: Int,
    applyRight: Boolean,
    paddingBottom: Int,
    applyBottom: Boolean,
    view: View,
    insets: WindowInsetsCompat
): WindowInsetsCompat {
    val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
    view.setPadding(
        paddingLeft + (if (applyLeft) systemBars.left else 0),
        paddingTop + (if (applyTop) systemBars.top else 0),
        paddingRight + (if (applyRight) systemBars.right else 0),
        paddingBottom + (if (applyBottom) systemBars.bottom else 0)
    )
    // The insets are returned unconsumed, so child views still receive the same insets.
    return insets
}

fun ComponentActivity.launchIntentForResult(intent: Intent, callback: (Int, Intent?) -> Unit) {
    val launcher = registerActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityResultCallback { result -> deliverResult(callback, result) }
    )
    try {
        launcher.launch(intent)
    } catch (e: Exception) {
        // A launch failure reaches the callback as Activity.RESULT_CANCELED with no data, and the
        // exception itself is not passed on.
        reportFailure(callback, e)
    }
}

private fun deliverResult(callback: (Int, Intent?) -> Unit, result: ActivityResult) {
    callback(result.resultCode, result.data)
}

private fun reportFailure(callback: (Int, Intent?) -> Unit, exception: Exception) {
    callback(Activity.RESULT_CANCELED, null)
}

private fun runWhenAttached(view: View) {
    if (view.isAttachedToWindow) {
        ViewCompat.requestApplyInsets(view)
        return
    }

    view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {
            // The listener removes itself first, so insets are requested only on the first attach.
            view.removeOnAttachStateChangeListener(this)
            ViewCompat.requestApplyInsets(view)
        }

        override fun onViewDetachedFromWindow(view: View) = Unit
    })
}
