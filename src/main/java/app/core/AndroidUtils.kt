/*
 * Helpers that go through the shared appContext to read resources, package and network state, plus
 * keyframe building, debug-only logging, guarded continuation resumes and toasts. The logging
 * helpers and isNetworkAvailable check isDebuggable(), so debuggable builds print logs and surface
 * errors that release builds keep quiet.
 */
package app.core

import android.animation.Keyframe
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.util.Arrays
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Spaces the keyframe fractions evenly from 0 to 1, and keyFrameValue computes each value from its
 * index, the count, start and end. For example, a count of 5 gives an interval of 0.25 and
 * fractions 0, 0.25, 0.5, 0.75 and 1.
 */
fun createKeyframes(
        count: Int,
        start: Float,
        end: Float,
        keyFrameValue: (Int, Int, Float, Float) -> Float
): Array<Keyframe> {
    // An even count throws IllegalArgumentException, so callers must pass an odd number of
    // keyframes.
    if (count % 2 == 0) {
        throw IllegalArgumentException("周期型动画关键帧总数量,必须为奇数")
    }
    val keyFrameIntervals = 1f / (count - 1)
    return Array(count) { index ->
        Keyframe.ofFloat(
                index * keyFrameIntervals,
                keyFrameValue(index, count, start, end)
        )
    }
}

/**
 * Returns true when getPackageInfo finds the package and false on NameNotFoundException.
 * packageName must be non-null, because a null throws NullPointerException, which is not caught.
 */
fun isPackageInstalled(packageName: String?): Boolean {
    return try {
        // API 33 and above use the PackageInfoFlags overload, and older levels use the int-flags
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.packageManager.getPackageInfo(packageName!!, PackageManager.PackageInfoFlags.of(0))
        } else {
            appContext.packageManager.getPackageInfo(packageName!!, 0)
        }
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

fun isGooglePlayInstalled(): Boolean = isPackageInstalled("com.android.vending")

fun dpToPx(dp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
            appContext.resources.displayMetrics)
}

fun dpToPxRounded(dp: Int): Int {
    var value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
            appContext.resources.displayMetrics)
    // Shifts the value 0.5 away from zero before truncating. For example, 2.2 px becomes 2.7 and
    // gives 2, 2.5 gives 3, and -2.2 gives -2.
    if (value > 0) {
        value += 0.5f
    } else if (value < 0) {
        value -= 0.5f
    }
    return value.toInt()
}

fun spToPx(sp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
            appContext.resources.displayMetrics)
}

fun getFormattedString(resId: Int, vararg formatArgs: Any?): String {
    return appContext.getString(resId, *formatArgs)
}

fun getStringArray(resId: Int): Array<String> {
    return appContext.resources.getStringArray(resId)
}

fun getCurrentTimeMillis(): Long {
    return System.currentTimeMillis()
}

@Suppress("DEPRECATION")
fun isNetworkAvailable(): Boolean {
    val connectivityManager = appContext.getSystemService(
            Context.CONNECTIVITY_SERVICE
    ) as? ConnectivityManager
    // Stays null when there is no ConnectivityManager or when a release build swallows an
    // exception, so the fallback below applies.
    var connected: Boolean? = null
    if (connectivityManager != null) {
        try {
            // No active network counts as not connected.
            connected = connectivityManager.activeNetworkInfo?.isConnected ?: false
        } catch (e: Exception) {
            // Debuggable builds rethrow so the failure shows up, and release builds leave
            // connected null.
            if (isDebuggable()) {
                throw e
            }
        }
    }
    // Treated as available when the state can't be read
    return connected ?: true
}

fun getColorCompat(resId: Int): Int {
    return ContextCompat.getColor(appContext, resId)
}

fun getDrawableCompat(resId: Int): Drawable {
    // Throws NullPointerException if the resource yields no drawable.
    return ContextCompat.getDrawable(appContext, resId)!!
}

fun getIntegerRes(resId: Int): Int {
    return appContext.resources.getInteger(resId)
}

/**
 * Writes only in debuggable builds, and Arrays.toString formats all arguments as one bracketed
 * list. For example, logDebug("T", 1, "x") logs "[1, x]".
 */
fun logDebug(tag: String, vararg msg: Any?) {
    if (isDebuggable()) {
        Log.d(tag, Arrays.toString(msg))
    }
}

fun logError(tag: String, vararg msg: Any?) {
    if (isDebuggable()) {
        Log.e(tag, Arrays.toString(msg))
    }
}

fun CancellableContinuation<Any?>.resumeSafely(value: Any?) {
    // Resumes only a continuation that is still active, so a cancelled or completed one is
    // skipped.
    if (isActive) {
        try {
            resume(value)
        } catch (e: Exception) {
            // Ignored: the continuation may already have been resumed
            isDebuggable()
        }
    }
}

fun showToast(text: String, duration: Int = Toast.LENGTH_SHORT) {
    // Toasts need a Looper on the calling thread, so on a thread without one the message is
    // dropped.
    if (Looper.myLooper() != null) {
        Toast.makeText(appContext, text, duration).show()
    }
}
