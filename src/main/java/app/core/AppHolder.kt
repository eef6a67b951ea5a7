/*
 * Holds the application instance and serves it as a read-only property delegate.
 */
package app.core

import kotlin.reflect.KProperty

internal object AppHolder {
    lateinit var app: BaseApplication

    operator fun getValue(thisRef: Any?, property: KProperty<*>): BaseApplication {
        return app
    }
}
