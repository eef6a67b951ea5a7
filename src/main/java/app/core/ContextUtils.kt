/*
 * View and drawable helpers: finding the hosting activity from a view's context, loading app
 * drawables, tinting and scaling.
 */
package app.core

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.fragment.app.FragmentActivity
import app.core.AppState.appContext

private val rect = Rect()

fun View.findActivity(): Activity? {
    var context = this.context
    // Walks the baseContext chain until an Activity appears. Reaching a context that is not a
    // ContextWrapper ends the search with null.
    while (context is ContextWrapper) {
        if (context is Activity) return context
        context = context.baseContext
    }
    return null
}

fun View.findComponentActivity(): ComponentActivity? {
    return findActivity() as? ComponentActivity
}

fun View.findFragmentActivity(): FragmentActivity? {
    return findActivity() as? FragmentActivity
}

fun getAppDrawable(id: Int):Drawable{
    return ContextCompat.getDrawable(appContext, id)!!
}

fun Drawable.tint(color: Int): Drawable {
    var wrappedDrawable = this
    // From API 26 the drawable is tinted in place and returned. Below that, a DrawableCompat
    // wrapper is tinted and returned instead, so callers must use the return value.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        wrappedDrawable.setTint(color)
    } else {
        wrappedDrawable = DrawableCompat.wrap(wrappedDrawable)
        DrawableCompat.setTint(wrappedDrawable, color)
    }
    return wrappedDrawable
}

fun Drawable.scale(scale: Float): Drawable {
    // Sizes are truncated, so an intrinsic width of 25 at scale 1.5 gives 37.
    setBounds(0, 0, (intrinsicWidth * scale).toInt(), (intrinsicHeight * scale).toInt())
    return this
}
