package pl.valviria.app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import pl.valviria.app.MainActivity.UserSession

private suspend fun saveProfile(
    onUserSessionUpdate: (UserSession) -> Unit,
    updatedSession: UserSession,
    context: Context,
    tempNick: MutableState<String?>,
    tempUseOnlyNick: MutableState<Boolean>
) {
    // Updates the in-memory session first, then persists nick and flag under "kbpl_auth".
    onUserSessionUpdate(updatedSession)
    context.getSharedPreferences("kbpl_auth", Context.MODE_PRIVATE).edit()
        .putString("user_nick", tempNick.value)
        .putBoolean("user_use_only_nick", tempUseOnlyNick.value)
        .apply()
    Toast.makeText(context, "Profil zapisany!", Toast.LENGTH_SHORT).show()
}
