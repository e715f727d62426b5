/*
 * Refreshes the chat after an image is sent. It waits briefly, loads the messages off the main
 * thread and publishes them to the Compose state. It then jumps the list to its first item and
 * shows a confirmation toast.
 */
package pl.valviria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// WRAPPER: Odświeżenie czatu + przewinięcie na początek listy + komunikat
suspend fun fetchAndShowImage(
    activity: MainActivity,
    myNumber: String,
    targetNumber: String,
    listState: LazyListState,
    context: Context,
    messages: MutableState<List<MainActivity.ChatMsg>>
) {
    delay(300) // krótkie opóźnienie przed pobraniem wiadomości
    // The fetch runs on the IO dispatcher. The function then resumes on the caller's dispatcher
    // before it writes the state and scrolls.
    val fetched = withContext(Dispatchers.IO) { fetchMessagesWPAsync(myNumber, targetNumber) }
    messages.value = fetched
    listState.scrollToItem(0, 0) // na początek listy
    Toast.makeText(context, "Wysłano zdjęcie!", Toast.LENGTH_SHORT).show()
}
