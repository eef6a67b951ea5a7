/*
 * Builds styled text run by run: with/appendRich start it with a first run, nextAppendRich adds
 * runs, and each run's style block may set its size (dp), colour and boldness, applied as spans.
 * applyTo sets the result on a TextView.
 */
package richtext

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.widget.TextView

class RichText private constructor() {
    private val builder = SpannableStringBuilder()

    class Style {
        internal var size: Float? = null
        internal var color: Int? = null
        internal var bold = false

        fun textSize(sp: Float) { size = sp }
        fun textColor(color: Int) { this.color = color }
        fun bold(bold: Boolean) { this.bold = bold }
    }

    fun nextAppendRich(text: CharSequence, style: (Style.() -> Unit)? = null): RichText {
        val start = builder.length
        builder.append(text)
        val s = Style().also { style?.invoke(it) }
        val end = builder.length
        s.size?.let { builder.setSpan(AbsoluteSizeSpan(it.toInt(), true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        s.color?.let { builder.setSpan(ForegroundColorSpan(it), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
        if (s.bold) builder.setSpan(StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return this
    }

    fun applyTo(view: TextView) {
        view.text = builder
    }

    companion object {
        fun appendRich(text: CharSequence) = RichText().nextAppendRich(text)

        fun with(text: CharSequence, style: (Style.() -> Unit)? = null) = RichText().nextAppendRich(text, style)
    }
}
