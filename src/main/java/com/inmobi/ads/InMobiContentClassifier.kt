/*
 * Runs one content classification per classifier instance at a time and reports the outcome to a
 * listener through success or failure callbacks. classifyContent moves an atomic state from IDLE
 * to BUSY. It then checks SDK initialization, a feature flag and foreground state, and cleans the
 * input into plain ASCII strings. Only then does it hand a task to a shared slot and queue guarded
 * by ko.b. Each outcome goes first to gd.a with an event name and then to a block passed to jm0.a.
 * Most callbacks fire only if that block wins the BUSY to IDLE switch, so destroy, which sets
 * DESTROYED and drops the listener, silences late results.
 */
package com.inmobi.ads

import android.os.SystemClock
import com.inmobi.media.bn0
import com.inmobi.media.bo
import com.inmobi.media.core.config.models.IntelligenceConfig
import com.inmobi.media.eo
import com.inmobi.media.ew
import com.inmobi.media.gc
import com.inmobi.media.gd
import com.inmobi.media.gk
import com.inmobi.media.gr
import com.inmobi.media.jm0
import com.inmobi.media.jo
import com.inmobi.media.ko
import com.inmobi.media.lo
import com.inmobi.media.mo
import com.inmobi.media.o_2
import com.inmobi.media.rf0
import com.inmobi.media.sf0
import com.inmobi.media.sg0
import com.inmobi.media.tf0
import com.inmobi.media.xp
import com.inmobi.media.zv
import com.inmobi.sdk.InMobiSdk
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

