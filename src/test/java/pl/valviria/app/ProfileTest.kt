/*
 * Covers the profile screen: nick and its toggle, garage photos and kites, ASP guardians and
 * phones, and the ASP test. Each test edits fields through the UI. It then checks the toast,
 * activity.userSession, the preferences and, where relevant, ClubServer.
 */
package pl.valviria.app

import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import pl.valviria.app.MainActivity.Screen
import pl.valviria.app.stubs.ClubServer

class ProfileTest : AppTestBase() {
    private fun settings() = activity.getSharedPreferences("kbpl_settings", Context.MODE_PRIVATE)

    @Test fun profileShowsPilotsAndOwnLinkAndSavesNick() {
        login("OZ1001")
        open(Screen.Profile)
        // The count shown matches the four pilots ClubServer knows.
        waitFor("Pilotów w bazie: 4")
        waitFor("Mój profil: https://wingsite.example/pilot/oz1001")
        type("Nick", "Jasiek")
        // onNode requires exactly one toggleable node; scrolling first brings it into view so the
        // click lands.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        tap("Zapisz profil")
        waitToast("Profil zapisany!")
        // The nick must reach the display name, the stored session and the server account alike.
        assertEquals("Jasiek", activity.userSession.value!!.displayName)
        assertEquals("Jasiek", activity.getSharedPreferences("kbpl_auth", Context.MODE_PRIVATE).getString("user_nick", null))
        assertEquals("Jasiek", ClubServer.account("OZ1001")!!.nick)

        // The PIN changed on another phone: the server refuses, the session keeps its nick.
        post("change-pin", JSONObject().put("numer_pl", "OZ1001").put("old_pin", "1234").put("new_pin", "5678"))
        // Clears the previous nick so the field holds only the new one.
        compose.onNodeWithText("Nick").performTextClearance()
        type("Nick", "Inny")
        tap("Zapisz profil")
        waitToast("Brak autoryzacji! Wyloguj się i zaloguj ponownie.")
        // The refused save must leave the session's nick as it was.
        assertEquals("Jasiek", activity.userSession.value!!.nick)
    }

    @Test fun garagePhotosAndKitesAreSavedAndLoadedBack() {
        login("OZ1002")
        open(Screen.Profile)
        // Lets the garage finish loading before any edits are made.
        waitUntil { compose.onAllNodesWithText("Wczytywanie garażu…").fetchSemanticsNodes().isEmpty() }
        tap("Wybierz zdjęcia")
        answerPicker(pickedImage("a"), pickedImage("b"))
        waitFor("Zdjęć: 2")
        type("Latawce", "Flysurfer 9m")
        tap("Zapisz garaż")
        waitToast("Garaż zaktualizowany w bazie!")
        // Leaving and reopening the profile loads the garage again, so the counts below show that
        // it was saved.
        tap("Menu")
        open(Screen.Profile)
        waitFor("Zdjęć: 2")
        waitFor("Flysurfer 9m")
    }

    @Test fun pnGuardianOutsideTheClubIsRefusedAndAValidSetIsKept() {
        loginPn("Ewa Lis", "ewa@mail.example")
        open(Screen.Profile)
        type("Opiekun 1", "OZ7777")
        tap("Zapisz ASP")
        // OZ7777 is not a known pilot, so the save is refused and nothing is written under
        // asp_guardians.
        waitToast("Nie znaleziono w bazie: OZ7777")
        assertNull(settings().getString("asp_guardians", null))

        compose.onNodeWithText("Opiekun 1").performTextClearance()
        type("Opiekun 1", "OZ1002")
        type("Telefony ASP", "600100200")
        tap("Zapisz ASP")
        waitToast("Zapisano konfigurację ASP pomyślnie!")
        // Guardians are stored as a string; after recreation the session holds them as a list.
        assertEquals("OZ1002", settings().getString("asp_guardians", null))
        compose.activityRule.scenario.recreate()
        waitFor("Witaj", substring = true)
        assertEquals(listOf("OZ1002"), activity.userSession.value!!.aspGuardians)
        assertEquals("600100200", activity.userSession.value!!.aspPhones)
    }

    @Test fun aspTestReachesTheServerWithTheGuardians() {
        login("OZ1003")
        open(Screen.Profile)
        // Only the filled slot is sent: slot 3 ends up at index 0 of the alarm's guardians.
        type("Opiekun 3", "OZ1004")
        tap("Zapisz ASP")
        waitToast("Zapisano konfigurację ASP pomyślnie!")
        tap("Test ASP")
        waitToast("Wysłano test do opiekunów!")
        val alarm = ClubServer.alarms.single()
        assertEquals("OZ1004", alarm.getJSONArray("guardians").getString(0))
        // An alarm sent by the test button is marked as not an emergency.
        assertFalse(alarm.getBoolean("is_emergency"))
        assertEquals("OZ1003", alarm.getString("numer_pl"))
    }
}
