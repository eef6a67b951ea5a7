/*
 * Holds a lazily created main-thread Handler and a background worker Handler. Posting and removal
 * default to the main one. Every newLooperHandler call starts another HandlerThread.
 */
package app.core

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import java.util.concurrent.atomic.AtomicInteger

private val mainHandler by newLazy { Handler(Looper.getMainLooper()) }

private val workerHandler by newLazy { newLooperHandler(true) }

fun newLooperHandler(isBackground: Boolean): Handler {
    val targetThreadPriority = if (isBackground) {
        Process.THREAD_PRIORITY_BACKGROUND
    } else {
        Process.THREAD_PRIORITY_DEFAULT
    }
    // Names come from a shared counter, giving LooperThread-0, LooperThread-1 and so on.
    val handlerThread = HandlerThread("LooperThread-" + threadCounter.getAndIncrement(), targetThreadPriority)
    // The thread must be started before its looper is read, because the looper exists only once
    // the thread has prepared it.
    handlerThread.start()
    return Handler(handlerThread.looper)
}

fun postDelayed(r: Runnable, milliseconds: Long, handler: Handler = mainHandler) =
        handler.postDelayed(r, milliseconds)

fun removeCallbacks(r: Runnable, handler: Handler = mainHandler) =
        handler.removeCallbacks(r)

/**
 * LazyThreadSafetyMode.NONE adds no locking, so concurrent first reads can run the initializer
 * more than once.
 */
fun <T> newLazy(initialize: () -> T): Lazy<T> {
    return lazy(LazyThreadSafetyMode.NONE, initialize)
}

private val threadCounter by newLazy { AtomicInteger() }
