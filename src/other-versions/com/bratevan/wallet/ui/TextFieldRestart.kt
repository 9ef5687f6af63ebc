/*
 * Holds every argument of one text-field call so the composition can run that call again later.
 * Invoking the object with a composer and an int passes all captured values back to
 * componentsTextField unchanged.
 */
package com.bratevan.wallet.ui

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation

/** Restart lambda of the text field: re-runs it with the captured arguments and flags. */
class TextFieldRestart(
    val text: String,
    val onValueChange: (String) -> Unit,
    val modifier: Modifier,
    val hint: String,
    val enabled: Boolean,
    val readOnly: Boolean,
    val lines: Int,
    val keyboardOptions: KeyboardOptions,
    val visualTransformation: VisualTransformation,
    val textStyle: TextStyle,
    val label: @Composable (() -> Unit),
    val changed: Int,
    val changed1: Int,
    val defaults: Int,
) : Function2<Composer?, Int, Unit> {
    /**
     * The incoming composer and force value go last, after the three stored flag ints, so each
     * re-run gets the same inputs as the first call.
     */
    override fun invoke(composer: Composer?, force: Int) {
        componentsTextField(
            text,
            onValueChange,
            modifier,
            hint,
            enabled,
            readOnly,
            lines,
            keyboardOptions,
            visualTransformation,
            textStyle,
            label,
            changed,
            changed1,
            defaults,
            composer,
            force
        )
    }
}
