/*
 * Shows text on one line, shortened with MiddleEllipsis.fit so it fits the width its container
 * allows. BoxWithConstraints supplies the width in pixels, a text measurer checks each candidate
 * string in the same style the Text draws with, and the chosen string is cached until the text,
 * width or style changes.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.TextUnit

import com.bratevan.wallet.chain.MiddleEllipsis

/**
 * Single-line text that is shortened in the middle via [MiddleEllipsis] so that it fits
 * the available width, measured with the given [color], [fontSize] and [fontWeight].
 */
@Composable
fun MiddleEllipsisText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
) {
    // Built from the same arguments passed to Text below, so measured widths match what is drawn.
    val style = TextStyle(color = color, fontSize = fontSize, fontWeight = fontWeight)
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        val maxWidth = constraints.maxWidth
        val shown = remember(text, maxWidth, style) {
            // An unbounded width gives no limit to measure against, so the full text is shown.
            if (maxWidth == Constraints.Infinity) text
            else MiddleEllipsis.fit(text) {
                // A candidate passes when, laid out unwrapped on one line, it is no wider than
                // maxWidth.
                measurer.measure(it, style, softWrap = false, maxLines = 1).size.width <= maxWidth
            }
        }
        // If the shown string is still wider than the space, Text's own end ellipsis trims it.
        Text(
            text = shown,
            color = color,
            fontSize = fontSize,
            fontWeight = fontWeight,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}
