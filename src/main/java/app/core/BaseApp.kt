/*
 * Base Application that stores itself in AppHolder.app as soon as its base context is attached,
 * which is before onCreate, and then increments launchAppTimes on an IO coroutine during onCreate.
 */
package app.core

import android.app.Application
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class BaseApp : Application() {

    abstract fun trackEvent(action: String)

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        AppHolder.app = this
    }

    override fun onCreate() {
        super.onCreate()
        CoroutineScope(Dispatchers.IO).launch {
            launchAppTimes = launchAppTimes + 1
        }
    }

}
