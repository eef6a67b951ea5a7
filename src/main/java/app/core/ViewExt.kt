/*
 * Finds the Activity that hosts a view by unwrapping its context chain, narrows it to
 * ComponentActivity or FragmentActivity, and loads, scales or tints drawables.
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

fun View.getComponentActivity(): ComponentActivity? {
    val activity = getActivity()
    return if (activity is ComponentActivity) {
        activity
    } else {
        null
    }
}

fun View.getFragmentActivity(): FragmentActivity? {
    val activity = getActivity()
    return if (activity is FragmentActivity) {
        activity
    } else {
        null
    }
}

fun View.getActivity(): Activity? {
    var mContext = context
    // Follows baseContext through each ContextWrapper until it reaches an Activity. It returns
    // null when the chain ends without one, for example at the application context.
    while (mContext is ContextWrapper) {
        if (mContext is Activity) {
            return mContext
        }
        mContext = mContext.baseContext
    }
    return null
}

fun getDrawableById(resId: Int): Drawable {
    return ContextCompat.getDrawable(appContext, resId)!!
}

/**
 * Sets the bounds to the intrinsic size times ratio, truncated. For example, 40x20 with ratio 1.5
 * gives 60x30. It changes the receiver and returns it.
 */
fun Drawable.scaleDrawable(ratio: Float): Drawable {
    setBounds(0, 0, (intrinsicWidth * ratio).toInt(),
            (intrinsicHeight * ratio).toInt())
    return this
}

fun Drawable.tintDrawable(color: Int): Drawable {
    // API 26 and above tint the receiver in place. Below that the drawable is wrapped, so callers
    // must use the returned drawable, which may be a different object.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        apply {
            setTint(color)
        }
    } else {
        DrawableCompat.wrap(this).apply {
            DrawableCompat.setTint(this, color)
        }
    }
}

private val tmpRect = Rect()
