/*
 * Draws a warning card that shows a saved address above the address the user typed, each in
 * monospace, with a box the user must tick to confirm the difference. The card keeps no state of
 * its own: the tick it shows is acked, and a tap only reports the new value through onAck.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.Tv

/**
 * Address-poisoning warning: the typed address [entered] looks like the [known] one without being
 * it. Sending stays blocked until the box is ticked; [onAck] gets the new tick state.
 */
@Composable
fun LookAlikeWarning(known: String, entered: String, acked: Boolean, onAck: (Boolean) -> Unit) {
    val c = Tv.c
    // clip comes before background, so the fill follows the rounded corners.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(c.badSoft)
            .padding(14.dp).testTag("lookalike"),
    ) {
        StatusLine(R.drawable.ic_warning, tr(R.string.lookalike_title), c.bad)
        Spacer(Modifier.height(6.dp))
        Text(tr(R.string.lookalike_body), color = c.text, fontSize = 13.sp, lineHeight = 20.sp)
        // The known address comes first and the entered one second, each under its own label.
        // Monospace, left-to-right text keeps characters in fixed columns, so the two addresses
        // can be compared character by character.
        for ((label, address) in listOf(R.string.lookalike_known to known, R.string.lookalike_you_entered to entered)) {
            Spacer(Modifier.height(10.dp))
            Text(tr(label), color = c.sub, fontSize = 12.sp)
            Text(address, color = c.text, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold, style = LtrText)
        }
        Spacer(Modifier.height(6.dp))
        // The whole row toggles. The Checkbox gets no handler, so it is drawn only, and a tap
        // anywhere on the row calls onAck with the opposite of acked.
        Row(
            Modifier.fillMaxWidth().toggleable(acked, role = Role.Checkbox, onValueChange = onAck)
                .testTag("lookalike_ack"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(acked, null, colors = CheckboxDefaults.colors(checkedColor = c.bad))
            Text(tr(R.string.lookalike_ack), color = c.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
