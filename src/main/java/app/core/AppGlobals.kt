package app.core

import android.content.pm.ApplicationInfo
import j3.a_2

/**
 * Each read goes through AppHolder.getValue and returns the current AppHolder.app.
 */
val appContext: BaseApp by AppHolder

private val resolverLazy = lazy {
    appContext.contentResolver
}

private val launchTimesStore = a_2(0)

var launchAppTimes: Int by launchTimesStore

/**
 * Gates debug logging, toasts aside, and the rethrow in isNetworkAvailable.
 */
fun isDebuggable(): Boolean {
    return (0 != appContext.applicationInfo.flags and
            ApplicationInfo.FLAG_DEBUGGABLE)
}

fun getStatusBarHeight(): Int {
    val currentApp = appContext
    val resources = currentApp.resources
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    // getIdentifier returns 0 when the platform dimen is absent, so the height falls back to 0.
    return if (resourceId != 0) {
        resources.getDimensionPixelSize(resourceId)
    } else {
        0
    }
}

fun trackEvent(event: String) {
    val biz = appContext
    biz.trackEvent(event)
}
