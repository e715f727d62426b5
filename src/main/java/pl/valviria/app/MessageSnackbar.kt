/*
 * Shows a long snackbar for a new chat message and suspends until it is dismissed or its action is
 * tapped. Only tapping the action opens the chat screen, and it first selects the sender as the
 * chat target when a sender is given.
 */
package pl.valviria.app

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

/**
 * Show message snackbar when new chat message received
 */
suspend fun showMessageSnackbar(
    snackbarHostState: SnackbarHostState,
    title: String,
    sender: String?,
    navigateToScreen: (MainActivity.Screen) -> Unit,
    targetPilotForChat: MutableState<String?>
) {
    val result = snackbarHostState.showSnackbar(
        message = "Wiadomość od: $title",
        actionLabel = "ZOBACZ",
        withDismissAction = false,
        duration = SnackbarDuration.Long
    )
    if (result == SnackbarResult.ActionPerformed) {
        // A null or blank sender keeps whatever chat target was set before.
        if (!sender.isNullOrBlank()) targetPilotForChat.value = sender
        navigateToScreen(MainActivity.Screen.Chat)
    }
}
