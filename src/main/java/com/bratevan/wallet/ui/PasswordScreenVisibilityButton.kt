/*
 * Draws an icon button that flips a shared show-password flag on each press. The icon and its
 * content description both read the same flag. While the password is shown, the button offers the
 * hide action (eye-off icon, pw_hide); while it is hidden, the button offers show. The class is
 * private, so only code in this file can construct it.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.bratevan.wallet.R
import com.bratevan.wallet.ui.theme.BratevanColors

private class PasswordScreenVisibilityButton(
    private val show: MutableState<Boolean>,
    private val colors: BratevanColors,
) {
    @Composable
    operator fun invoke() {
        // Password visibility toggle.
        IconButton(
            onClick = { show.value = !show.value },
            modifier = Modifier.size(44.dp),
        ) {
            Icon(
                painter = painterResource(if (show.value) R.drawable.ic_eye_off else R.drawable.ic_eye),
                contentDescription = tr(if (show.value) R.string.pw_hide else R.string.pw_show),
                modifier = Modifier.size(20.dp),
                tint = colors.sub,
            )
        }
    }
}
