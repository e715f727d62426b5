/*
 * Validates the ASP guardian IDs the user entered. Only when every checked ID passes does it save
 * them, with the phone list, to shared preferences and pass an updated session to the caller. Each
 * checked ID is normalised and then sent to validatePnGuardianOnServer. The first rejection stops
 * the loop with a toast. The isSavingAsp flag is cleared at the end whether or not the save
 * happened.
 */
package pl.valviria.app

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.Locale

internal suspend fun saveAspConfig(
    isUnaffiliated: Boolean,
    context: Context,
    activity: MainActivity,
    prefs: SharedPreferences,
    onUserSessionUpdate: (MainActivity.UserSession) -> Unit,
    session: MainActivity.UserSession,
    g1: MutableState<String>,
    g2: MutableState<String>,
    g3: MutableState<String>,
    phones: MutableState<String>,
    isSavingAsp: MutableState<Boolean>,
) {
    // WALIDACJA (Sprawdzamy po kolei, wypełnione pola)
    var isValid = true
    // Only non-blank fields are collected, so empty slots never fail validation.
    val fieldsToValidate = mutableListOf<String>()

    // When the user is not unaffiliated, g1 and g2 are not checked here, but they are still
    // included in the saved list below.
    if (isUnaffiliated) {
        // Niezrzeszony - 3 paski
        if (g1.value.isNotBlank()) fieldsToValidate.add(g1.value)
        if (g2.value.isNotBlank()) fieldsToValidate.add(g2.value)
        if (g3.value.isNotBlank()) fieldsToValidate.add(g3.value)
    } else {
        // Zrzeszony - tylko 3 pasek
        if (g3.value.isNotBlank()) fieldsToValidate.add(g3.value)
    }

    for (rawId in fieldsToValidate) {
        // Case and spaces are removed before the prefix check, so "oz 12 3" becomes "OZ123" and
        // passes it.
        val id = rawId.uppercase(Locale.getDefault()).replace(" ", "")
        if (id.startsWith("OZ")) {
            val resultPair = validatePnGuardianOnServer(id)
            if (resultPair.first) {
                Toast.makeText(context, "Dodano opiekuna: ${resultPair.second} ($id)", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, "Nie znaleziono w bazie: $id", Toast.LENGTH_LONG).show()
                isValid = false
                break
            }
        } else {
            Toast.makeText(context, "Opiekun ręczny musi mieć numer w formacie OZxxxxx!", Toast.LENGTH_SHORT).show()
            isValid = false
            break
        }
    }

    if (isValid) {
        // The raw field values are saved, not the normalised IDs. With g1 "OZ1", g2 blank and g3
        // "OZ3", the stored string is "OZ1,OZ3".
        val newGuardians = listOf(g1.value, g2.value, g3.value).filter { it.isNotBlank() }

        prefs.edit()
            .putString("asp_guardians", newGuardians.joinToString(","))
            .putString("asp_phones", phones.value)
            .apply()

        onUserSessionUpdate(session.copy(aspGuardians = newGuardians, aspPhones = phones.value))
        Toast.makeText(context, "Zapisano konfigurację ASP pomyślnie!", Toast.LENGTH_SHORT).show()
    }
    isSavingAsp.value = false
}
