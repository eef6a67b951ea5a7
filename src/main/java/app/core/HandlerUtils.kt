/*
 * Lazily created main-thread handler and thread counter, plus helpers that post or remove delayed
 * runnables, using the main handler by default.
 */
package app.core

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import java.util.concurrent.atomic.AtomicInteger

object HandlerUtils {
private fun createMainHandler() = Handler(Looper.getMainLooper())
private fun createLooperHandler() = createHandlerThread(true)
private fun createCounter() = AtomicInteger()

private val mainHandler by lazyOf { createMainHandler() }
private val looperHandler by lazyOf { createLooperHandler() }
private val threadCounter by lazyOf { createCounter() }

fun createHandlerThread(background: Boolean): Handler {
    // Thread names use a counter that starts at 0. Passing true picks THREAD_PRIORITY_BACKGROUND,
    // and false picks THREAD_PRIORITY_DEFAULT.
    val thread = HandlerThread("LooperThread-${threadCounter.getAndIncrement()}", if (background) Process.THREAD_PRIORITY_BACKGROUND else Process.THREAD_PRIORITY_DEFAULT)
    thread.start()
    // Waits until the started thread has prepared its looper.
    val looper = thread.looper
    return Handler(looper)
}

fun <T> lazyOf(initialize: () -> T): Lazy<T> {
    // NONE takes no lock, so a first access from several threads at once can run initialize more
    // than once.
    return lazy(LazyThreadSafetyMode.NONE, initialize)
}

fun postDelayed(r: Runnable, delay: Long, handler: Handler = mainHandler): Boolean {
    return handler.postDelayed(r, delay)
}

fun removeCallbacks(r: Runnable, handler: Handler = mainHandler) {
    handler.removeCallbacks(r)
}
}
