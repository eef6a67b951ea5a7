/*
 * Base application that publishes itself to AppHolder and increments the launch counter on each
 * start.
 */
package app.core

import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import app.core.AppState.launchAppTimes

abstract class BaseApplication : Application() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This is set before onCreate, so appContext can be read from then on.
        AppHolder.app = this
    }

    override fun onCreate() {
        super.onCreate()
        // The increment runs in a new coroutine, so it may finish after onCreate returns.
        CoroutineScope(Dispatchers.IO).launch {
            launchAppTimes = launchAppTimes + 1
        }
    }

    abstract fun track(event: String)
}
