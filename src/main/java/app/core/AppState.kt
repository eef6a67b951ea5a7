/*
 * Top-level app state read through the instance held by AppHolder: event tracking, the manifest's
 * debuggable flag, and a launch counter stored by PropertyDelegate with a default of 0.
 */
package app.core

import android.content.ContentResolver
import android.content.pm.ApplicationInfo
import delegate.PropertyDelegate

object AppState {
val appContext: BaseApplication by AppHolder

fun logEvent(event: String) {
    appContext.track(event)
}

val isDebuggable: Boolean
    get() = appContext.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

private val contentResolver: ContentResolver by lazy { appContext.contentResolver }

var launchAppTimes: Int by PropertyDelegate(0)
}
