package pl.valviria.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.location.LocationResult
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import java.net.URL
import org.json.JSONObject
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import pl.valviria.app.stubs.ClubServer

/** MainActivity under Robolectric against the stand-in club server, reset for every test. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule(order = 0) val server = object : ExternalResource() {
        override fun before() {
            ClubServer.start()
            ClubServer.reset()
            // The service's companion outlives a test in the same sandbox.
            GpsTrackingService.isLiveEnabled = false
            GpsTrackingService.isAspEnabled = false
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    val activity: MainActivity get() = compose.activity

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits with the main looper running, so work posted to Dispatchers.Main gets done. */
    fun waitUntil(timeout: Long = 15_000, condition: () -> Boolean) = compose.waitUntil(timeout) { compose.waitForIdle(); condition() }

    fun waitToast(text: String) = try {
        waitUntil { ShadowToast.getTextOfLatestToast() == text }
    } catch (e: Throwable) {
        throw AssertionError("expected toast \"$text\", latest: \"${ShadowToast.getTextOfLatestToast()}\"", e)
    }

    /** The node with that text, scrolled into view when it sits in a scrolling column. */
    private fun shown(text: String, substring: Boolean = false) = compose.onNodeWithText(text, substring).also {
        try { it.performScrollTo() } catch (e: AssertionError) { /* not in a scrolling column */ }
    }

    fun type(label: String, value: String) = shown(label).performTextInput(value)

    fun tap(text: String, substring: Boolean = false) = shown(text, substring).performClick()

    fun tapInDialog(text: String) = compose.onNodeWithText(text).performClick()

    fun typeInDialog(label: String, value: String) = compose.onNodeWithText(label).performTextInput(value)

    /** A request to the club server as another phone would send it. */
    fun post(endpoint: String, body: JSONObject): JSONObject {
        val conn = URL("https://buggy-club.example/wp-json/kbpl/v1/$endpoint").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(body.toString().toByteArray()) }
        return JSONObject((if (conn.responseCode < 300) conn.inputStream else conn.errorStream).bufferedReader().readText())
    }

    /** A club member's activation done on the server, as the member's own phone would do it. */
    fun activate(numer: String, pin: String) {
        val member = ClubServer.account(numer)!!
        post("send-otp", JSONObject().put("name", member.name).put("numer_pl", numer).put("email", member.email))
        post("verify-otp", JSONObject().put("numer_pl", numer).put("otp_code", ClubServer.lastCode(member.email)).put("pin", pin))
    }

    /** Logs a club member in through the login screen. */
    fun login(numer: String, pin: String = "1234") {
        if (ClubServer.account(numer)!!.pin.isEmpty()) activate(numer, pin)
        waitFor("Logowanie")
        type("Numer", numer)
        type("PIN", pin)
        tap("Zaloguj")
        waitFor("Witaj", substring = true)
    }

    /** Registers an unaffiliated pilot on the server and logs in through the PN login screen. */
    fun loginPn(name: String, email: String, password: String = "pass1") {
        post("pn-register-otp", JSONObject().put("name", name).put("email", email))
        post("pn-verify", JSONObject().put("email", email).put("otp_code", ClubServer.lastCode(email)).put("password", password))
        waitFor("Logowanie")
        tap("Logowanie PN")
        type("E-mail", email)
        type("Hasło", password)
        tap("Zaloguj PN")
        waitFor("Witaj", substring = true)
    }

    /** A small JPEG as the system picker would hand it over, behind a content URI. */
    fun pickedImage(name: String): Uri {
        val img = BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB)
        val out = ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }
        val uri = Uri.parse("content://media/picked/$name.jpg")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(out.toByteArray()))
        return uri
    }

    /** Answers the activity started for a result (a picker) with these URIs. */
    fun answerPicker(vararg uris: Uri) {
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult
        val data = Intent().setData(uris.first()).apply {
            clipData = ClipData.newRawUri("", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data)
    }

    /** A GPS fix as the fused location provider delivers it. */
    fun fix(lat: Double, lon: Double, time: Long, speedMs: Float) = Location("fused").apply {
        latitude = lat; longitude = lon; this.time = time; speed = speedMs; accuracy = 5f
    }

    fun deliver(vararg fixes: Location) = compose.runOnIdle {
        fixes.forEach { activity.locationCallback!!.onLocationResult(LocationResult.create(listOf(it))) }
    }

    fun get(path: String): String =
        (URL("https://buggy-club.example/wp-json/kbpl/v1/$path").openConnection() as HttpURLConnection).inputStream.bufferedReader().readText()

    /** Another pilot's phone sharing its position. */
    fun postLive(numer: String, name: String, lat: Double, lon: Double) = post(
        "live-location", JSONObject().put("numer_pl", numer).put("name", name).put("lat", lat).put("lon", lon)
            .put("speed_kmh", 25.0).put("vmax", 40.0).put("distance", 3.5).put("private_target", "").put("visibility", "all").put("kite", "Peter Lynn 6m")
    )

    /** The first view of that type in the activity's window. */
    inline fun <reified T : View> findView(): T? = views(activity.window.decorView).filterIsInstance<T>().firstOrNull()

    fun views(root: View): Sequence<View> = sequenceOf(root) +
        if (root is ViewGroup) (0 until root.childCount).asSequence().flatMap { views(root.getChildAt(it)) } else emptySequence()

    fun open(screen: MainActivity.Screen) {
        tap(screen.title, substring = true)
        waitUntil { activity.selectedScreen.value == screen }
    }
}
