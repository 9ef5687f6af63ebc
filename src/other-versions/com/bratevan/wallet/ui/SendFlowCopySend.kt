package com.bratevan.wallet.ui

// Another version's send-draft helpers: Screen.Send has no amount or note
// field here. Nothing calls them; this file stays out of the build.

private fun readAmount(amount: androidx.compose.runtime.MutableState<String>): String = amount.value

private fun readNote(note: androidx.compose.runtime.MutableState<String>): String = note.value

private fun copySend(send: Screen.Send, amount: androidx.compose.runtime.MutableState<String>, note: androidx.compose.runtime.MutableState<String>): Screen.Send {
    // Copies the current amount and note text into the screen state; other fields keep their
    // values.
    return send.copy(amount = readAmount(amount), note = readNote(note))
}
