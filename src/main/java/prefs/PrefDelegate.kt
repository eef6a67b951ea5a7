/*
 * Stores an Int, Long or Boolean property in the app's default SharedPreferences under the property's name.
 * Writes made between PrefBatch.begin() and PrefBatch.end() go out together in one edit.
 */
package prefs

import android.content.SharedPreferences
import android.preference.PreferenceManager
import app.core.AppState.appContext
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

private val prefs: SharedPreferences get() = PreferenceManager.getDefaultSharedPreferences(appContext)

/** The name BillingManager stores its Boolean flag under. */
typealias PreferenceDelegate = PrefDelegate<Boolean>

class PrefDelegate<T>(private val defaultValue: T) : ReadWriteProperty<Any?, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = when (defaultValue) {
        is Long -> prefs.getLong(property.name, defaultValue)
        is Boolean -> prefs.getBoolean(property.name, defaultValue)
        else -> prefs.getInt(property.name, defaultValue as Int)
    } as T

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        val editor = PrefBatch.editor ?: prefs.edit()
        when (value) {
            is Long -> editor.putLong(property.name, value)
            is Boolean -> editor.putBoolean(property.name, value)
            else -> editor.putInt(property.name, value as Int)
        }
        if (PrefBatch.editor == null) editor.apply()
    }
}

object PrefBatch {
    internal var editor: SharedPreferences.Editor? = null

    fun begin() {
        editor = prefs.edit()
    }

    fun end() {
        editor?.apply()
        editor = null
    }
}
