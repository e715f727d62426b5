package pl.valviria.app

import androidx.compose.foundation.lazy.LazyListState

// Helper: przewija listę na początek, potem wysyła wiadomość
suspend fun scrollAndSendMessage(
    activity: MainActivity,
    listState: LazyListState,
    myNumber: String,
    targetNumber: String,
    textToSend: String
) {
    // Scrolling finishes before the send starts, so the list is already at index 0 with no offset
    // when the new message lands.
    listState.scrollToItem(0, 0) // na początek listy
    activity.sendMessageToWPAsync(myNumber, targetNumber, textToSend, "")
}
