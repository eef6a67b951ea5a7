/*
 * Reads the debuggable flag and the status bar height through the application context, and
 * forwards tracked events to AppState.
 */
package app.core

import android.content.pm.ApplicationInfo

/**
 * Each read goes through AppState, which returns the current AppHolder.app.
 */
object AppGlobals {
private val appContext get() = AppState.appContext

fun isDebuggable(): Boolean {
    return (0 != appContext.applicationInfo.flags and
            ApplicationInfo.FLAG_DEBUGGABLE)
}

fun getStatusBarHeight(): Int {
    val resources = appContext.resources
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    // Returns 0 when the platform defines no status_bar_height dimen.
    return if (resourceId != 0) {
        resources.getDimensionPixelSize(resourceId)
    } else {
        0
    }
}

fun trackEvent(event: String) {
    AppState.logEvent(event)
}
}
