package com.bratevan.wallet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.ui.theme.Tv

// Draws a labelled row with trailing content above a thin divider.
@Composable
private fun DetailRow(text: String, content: @Composable () -> Unit) {
    val c = Tv.c
    Row(
        Modifier.fillMaxWidth().height(56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f makes the label take whatever width the trailing content leaves, pushing that
        // content to the end; the 12dp end padding keeps the two apart.
        Text(
            text,
            modifier = Modifier.weight(1f).padding(end = 12.dp),
            color = c.sub,
            fontSize = 14.sp
        )
        content()
    }
    // This sits outside the Row so the divider is not placed beside the label, but follows the row
    // in the caller's layout.
    Box(Modifier.fillMaxWidth().height(1.dp).background(c.line))
}
