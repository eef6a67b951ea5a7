/*
 * Makes the status bar transparent with content drawn under it, pads a view by the status bar
 * height, and starts an Intent for a result that is delivered to a plain resultCode and data
 * callback.
 */
package app.core

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import app.core.AppGlobals.getStatusBarHeight

@Suppress("DEPRECATION")
fun Activity.makeStatusBarTransparent() {
    val currentWindow = window
    if (currentWindow != null) {
        currentWindow.addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        currentWindow.clearFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
        )
        // Lets the layout extend under the status bar while keeping insets stable.
        currentWindow.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        // Required for statusBarColor to be applied.
        currentWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        currentWindow.statusBarColor = Color.TRANSPARENT
    }
}

fun View.applyStatusBarPadding() {
    // Left, right and bottom padding are reset to 0.
    setPadding(0, getStatusBarHeight(), 0, 0)
}

fun ComponentActivity.launchForResult(
        intent: Intent,
        callback: (resultCode: Int, data: Intent?) -> Unit
) {
    // Each call registers a new launcher, which registerForResult unregisters on ON_DESTROY.
    registerForResult(ActivityResultContracts.StartActivityForResult()) { result ->
        callback(result.resultCode, result.data)
    }.run {
        try {
            this.launch(intent)
        } catch (e: Exception) {
            // A launch that throws, for example when no activity handles the intent, is reported
            // as RESULT_CANCELED with null data.
            callback(Activity.RESULT_CANCELED, null)
        }
    }
}
