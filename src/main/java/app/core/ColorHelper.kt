/*
 * Colour helper: the same colour with its alpha set to a fraction (0..1) of full opacity.
 */
package app.core

import androidx.core.graphics.ColorUtils

object ColorHelper {
    fun withAlpha(color: Int, fraction: Float): Int = ColorUtils.setAlphaComponent(color, (fraction * 255).toInt())
}
