/*
 * Exercises push handling and the club site WebView. push hands a data-only RemoteMessage to a
 * MyFirebaseMessagingService built by Robolectric. The tests then check the list saved under
 * notifications_list, the system notifications recorded by the NotificationManager shadow, the
 * in-app snackbar and alert, and token registration on ClubServer. Other tests recreate the
 * activity with notification extras, call the WebView's client and chrome client directly, and
 * show a base64 image full screen.
 */
package pl.valviria.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.valviria.app.MainActivity.Screen
import pl.valviria.app.stubs.ClubServer

class NotificationsWebTest : AppTestBase() {
    /**
     * Built and created once per test on first use, so onCreate has run before any token or
     * message reaches it.
     */
    private val fcm by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }

    /**
     * Runs the handler on the main thread once Compose is idle, so the assertions that follow see
     * its effects.
     */
    private fun push(vararg data: Pair<String, String>) = compose.runOnIdle {
        fcm.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
    }

    /**
     * Saved notifications as a JSON array, or an empty array when nothing was saved.
     */
    private fun stored() = JSONArray(activity.getSharedPreferences("kbpl_settings", Context.MODE_PRIVATE).getString("notifications_list", "[]"))

    private fun notifications() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test fun chatPushIsStoredShownAndItsSnackbarOpensTheChatAndTheTokenIsRegistered() {
        // The token arrives while nobody is logged in.
        fcm.onNewToken("token-before-login")
        login("OZ1001")
        push("type" to "private_chat", "title" to "Anna Nowak", "message" to "Cześć", "sender" to "OZ1002")
        assertEquals("Cześć", stored().getJSONObject(0).getString("message"))
        assertEquals(1, notifications().size)
        // Each new notification is also announced by a broadcast restricted to the app's own
        // package.
        val broadcast = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.single { it.action == "pl.valviria.app.NEW_NOTIFICATION" }
        assertEquals(activity.packageName, broadcast.`package`)
        waitFor("Czat • nowe")
        waitFor("Wiadomość od: Anna Nowak")
        tap("ZOBACZ")
        waitFor("Rozmowa z OZ1002")
        tap("Menu")
        open(Screen.Notifications)
        waitFor("Cześć")

        compose.runOnIdle { fcm.onNewToken("token-1") }
        // A token received while logged in is registered for OZ1001. The size check allows one
        // entry only, so the pre-login token left no separate record.
        waitUntil { ClubServer.tokens["OZ1001"] == "token-1" }
        assertEquals(1, ClubServer.tokens.size)
    }

    @Test fun switchedOffTypesAndGuardianModeFilterAllButAspAlarms() {
        login("OZ1001")
        open(Screen.Settings)
        // Turns private message notifications off; guardian mode below then also mutes the wall
        // push.
        tap("Powiadomienia: wiadomości prywatne")
        push("type" to "private_chat", "title" to "Anna Nowak", "message" to "Cicho", "sender" to "OZ1002")
        tap("Tryb opiekuna")
        push("type" to "wall", "title" to "Tablica", "message" to "Nowy wpis")
        // Neither filtered push may be saved or shown.
        assertEquals(0, stored().length())
        assertTrue(notifications().isEmpty())

        // An asp_alarm passes both filters and must be saved and shown as an alert.
        push("type" to "asp_alarm", "title" to "ALARM ASP", "message" to "Pilot nie reaguje", "sender" to "OZ1004")
        assertEquals("asp_alarm", stored().getJSONObject(0).getString("type"))
        waitFor("Alarm od: OZ1004")
        tap("OK")
        assertNull(activity.incomingAspAlertSender.value)
    }

    @Test fun startedFromNotificationsExtrasTheActivityShowsTheAlertAndOpensTheChat() {
        login("OZ1001")
        // Extras go onto the current intent, and recreate rebuilds the activity with them, as a
        // start from a notification would.
        compose.activityRule.scenario.onActivity {
            it.intent.putExtra("type", "asp_alarm").putExtra("sender", "OZ1003").putExtra("title", "ALARM ASP")
        }
        compose.activityRule.scenario.recreate()
        waitFor("Alarm od: OZ1003")
        tap("OK")
        compose.activityRule.scenario.onActivity {
            it.intent.putExtra("type", "private_chat").putExtra("sender", "OZ1002").putExtra("asp_emergency", true)
        }
        compose.activityRule.scenario.recreate()
        // asp_emergency on a private_chat start shows the OK button and opens the chat with the
        // sender.
        waitFor("JESTEM OK")
        assertEquals(Screen.Chat, activity.selectedScreen.value)
        assertEquals("OZ1002", activity.targetPilotForChat.value)
    }

    @Test fun clubSiteWebViewKeepsItsLinksOpensImagesAndOthersOutsideAndUploadsFiles() {
        login("OZ1001")
        open(Screen.HomeFeed)
        val web = findView<WebView>()!!
        val shadow = shadowOf(web)
        assertEquals("https://wingsite.example/", shadow.lastLoadedUrl)
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val client = shadow.webViewClient
        // false means the WebView loads the page itself, which is expected for the site's own
        // host.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://wingsite.example/zawody")))
        // A link to another host is handed to the system as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/regulamin")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // Only the host decides; the site's name appearing in the query still leaves the link
        // outside.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/?from=wingsite.example")))
        // An image link on the site host opens in the app's viewer, and the uppercase extension
        // still counts.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://wingsite.example/foto/plaza.JPG")))
        assertEquals("https://wingsite.example/foto/plaza.JPG", activity.fullscreenImageUrl.value)
        compose.runOnIdle { activity.fullscreenImageUrl.value = null }

        // After the page finishes, a script that mentions the image bridge must have been run; the
        // test then calls the bridge as a page would.
        client.onPageFinished(web, "https://wingsite.example/")
        assertTrue(shadow.lastEvaluatedJavascript.contains("AndroidImageInterface.openImage"))
        (shadow.getJavascriptInterface("AndroidImageInterface") as WPWebViewImageBridge).openImage("https://wingsite.example/a.png")
        // Waited for rather than asserted at once, in case the value is set after openImage
        // returns.
        waitUntil { activity.fullscreenImageUrl.value == "https://wingsite.example/a.png" }
        compose.runOnIdle { activity.fullscreenImageUrl.value = null }

        var chosen: Array<Uri>? = null
        val picked = pickedImage("upload")
        // true tells the WebView the app will answer the callback, and the answer comes from the
        // activity result below.
        assertTrue(shadow.webChromeClient!!.onShowFileChooser(web, ValueCallback { chosen = it }, null))
        // Answers the picker the chooser started; the picked URI must reach the callback
        // unchanged.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitUntil { chosen != null }
        assertEquals(picked, chosen!!.single())
    }

    @Test fun fullScreenImageDecodesBase64AndClosing() {
        login("OZ1001")
        // Reads a real image and encodes it as base64 without line breaks, to build a data URL.
        val jpeg = android.util.Base64.encodeToString(activity.contentResolver.openInputStream(pickedImage("b64"))!!.readBytes(), android.util.Base64.NO_WRAP)
        compose.runOnIdle { activity.fullscreenImageUrl.value = "data:image/jpeg;base64,$jpeg" }
        waitUntil { compose.onAllNodesWithContentDescription("Zdjęcie na pełnym ekranie").fetchSemanticsNodes().isNotEmpty() }
        tap("Zamknij")
        assertNull(activity.fullscreenImageUrl.value)
    }
}
