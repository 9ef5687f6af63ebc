/*
 * Lays out the content of a TV-style button inside a row: an optional leading icon, then bold,
 * centred text of at most two lines. The owner builds one instance with the icon resource, size
 * flag and label, then calls it with the RowScope as a composable. No state is kept between calls.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TvButtonContent(
    private val leading: Int?,
    private val small: Boolean,
    private val text: String,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // With a null resource id, neither the icon nor its spacer is drawn, so the text starts at
        // the row's edge.
        if (leading != null) {
            Icon(
                painter = painterResource(leading),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(
            text = text,
            fontSize = if (small) 15.sp else 16.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            lineHeight = 20.sp,
        )
    }
}
