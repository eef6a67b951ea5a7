/*
 * Stores an Int property in the app's default SharedPreferences under the property's name.
 */
package delegate

import android.preference.PreferenceManager
import app.core.AppState.appContext
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class PropertyDelegate(private val defaultValue: Int) : ReadWriteProperty<Any?, Int> {
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(appContext)

    override fun getValue(thisRef: Any?, property: KProperty<*>): Int =
        prefs.getInt(property.name, defaultValue)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) {
        prefs.edit().putInt(property.name, value).apply()
    }
}
