/*
 * Copies the session's nick and nick-only flag into the editable temporary states, overwriting any
 * unsaved edits.
 */
package pl.valviria.app

import androidx.compose.runtime.MutableState
import pl.valviria.app.MainActivity.UserSession

suspend fun loadTempFieldsFromSession(
    session: UserSession,
    tempNick: MutableState<String>,
    tempUseOnlyNick: MutableState<Boolean>
) {
    tempNick.value = session.nick
    tempUseOnlyNick.value = session.useOnlyNick
}
