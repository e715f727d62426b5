/*
 * Runs the chat screens against ClubServer. Messages are seeded over HTTP with say, a pilot logs
 * in, and the test taps through the UI. It then checks both what the screen shows and what
 * ClubServer holds. The three tests cover a private room with a reply, the rooms list with a
 * confirmed deletion, and a photo that is sent and then opened full screen.
 */
package pl.valviria.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pl.valviria.app.MainActivity.Screen
import pl.valviria.app.stubs.ClubServer

class ChatTest : AppTestBase() {
    /**
     * Posts one message from one pilot number to another, with the image field left empty.
     */
    private fun say(from: String, to: String, text: String) =
        post("chat", JSONObject().put("sender_numer", from).put("target", to).put("message", text).put("image", ""))

    @Test fun privateRoomShowsTheOtherPilotsMessageAndSendsAReply() {
        say("OZ1002", "OZ1001", "Cześć, jedziesz na Hel?")
        say("OZ1003", "OZ1004", "Nie dla Jana")
        login("OZ1001")
        open(Screen.Pilots)
        tap("Anna Nowak")
        waitFor("Cześć, jedziesz na Hel?")
        // The message from OZ1003 to OZ1004 belongs to another room, so OZ1001 must not see any
        // node with its text.
        compose.onAllNodesWithText("Nie dla Jana").assertCountEquals(0)
        type("Wiadomość", "Jadę jutro")
        tap("Wyślij")
        waitFor("Jadę jutro")
        // Reads the room as OZ1002 sees it, so the reply must have reached ClubServer and not only
        // the local list; entry 0 is expected to be that reply with OZ1001 as sender.
        val seenByAnna = JSONArray(get("chat?user=OZ1002&target=OZ1001"))
        assertEquals("Jadę jutro", seenByAnna.getJSONObject(0).getString("message"))
        assertEquals("OZ1001", seenByAnna.getJSONObject(0).getString("sender_numer"))
    }

    @Test fun roomsListOpensARoomAndDeletesAnotherAfterConfirmation() {
        say("OZ1002", "OZ1001", "Od Anny")
        say("OZ1001", "OZ1003", "Do Piotra")
        login("OZ1001")
        open(Screen.Chat)
        tap("Rozmowy")
        waitFor("Piotr Wiśniewski")
        waitFor("Anna Nowak")
        // Rooms come newest first: Piotr's row, then Anna's; each row ends with its delete icon.
        val deleteIcons = compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
            and SemanticsMatcher("no label") { it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() })
        // Index 1 is the icon in the second row, the room with OZ1002.
        deleteIcons[1].performClick()
        waitFor("Usunąć rozmowę z OZ1002?")
        tap("Usuń")
        waitUntil { compose.onAllNodesWithText("Anna Nowak").fetchSemanticsNodes().isEmpty() }
        // Deleting the room must remove every message sent to or from OZ1002 on ClubServer, not
        // only hide the row.
        assertTrue(ClubServer.messages.none { it.sender == "OZ1002" || it.target == "OZ1002" })
        tap("Piotr Wiśniewski")
        waitFor("Rozmowa z OZ1003")
        waitFor("Do Piotra")
    }

    @Test fun photoIsSentShownAndOpensFullScreen() {
        login("OZ1001")
        open(Screen.Chat)
        waitFor("Czat ogólny")
        tap("Zdjęcie")
        answerPicker(pickedImage("chat"))
        waitToast("Wysłano zdjęcie!")
        // single() fails unless exactly one message reached ClubServer.
        val sent = ClubServer.messages.single()
        assertTrue(sent.imageUrl.startsWith("https://buggy-club.example/"))
        // The chat labels the image with its URL as content description, so the node is found and
        // clicked by that URL.
        waitUntil { compose.onAllNodesWithContentDescription(sent.imageUrl).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(sent.imageUrl).performClick()
        waitUntil { compose.onAllNodesWithContentDescription("Zdjęcie na pełnym ekranie").fetchSemanticsNodes().isNotEmpty() }
        tap("Zamknij")
        // Closing the viewer must leave fullscreenImageUrl at null.
        assertEquals(null, activity.fullscreenImageUrl.value)
    }
}