class InMobiContentClassifier(
    listener: InMobiContentClassifierListener
) {
    /**
     * IDLE accepts a call, BUSY means one call is outstanding, and DESTROYED is final. Changes use
     * compareAndSet or getAndSet, so of two racing transitions only one takes effect.
     */
    private val state = AtomicReference(xp.IDLE)

    /**
     * Read again at each delivery and cleared by destroy, so no callback reaches the listener
     * after that.
     */
    private val listenerRef = AtomicReference<InMobiContentClassifierListener?>(listener)

    /**
     * Written when a call becomes BUSY and read in finishClassification to compute the success
     * duration.
     */
    @Volatile
    private var startTimeMillis: Long = 0

    companion object {
        /**
         * Takes up to itemLimit non-null items in order, then cleans and filters them. Skipped
         * items still use up slots. With itemLimit 2 and items [null, "Hi", "é", "ok"], only "Hi"
         * and "é" are taken, "é" is then filtered out, and the result is ["Hi"]. Returns null for
         * null content or when nothing survives.
         */
        private fun sanitizeContentItems(
            content: InMobiContent?,
            itemLimit: Int,
            characterLimit: Int
        ): List<String>? {
            content ?: return null
            val items = ArrayList<String>()
            val iterator = content.content.iterator()
            while (items.size < itemLimit && iterator.hasNext()) {
                val item = iterator.next() ?: continue
                items.add(item)
            }
            val sanitized = items
                .map { preparedText(it, characterLimit) }
                .filter { isSupportedText(it) }
            return sanitized.takeIf { it.isNotEmpty() }
        }

        /**
         * Rejects any character outside space to tilde other than tab, newline and carriage
         * return. It also needs at least one ASCII letter or digit, so "", "..." and "é" all give
         * false.
         */
        internal fun isSupportedText(text: String): Boolean {
            var containsSupportedCharacter = false
            text.forEach { character ->
                if (character !in ' '..'~' && character != '\t' && character != '\n' && character != '\r') {
                    return false
                }
                if (character in 'a'..'z' || character in 'A'..'Z' || character in '0'..'9') {
                    containsSupportedCharacter = true
                }
            }
            return containsSupportedCharacter
        }

        /**
         * Walks the text by code point, so a surrogate pair is kept or dropped whole. Invisible
         * formatting marks, emoji modifiers, non-ASCII OTHER_SYMBOL characters and non-space
         * controls are removed. Typographic quotes, dashes and the ellipsis become ASCII. Runs of
         * whitespace become one space, and there is never a leading one. For example, "  “Hi”\n\n
         * there…" with limit 10 gives "\"Hi\" there", because adding "..." would make 13
         * characters.
         */
        internal fun preparedText(
            text: String,
            characterLimit: Int
        ): String {
            var pendingSpace = false
            var index = 0
            var result = ""

            while (index < text.length) {
                val codePoint = text.codePointAt(index)
                val character = String(Character.toChars(codePoint))
                // The index moves by 2 for a supplementary code point and by 1 otherwise.
                index += character.length

                if (codePoint == 0x200D ||
                    codePoint == 0xFE0E ||
                    codePoint == 0xFE0F ||
                    codePoint == 0x20E3 ||
                    codePoint in 0xE0020..0xE007F ||
                    codePoint == 0x200B ||
                    codePoint == 0x200C ||
                    codePoint == 0x2060 ||
                    codePoint == 0xFEFF ||
                    codePoint == 0x00AD ||
                    codePoint in 0x1F3FB..0x1F3FF ||
                    (codePoint > 0x7F && Character.getType(codePoint).toByte() == Character.OTHER_SYMBOL) ||
                    Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint) && !Character.isSpaceChar(
                        codePoint
                    )
                ) {
                    continue
                }

                val replacement = when (codePoint) {
                    0x2019, 0x2018 -> "'"
                    0x201C, 0x201D -> "\""
                    0x2013, 0x2014 -> "-"
                    0x2026 -> "..."
                    else -> null
                }

                if (replacement != null) {
                    // A replacement that does not fit ends the text instead of being cut short.
                    if (result.length + replacement.length > characterLimit) break
                    result += replacement
                    pendingSpace = false
                    continue
                }

                if (Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint)) {
                    // Whitespace at the start, or right after an emitted space, adds nothing.
                    if (result.isEmpty() || pendingSpace) continue
                    if (result.length + 1 > characterLimit) break
                    result += ' '
                    pendingSpace = true
                    continue
                }

                // This breaks rather than skips, so nothing after the first overflowing character
                // is kept.
                if (result.length + character.length > characterLimit) break
                result += character
                pendingSpace = false
            }

            // Only the whitespace branch can leave a trailing space, and this removes it.
            while (result.isNotEmpty() && result.last() == ' ') {
                result = result.substring(0, result.length - 1)
            }
            return result
        }

        /**
         * Delivers unless the state is DESTROYED, and leaves the state alone, so a call already
         * BUSY stays BUSY. Exceptions from the listener are swallowed.
         */
        private fun notifyFailure(
            classifier: InMobiContentClassifier,
            errorCode: Int,
            message: String
        ) {
            if (classifier.state.get() === xp.DESTROYED) return
            classifier.listenerRef.get()?.let { listener ->
                try {
                    listener.onClassificationFailure(
                        classifier,
                        InMobiContentClassificationError(errorCode, message)
                    )
                } catch (_: Throwable) {
                }
            }
        }

        private fun notifyFailureIfBusy(
            classifier: InMobiContentClassifier,
            errorCode: Int,
            message: String
        ) {
            // Only the caller that switches BUSY back to IDLE delivers. After destroy or an
            // earlier delivery, nothing is sent.
            if (classifier.state.compareAndSet(xp.BUSY, xp.IDLE)) {
                classifier.listenerRef.get()?.let { listener ->
                    try {
                        listener.onClassificationFailure(
                            classifier,
                            InMobiContentClassificationError(errorCode, message)
                        )
                    } catch (_: Throwable) {
                    }
                }
            }
        }

        /**
         * The same BUSY to IDLE gate applies. An sf0 is delivered as success with its a, and an
         * rf0 as a failure built from its a and b. Any other tf0 resets the state without a
         * callback.
         */
        private fun resetAndDeliver(
            classifier: InMobiContentClassifier,
            result: tf0
        ) {
            if (classifier.state.compareAndSet(xp.BUSY, xp.IDLE)) {
                classifier.listenerRef.get()?.let { listener ->
                    try {
                        when (result) {
                            is sf0 -> {
                                listener.onClassificationSuccess(
                                    classifier,
                                    result.a
                                )
                            }

                            is rf0 -> {
                                listener.onClassificationFailure(
                                    classifier,
                                    InMobiContentClassificationError(
                                        result.a,
                                        result.b
                                    )
                                )
                            }
                        }
                    } catch (_: Throwable) {
                    }
                }
            }
        }

        /**
         * Static so Java callers can reach it. It sets mo.b and mo.c to new empty maps and mo.d to
         * lo.b while holding mo.a's lock.
         */
        @JvmStatic
        fun resetContext() {
            synchronized(mo.a) {
                mo.b = LinkedHashMap()
                mo.c = LinkedHashMap()
                mo.d = lo.b
            }
        }
    }

    init {
        if (InMobiSdk.isSDKInitialized()) {
            // When the SDK is not yet initialized, ew.a() is left to startClassification and
            // isReady, which call it after their own check.
            ew.a()
        }
    }

    fun classifyContent(content: InMobiContent?) {
        try {
            startClassification(content)
        } catch (_: Throwable) {
            // Like every reportError result, this is delivered only if the state is BUSY when the
            // jm0.a block runs.
            reportError(
                InMobiContentClassificationError.INTERNAL_ERROR,
                "An unexpected internal error occurred. Retry later."
            )
        }
    }

    fun destroy() {
        try {
            // getAndSet makes DESTROYED permanent. Later classifyContent calls return with no
            // callback, and pending deliveries lose their BUSY to IDLE switch.
            val previousState = state.getAndSet(xp.DESTROYED)
            listenerRef.set(null)
            // The extra event is sent only if a call was in flight and ko.a(this) returns true.
            if (previousState === xp.BUSY && ko.a(this)) {
                bn0.a(
                    "ContentClassificationFailure",
                    mapOf(
                        "errorCode" to 2757.toShort()
                    )
                )
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Checks run in this order: state switch, start time, SDK, feature flag, foreground, input.
     * Every failure after the switch goes through reportError, and the state returns to IDLE only
     * inside the block passed to jm0.a.
     */
    private fun startClassification(content: InMobiContent?) {
        if (!state.compareAndSet(xp.IDLE, xp.BUSY)) {
            // A call on a BUSY classifier still records the start event. A DESTROYED one returns
            // silently.
            if (state.get() !== xp.DESTROYED) {
                gd.a("ContentClassificationStart")
                rejectConcurrentCall()
            }
            return
        }

        startTimeMillis = SystemClock.elapsedRealtime()
        gd.a("ContentClassificationStart")

        if (!InMobiSdk.isSDKInitialized()) {
            reportError(
                InMobiContentClassificationError.SDK_NOT_INITIALIZED,
                "InMobi SDK is not initialized. Call InMobiSdk.init() and wait for it to complete before calling classifyContent()."
            )
            return
        }
        ew.a()

        val intelligenceConfig = gc.a
            .a(IntelligenceConfig::class.java).g()

        val configuration = intelligenceConfig.b()
        if (!configuration.h()) {
            reportError(
                InMobiContentClassificationError.FEATURE_DISABLED,
                "Content classification is not enabled for this app. Contact your InMobi account manager."
            )
            return
        }

        if (!sg0.e.get()) {
            reportError(
                InMobiContentClassificationError.APP_IN_BACKGROUND,
                "classifyContent() can only be called while the app is in the foreground."
            )
            return
        }

        // The item limit comes from f().b() and the per-item character limit from f().a().
        val sanitizedContent = sanitizeContentItems(
            content,
            configuration.f().b(),
            configuration.f().a()
        )
        // Null content, all-null items and all-unsupported text all end up here.
        if (content == null || sanitizedContent == null) {
            reportError(
                InMobiContentClassificationError.INVALID_INPUT,
                "No usable content. Provide at least one entry containing English letters or digits."
            )
            return
        }

        val onResult: (tf0) -> Unit = { result -> finishClassification(result) }
        ko.a()
        // The configuration is fetched again, and its d() and e() values are taken from this fresh
        // copy.
        val currentConfiguration = gc.a
            .a(IntelligenceConfig::class.java).g().b()
        val maxPending = currentConfiguration.d()
        val task = bo(this, content, sanitizedContent, onResult, currentConfiguration.e())

        // Runs the task when none is active, queues it while there is room, otherwise rejects it
        val started: Boolean? = synchronized(ko.b) {
            // The decision is made under ko.b's lock, and the launches below happen outside it.
            // For example, with maxPending 2, one active task and two queued, the next call gets
            // null.
            if (ko.c == null) {
                ko.c = task
                true
            } else {
                val pending = ko.d
                if (pending.size < maxPending) {
                    pending.addLast(task)
                    false
                } else {
                    null
                }
            }
        }

        when (started) {
            true -> {
                // Any job already held in task.g is cancelled before the task is launched with jo.
                task.g?.cancel()
                gr.j.launch(block = jo(task, null))
            }

            false -> {
                // The queued task keeps its job in task.g.
                task.g = gr.e.launch(block = eo(task, null))
            }

            null -> {
                // Passing through onResult means the rejection is recorded and delivered like any
                // other failure.
                onResult(
                    rf0(
                        InMobiContentClassificationError.ML_BUSY,
                        "Too many classification requests are pending. Retry later."
                    )
                )
            }
        }
    }

    private fun finishClassification(result: tf0) {
        when (result) {
            is sf0 -> {
                gd.a(
                    "ContentClassificationSuccess",
                    result.b,
                    null,
                    SystemClock.elapsedRealtime() - startTimeMillis,
                    null
                )
            }

            is rf0 -> {
                gd.a(
                    "ContentClassificationFailure",
                    result.c,
                    result.a,
                    null,
                    result.d
                )
            }
        }

        // Recording happens before delivery. Delivery happens only through the BUSY to IDLE gate.
        jm0.a { resetAndDeliver(this, result) }
    }

    /**
     * Uses notifyFailure so the running call keeps its BUSY state and still gets its own result.
     */
    private fun rejectConcurrentCall() {
        gd.a(
            "ContentClassificationFailure",
            null,
            InMobiContentClassificationError.ML_BUSY,
            null,
            null
        )

        jm0.a {
            notifyFailure(
                this,
                InMobiContentClassificationError.ML_BUSY,
                "A classifyContent() call is already in progress on this classifier. Wait for its callback before calling again."
            )
        }
    }

    /**
     * Used for failures found before a task exists. The failure is recorded with no duration, then
     * delivered if the call is still BUSY.
     */
    private fun reportError(
        errorCode: Int,
        message: String
    ) {
        gd.a(
            "ContentClassificationFailure",
            null,
            errorCode,
            null,
            null
        )

        jm0.a { notifyFailureIfBusy(this, errorCode, message) }
    }

    /**
     * Returns true along one of two paths and never starts a classification. The first needs i()
     * and gk.e. The second needs j(), zv.c(), a false zv.b, and the named resource in o_2.a's d
     * map.
     */
    fun isReady(): Boolean {
        if (!InMobiSdk.isSDKInitialized()) return false
        ew.a()
        val configuration = gc.a
            .a(IntelligenceConfig::class.java).g().b()

        if (configuration.i()) {
            val available = gk.e
            if (available.value) {
                val recentlyChecked: Boolean
                if (!available.value) {
                    recentlyChecked = false
                } else {
                    // Last check lies within the past 15 minutes
                    recentlyChecked = !gk.c && gk.d > 0L && SystemClock.elapsedRealtime() - gk.d < 900000L
                    if (!recentlyChecked && !gk.c) {
                        gk.d()
                    }
                }
                if (recentlyChecked) return true
            }
        }

        if (configuration.j() && zv.c() && !zv.b) {
            val resources = try {
                o_2.a
            } catch (_: Throwable) {
                null
            }
            if (resources?.d?.containsKey("InMobius-Taxon.resources.json") == true) return true
        }

        return false
    }
}
