/*
 * Runs fetchPrivateRooms for the given number and room state on the IO dispatcher, suspending
 * until it returns.
 */
package pl.valviria.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPrivateRooms(myNumer: String, rooms: MutableState<List<String>>) {
    withContext(Dispatchers.IO) {
        fetchPrivateRooms(myNumer, rooms)
    }
}
