/*
 * Stores a Boolean property in the app's default SharedPreferences under the property's name.
 */
package prefs

import android.preference.PreferenceManager
import app.core.AppState.appContext
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PreferenceDelegate(private val defaultValue: Boolean) : ReadWriteProperty<Any?, Boolean> {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(appContext)

    override fun getValue(thisRef: Any?, property: KProperty<*>): Boolean =
        prefs.getBoolean(property.name, defaultValue)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Boolean) {
        prefs.edit().putBoolean(property.name, value).apply()
    }
}
