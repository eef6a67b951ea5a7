/*
 * Helpers that reach resources, system services and build flags through appContext, plus keyframe
 * building, unit conversion, debug-only logging, guarded coroutine resumption and toasts. The
 * logging helpers check isDebuggable, so builds without the debuggable flag print nothing.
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
import androidx.annotation.ColorRes
import androidx.annotation.IntegerRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.core.AppState.appContext
import app.core.AppState.isDebuggable
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

object AppUtils {
fun createKeyframes(count: Int, startValue: Float, endValue: Float, keyFrameValue: (Int, Int, Float, Float) -> Number): Array<Keyframe> {
    // An odd count is required; the message says periodic animations need an odd number of
    // keyframes.
    require(count % 2 != 0){ "周期型动画关键帧总数量,必须为奇数" }
    // Keyframes are spread evenly over 0..1. A count of 5 gives a step of 0.25 and fractions 0,
    // 0.25, 0.5, 0.75 and 1.
    val fraction = (1f / count.dec())
    return Array(count) { Keyframe.ofFloat(fraction * it, keyFrameValue(it, count, startValue, endValue).toFloat()) }
}

fun dpToPx(value: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, appContext.resources.displayMetrics)
}

fun dpToPxRounded(value: Int): Int {
    var result = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), appContext.resources.displayMetrics)
    // Adds 0.5 away from zero and then truncates, so 2.4 px gives 2, 2.5 gives 3 and -2.4 gives
    // -2.
    result += if (result > 0) 0.5f else if (result < 0) -0.5f else 0f
    return result.toInt()
}

fun spToPx(value: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, appContext.resources.displayMetrics)
}

fun getStringFormatted(@StringRes resId: Int, vararg formatArgs: Any?): String {
    return appContext.getString(resId, *formatArgs)
}

fun getStringArray(resId: Int): Array<String> {
    return appContext.resources.getStringArray(resId)
}

fun currentTimeMillis(): Long {
    return System.currentTimeMillis()
}

fun isPackageInstalled(packageName: String?): Boolean {
    return try {
        // API 33 and newer use the PackageInfoFlags overload; older levels use the int-flag
        // overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.packageManager.getPackageInfo(packageName!!, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            appContext.packageManager.getPackageInfo(packageName!!, 0)
        }
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

fun isPlayStoreInstalled(): Boolean {
    return isPackageInstalled("com.android.vending")
}

fun isNetworkConnected(): Boolean {
    val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    // A missing ConnectivityManager counts as connected, and no active network info as not
    // connected. An exception is rethrown in debuggable builds and is otherwise treated as
    // connected.
    return try {
        manager?.let { it.activeNetworkInfo?.isConnected ?: false }
    } catch (e: Exception) {
        if (isDebuggable) throw e
        null
    } ?: true
}

fun getColor(@ColorRes id: Int): Int {
    return ContextCompat.getColor(appContext, id)
}

fun getDrawable(id: Int): Drawable {
    return ContextCompat.getDrawable(appContext, id)!!
}

fun getInteger(@IntegerRes id: Int): Int {
    return appContext.resources.getInteger(id)
}

fun logDebug(tag: String, vararg messages: Any) {
    if (!isDebuggable) return
    Log.d(tag, messages.contentToString())
}

fun logError(tag: String, vararg messages: Any) {
    if (!isDebuggable) return
    Log.e(tag, messages.contentToString())
}

fun <T> CancellableContinuation<T>.resumeSafely(value: T){
    // Resumes only while the continuation is active, and any exception from resume is dropped. A
    // cancelled or already resumed continuation is therefore left untouched.
    if (isActive){
        try {
            resume(value)
        } catch (e: Exception) {
            // failures while resuming are ignored
            isDebuggable
        }
    }
}

fun showToast(text: String, duration: Int = Toast.LENGTH_SHORT) {
    // Threads without a Looper return silently, because Toast.makeText needs one on the calling
    // thread.
    if (Looper.myLooper() == null) return

    Toast.makeText(appContext, text, duration).show()
}
}
