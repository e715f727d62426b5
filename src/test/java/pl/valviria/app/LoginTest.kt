/*
 * Covers sign-in flows: PIN login, member activation by an e-mailed code, PN registration and
 * e-mail/password login, PIN change, account deletion and logout. Each test checks the UI,
 * activity.userSession and the kbpl_auth preferences, which let a session survive recreation.
 * Where the UI alone proves too little, a test asks ClubServer directly through post.
 */
package pl.valviria.app

import android.content.Context
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.valviria.app.MainActivity.UserRole
import pl.valviria.app.stubs.ClubServer

class LoginTest : AppTestBase() {
    /**
     * Preferences where the session's number, PIN and nick are read back by the assertions.
     */
    private fun auth() = activity.getSharedPreferences("kbpl_auth", Context.MODE_PRIVATE)

    @Test fun splashThenLoginThenSavedSessionThenLogout() {
        compose.onNodeWithText("ValviRia Polska").assertExists()
        login("OZ1001")
        assertEquals("OZ1001", auth().getString("user_numer", null))
        // Recreation drops in-memory state, so the greeting afterwards shows the session was
        // restored from the stored number.
        compose.activityRule.scenario.recreate()
        waitFor("Witaj, Jan Kowalski (OZ1001)")
        tap("Wyloguj")
        waitFor("Logowanie")
        assertNull(auth().getString("user_numer", null))
    }

    @Test fun wrongPinShowsServerMessageAndStays() {
        // After activate with PIN 1234, the PIN 9999 is wrong for an existing account, and the
        // toast carries the refusal text.
        activate("OZ1001", "1234")
        waitFor("Logowanie")
        type("Numer", "OZ1001")
        type("PIN", "9999")
        tap("Zaloguj")
        waitToast("Błędny numer lub PIN")
        assertNull(activity.userSession.value)
        compose.onNodeWithText("Zaloguj").assertExists()
    }

    @Test fun memberActivationWithCodeAndNewPin() {
        waitFor("Logowanie")
        tap("Aktywacja")
        type("Numer klubowy", "OZ1002")
        type("Imię i nazwisko", "Anna Nowak")
        type("E-mail", "anna.nowak@buggy-club.example")
        // The code is requested only after globalPilots has loaded, so the form is checked against
        // a filled pilot list.
        waitUntil { activity.globalPilots.value.isNotEmpty() }
        tap("Wyślij kod")
        waitFor("Kod z e-maila")
        // The code is read from ClubServer, which keeps the last code sent to each address; !!
        // fails the test if none was sent.
        type("Kod z e-maila", ClubServer.lastCode("anna.nowak@buggy-club.example")!!)
        type("Nowy PIN", "4321")
        tap("Potwierdź")
        waitFor("Witaj, Anna Nowak (OZ1002)")
        assertEquals(UserRole.PILOT, activity.userSession.value!!.role)
        assertEquals("4321", ClubServer.account("OZ1002")!!.pin)
    }

    @Test fun pnRegistrationThenLoginWithEmailAndPassword() {
        waitFor("Logowanie")
        tap("Nowy PN")
        type("Imię i nazwisko", "Ewa Lis")
        type("E-mail", "ewa@mail.example")
        type("Województwo", "pomorskie")
        type("Miejscowość", "Hel")
        tap("Wyślij kod")
        waitFor("Kod z e-maila")
        type("Kod z e-maila", ClubServer.lastCode("ewa@mail.example")!!)
        type("Nowe hasło", "haslo1")
        tap("Potwierdź")
        // The new account gets number OZ9001, and the next line expects the UNAFFILIATED role
        // rather than PILOT.
        waitFor("Witaj, Ewa Lis (OZ9001)")
        assertEquals(UserRole.UNAFFILIATED, activity.userSession.value!!.role)

        tap("Wyloguj")
        waitFor("Logowanie")
        tap("Logowanie PN")
        type("E-mail", "ewa@mail.example")
        type("Hasło", "zle-haslo")
        tap("Zaloguj PN")
        waitToast("Błędny e-mail lub hasło")
        compose.onNodeWithText("Hasło").assertExists()
        // Sets a nick with use_only_nick on the server, outside the app, with the password in the
        // pin field. The next login must then take the nick from the server and show it instead of
        // the full name.
        post("update-profile", JSONObject().put("numer_pl", "OZ9001").put("pin", "haslo1").put("nick", "Lisek").put("use_only_nick", true))
        // The field still holds the rejected password, so it is cleared before the right one is
        // typed.
        compose.onNodeWithText("Hasło").performTextClearance()
        type("Hasło", "haslo1")
        tap("Zaloguj PN")
        waitFor("Witaj, Lisek (OZ9001)")
        assertEquals("Lisek", auth().getString("user_nick", null))
    }

    @Test fun changePinThenOnlyTheNewOneLogsIn() {
        login("OZ1003", "1111")
        open(MainActivity.Screen.Profile)
        tap("Zmień PIN")
        typeInDialog("Stary PIN", "1111")
        typeInDialog("Nowy PIN", "2222")
        tapInDialog("Zmień")
        waitToast("Hasło/PIN zmienione!")
        compose.onNodeWithText("Stary PIN").assertDoesNotExist()
        // Checks the change on ClubServer directly: the old PIN is refused, the new one accepted,
        // and the stored PIN follows.
        assertFalse(post("pilot-login", JSONObject().put("numer_pl", "OZ1003").put("pin", "1111")).optBoolean("success"))
        assertTrue(post("pilot-login", JSONObject().put("numer_pl", "OZ1003").put("pin", "2222")).optBoolean("success"))
        assertEquals("2222", auth().getString("user_pin", null))
    }

    @Test fun deleteAccountLogsOutAndTheAccountCannotLogIn() {
        loginPn("Olek Kos", "olek@mail.example")
        open(MainActivity.Screen.Profile)
        // One injected failure makes the first delete request fail. The session must survive it,
        // and the second confirmation then goes through.
        ClubServer.outages["pn-delete"] = 1
        tap("Usuń konto")
        tapInDialog("Usuń")
        waitToast("Błąd sieci podczas usuwania konta.")
        assertEquals("OZ9001", activity.userSession.value!!.numerPl)
        tapInDialog("Usuń")
        waitFor("Logowanie")
        waitToast("Konto zostało usunięte.")
        // Once the account is gone, pn-login with these credentials is refused.
        assertFalse(post("pn-login", JSONObject().put("email", "olek@mail.example").put("password", "pass1")).optBoolean("success"))
    }
}
