/*
 * Runs the whole app from one activity: it restores a saved login, shows a splash, then either the
 * login forms or the main screen with its menu and feature screens. The user's session lives in
 * memory and in the kbpl_auth preferences, while ASP guardians, favourites and switches live in
 * kbpl_settings. Requests to the club server go through postToClub, and its wrappers turn network
 * errors into failure values. MainScreen wires the shared state together: location updates write
 * into the Tracker, a broadcast receiver and the launch intent feed the alert and unread flags,
 * and selectedScreen picks the screen to draw. onCreate must load the session before setContent so
 * that the first composition already knows whether to show LoginScreen.
 */
package pl.valviria.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import android.webkit.ValueCallback
import android.widget.Toast
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

/**
 * Every piece of state the screens share is a field here rather than a remembered value. It
 * therefore outlives screen switches and recompositions and lasts as long as the activity.
 */
class MainActivity : ComponentActivity() {

    /**
     * The role is stored by name under user_role, and loadSession turns it back with valueOf.
     * Renaming a constant therefore makes valueOf throw for sessions saved under the old name.
     */
    enum class UserRole { PILOT, UNAFFILIATED }

    /**
     * The pin travels with the session because later requests send it with the member number.
     * aspGuardians and aspPhones come from kbpl_settings through withAspConfig, and updateSession
     * never writes them to kbpl_auth.
     */
    data class UserSession(
        val role: UserRole,
        val name: String,
        val numerPl: String,
        val avatar: String,
        val profileUrl: String,
        val pin: String,
        val nick: String = "",
        val useOnlyNick: Boolean = false,
        val aspGuardians: List<String> = emptyList(),
        val aspPhones: String = ""
    ) {
        /** The nick when "nick only" is set, else the name. */
        val displayName: String get() = if (useOnlyNick && nick.isNotBlank()) nick else name
    }

    /**
     * Built from the club member list. Screens match pilots by numer against chat senders, private
     * rooms and live pilots, so numer serves as the lookup key.
     */
    data class PilotModel(
        val id: Int,
        val name: String,
        val numer: String,
        val avatar: String,
        val link: String,
        val isAppUser: Boolean,
        val hasGarage: Boolean,
        val nick: String,
        val useOnlyNick: Boolean
    ) {
        /**
         * The same rule as UserSession. With nick "Zbych" and useOnlyNick true the result is
         * "Zbych". With a blank nick the name is shown even when the flag is set.
         */
        val displayName: String get() = if (useOnlyNick && nick.isNotBlank()) nick else name
    }

    /**
     * points holds (latitude, longitude) pairs. SpotMapScreen draws them as a line only when there
     * are at least two, and it shows speed, vmax and distance with one or two decimals.
     */
    data class LivePilotModel(
        val numerPl: String,
        val name: String,
        val lat: Double,
        val lon: Double,
        val speed: Double,
        val age: Int,
        val vmax: Double = 0.0,
        val distanceKm: Double = 0.0,
        val points: List<Pair<Double, Double>> = emptyList(),
        val kiteInfo: String = ""
    )

    /**
     * finishRide creates these with id set to the current time in milliseconds, and the same id
     * names the GPX file. Routes are matched by id when a route is updated and when cloud routes
     * are merged, so ids must stay unique. isPublished disables the Publish button.
     */
    data class SavedRoute(
        val id: String,
        val date: String,
        val distanceKm: Double,
        val maxSpeedKmh: Double,
        val avgSpeedKmh: Double,
        val movingTimeSec: Long,
        val terrain: String,
        val gpxFileName: String,
        val points: List<Pair<Double, Double>>,
        val isFavorite: Boolean = false,
        val isImported: Boolean = false,
        val isPublished: Boolean = false,
        val kite: String = ""
    )

    /**
     * id is the LazyColumn key in ChatRoom, so ids must be unique within one room's list. A blank
     * imageUrl marks a text-only message, and a blank message marks a photo-only one.
     */
    data class ChatMsg(val id: String, val senderNumer: String, val message: String, val imageUrl: String, val createdAt: String)

    /**
     * addAppNotification fills id with a random UUID, which NotificationsScreen uses as the item
     * key. timestamp is already formatted text, not a time value.
     */
    data class AppNotification(val id: String, val title: String, val message: String, val timestamp: String, val type: String)

    /** Result of the member's code check: destructured by verifyOtpAndLogin. */
    data class OtpResult(val success: Boolean, val name: String?, val avatar: String?, val profileUrl: String?, val message: String?)

    /**
     * title is the top-bar heading and the menu button label. ShortcutsScreen lists the constants
     * in declaration order, skipping Shortcuts, so this order is the menu order. MainScreen's when
     * covers every constant, so a new constant needs a branch there.
     */
    enum class Screen(val title: String) {
        Shortcuts("Menu"), HomeFeed("Strona klubu"), SpotMap("Mapa LIVE"), Pilots("Piloci"), Chat("Czat"),
        Tracking("Trasa GPS"), Routes("Moje trasy"), Profile("Profil"), Notifications("Powiadomienia"), Settings("Ustawienia")
    }

    /** Ride figures fed by the GPS callback; they live as long as the activity. */
    class Tracker {
        /**
         * This is a snapshot list, so TrackingScreen's point counter recomposes as fixes arrive.
         * finishRide turns each Location into a (latitude, longitude) pair for the saved route.
         */
        val trackPoints = mutableStateListOf<Location>()
        val gpsAccuracy = mutableStateOf(0f)
        val lastLocation = mutableStateOf<Location?>(null)
        /**
         * This and the next field are handed to GlobalLocationCallback together with the ride
         * figures, and resetRide clears them between rides.
         */
        val localLastLocationTracking = mutableStateOf<Location?>(null)
        val lastLocationTimeTracking = mutableStateOf(0L)
        val currentSpeed = mutableStateOf(0.0)
        /**
         * STOP/START flips this value. applyService passes it to the tracking service, and the
         * pause button is enabled only while it is true.
         */
        val isTracking = mutableStateOf(false)
        val isLiveEnabled = mutableStateOf(false)
        val isAspEnabled = mutableStateOf(false)
        val isManualPaused = mutableStateOf(false)
        /**
         * The slow and high speed counters are cleared by resetRide together with the pause and
         * maximum values, so each ride starts its counting from zero.
         */
        val slowSpeedCount = mutableIntStateOf(0)
        val isAutoPaused = mutableStateOf(false)
        val maxSpeed = mutableStateOf(0.0)
        /**
         * candidateMaxSpeed and highSpeedCount go into the location callback next to maxSpeed.
         * resetRide clears all three together so that values from one ride never carry into the
         * next.
         */
        val candidateMaxSpeed = mutableDoubleStateOf(0.0)
        val highSpeedCount = mutableIntStateOf(0)
        val totalDistance = mutableStateOf(0.0)
        /**
         * Reset to 0 with movingTimeSeconds. TrackingScreen shows movingTimeSeconds as
         * minutes:seconds, for example 125 s is shown as 2:05.
         */
        val fractionalTime = mutableLongStateOf(0L)
        val movingTimeSeconds = mutableStateOf(0L)
        /**
         * Starts at the time the Tracker is created. resetRide does not touch it, so it keeps its
         * value across rides.
         */
        val aspLastMovementTime = mutableLongStateOf(System.currentTimeMillis())
        /**
         * Passed to the tracking service by applyService and by the kite field, and copied into
         * SavedRoute.kite when a ride is saved.
         */
        val activeKite = mutableStateOf("")
        /**
         * A blank value is sent to GpsTrackingService.updateLiveStats as null by MainScreen's
         * effect.
         */
        val privateTarget = mutableStateOf("")
        /**
         * MainScreen's DisposableEffect keyed on this value applies it to the window and to the
         * root view.
         */
        val keepScreenOn = mutableStateOf(false)

        /**
         * Clears only the per-ride figures. The switches, activeKite, lastLocation, gpsAccuracy,
         * currentSpeed and isTracking stay as they are, so a new ride keeps the user's settings.
         * finishRide calls it after the route has been copied out.
         */
        fun resetRide() {
            trackPoints.clear(); localLastLocationTracking.value = null; lastLocationTimeTracking.value = 0L
            slowSpeedCount.intValue = 0; isAutoPaused.value = false; isManualPaused.value = false
            maxSpeed.value = 0.0; candidateMaxSpeed.doubleValue = 0.0; highSpeedCount.intValue = 0
            totalDistance.value = 0.0; fractionalTime.longValue = 0L; movingTimeSeconds.value = 0L
        }
    }

    /**
     * Screens read this single instance instead of remembering their own, so ride figures survive
     * navigation between screens.
     */
    val tracker = Tracker()
    /** The callback that the fused location client feeds; on a device the GPS, under a host its test. */
    var locationCallback: GlobalLocationCallback? = null
    /**
     * null means nobody is logged in, and App shows LoginScreen. It is set by onCreate,
     * updateSession and onLogout.
     */
    val userSession = mutableStateOf<UserSession?>(null)
    /**
     * navigateTo should be used to change it when unread flags must be cleared. onLoginSuccess
     * sets it straight to Shortcuts.
     */
    val selectedScreen = mutableStateOf(Screen.Shortcuts)
    /**
     * A null or blank value opens the general room in ChatScreen. Otherwise it holds the other
     * pilot's number for a private room.
     */
    val targetPilotForChat = mutableStateOf<String?>(null)
    /**
     * A non-null value draws FullScreenImage over everything in MainScreen. The Close button sets
     * it back to null.
     */
    val fullscreenImageUrl = mutableStateOf<String?>(null)
    /**
     * true shows the red no-movement overlay and starts the countdown. It is shared with the
     * location callback and the receiver, and it is also set by an asp_emergency launch extra.
     */
    val aspWarningShown = mutableStateOf(false)
    /**
     * A non-null sender opens the incoming alarm dialog, with the title below or "ALARM ASP" as
     * the fallback. OK or dismiss clears only the sender.
     */
    val incomingAspAlertSender = mutableStateOf<String?>(null)
    val incomingAspAlertTitle = mutableStateOf<String?>(null)
    /**
     * These flags drive the "nowe" markers in ShortcutsScreen. navigateTo clears them when the
     * matching screen opens.
     */
    val hasUnreadChatMessages = mutableStateOf(false)
    val hasUnreadWallUpdates = mutableStateOf(false)
    /**
     * Read from opiekun_mode at start. SettingsScreen updates the preference and this state
     * together, and ProfileScreen hides the garage while it is true.
     */
    val isOpiekunMode = mutableStateOf(false)
    /**
     * Newest first, because addAppNotification inserts at index 0. MainScreen fills it at start
     * through loadNotificationsFromPrefs.
     */
    val notificationsList = mutableStateListOf<AppNotification>()
    /**
     * The club member list used for name lookups in chat, rooms and pilots. The login, pilots and
     * chat screens each trigger loadGlobalPilots.
     */
    val globalPilots = mutableStateOf<List<PilotModel>>(emptyList())
    /**
     * Kept newest first by finishRide. Every change is followed by saveRoutesToPrefs with a copy
     * of the list.
     */
    val savedRoutes = mutableStateListOf<SavedRoute>()
    /**
     * Maps a route id to the MapView drawn for it in RoutesScreen. The map is handed to
     * publishRoute together with the route.
     */
    val mapViewsMap = mutableMapOf<String, MapView>()
    /**
     * ProfileScreen points this at the user's profile page. HomeFeedScreen's update step reloads
     * the WebView whenever its current URL differs.
     */
    val homeFeedUrl = mutableStateOf("https://wingsite.example/")
    /**
     * Kept as state so that MainScreen's effects keyed on it run again when onNewIntent brings a
     * new notification tap.
     */
    private val launchIntent = mutableStateOf<Intent?>(null)
    /**
     * Created once with the activity and shared by the Scaffold and the broadcast receiver, so
     * snackbars from the receiver show on the current screen.
     */
    private val snackbarHostState = SnackbarHostState()
    /**
     * lazy delays creation until MainScreen's location effect first uses it, after the activity
     * has a context.
     */
    private val fusedLocationClient by lazy { LocationServices.getFusedLocationProviderClient(this) }

    /**
     * kbpl_auth holds only login data and is cleared entirely on logout. kbpl_settings keeps ASP
     * guardians, favourites and switches across logins.
     */
    private fun authPrefs() = getSharedPreferences("kbpl_auth", Context.MODE_PRIVATE)
    private fun settingsPrefs() = getSharedPreferences("kbpl_settings", Context.MODE_PRIVATE)

    /**
     * The order matters. The osmdroid user agent must be set before any MapView exists, and the
     * session and guardian mode must be set before setContent so the first frame shows the right
     * screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Configuration.getInstance().userAgentValue = packageName
        userSession.value = loadSession()
        isOpiekunMode.value = settingsPrefs().getBoolean("opiekun_mode", false)
        // The intent that started the activity. MainScreen reads notification extras such as type,
        // sender and asp_emergency from it.
        launchIntent.value = intent
        setContent { MaterialTheme { App() } }
    }

    /**
     * setIntent makes getIntent return the new intent, and updating launchIntent reruns
     * MainScreen's intent handling without recreating the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        launchIntent.value = intent
    }

    // ---------------- Session ----------------

    private fun loadSession(): UserSession? {
        // Rebuilds the session from kbpl_auth, where updateSession wrote it. A missing number or
        // PIN means no session.
        val p = authPrefs()
        val numer = p.getString("user_numer", "") ?: ""
        val pin = p.getString("user_pin", "") ?: ""
        // Both values are required. After logout clears kbpl_auth both are empty, so the user
        // returns to the login forms.
        if (numer.isBlank() || pin.isBlank()) return null
        // A missing user_role falls back to PILOT. The guardian list and phones are then added
        // from kbpl_settings, which kbpl_auth never stores.
        return withAspConfig(
            UserSession(
                UserRole.valueOf(p.getString("user_role", null) ?: UserRole.PILOT.name),
                p.getString("user_name", "") ?: "", numer, p.getString("user_avatar", "") ?: "",
                p.getString("user_profile_url", "") ?: "", pin,
                nick = p.getString("user_nick", "") ?: "", useOnlyNick = p.getBoolean("user_use_only_nick", false)
            )
        )
    }

    /**
     * Splits the comma-separated guardian list and drops blanks. "A1,,B2" gives [A1, B2], and an
     * empty string gives an empty list rather than [""]. The phones are kept as raw text.
     */
    private fun withAspConfig(s: UserSession): UserSession {
        val p = settingsPrefs()
        return s.copy(
            aspGuardians = (p.getString("asp_guardians", "") ?: "").split(",").filter { it.isNotBlank() },
            aspPhones = p.getString("asp_phones", "") ?: ""
        )
    }

    /**
     * Sets memory first so the UI updates at once, then writes kbpl_auth asynchronously with
     * apply. The ASP fields are not written here, since they belong to kbpl_settings.
     */
    fun updateSession(s: UserSession) {
        userSession.value = s
        authPrefs().edit()
            .putString("user_role", s.role.name).putString("user_name", s.name).putString("user_numer", s.numerPl)
            .putString("user_avatar", s.avatar).putString("user_profile_url", s.profileUrl).putString("user_pin", s.pin)
            .putString("user_nick", s.nick).putBoolean("user_use_only_nick", s.useOnlyNick)
            .apply()
    }

    /**
     * The login result carries no ASP settings, so they are merged in from kbpl_settings before
     * saving, and the user lands on the menu.
     */
    private val onLoginSuccess: (UserSession) -> Unit = { s ->
        updateSession(withAspConfig(s))
        selectedScreen.value = Screen.Shortcuts
    }

    /**
     * Clears only kbpl_auth. Favourites, guardians and switches stay for the next login, and the
     * null session switches App back to LoginScreen.
     */
    private val onLogout: () -> Unit = {
        authPrefs().edit().clear().apply()
        userSession.value = null
    }

    /**
     * Opening Chat clears the chat marker. Opening either HomeFeed or SpotMap clears the wall
     * marker.
     */
    private fun navigateTo(screen: Screen) {
        if (screen == Screen.Chat) hasUnreadChatMessages.value = false
        if (screen == Screen.HomeFeed || screen == Screen.SpotMap) hasUnreadWallUpdates.value = false
        selectedScreen.value = screen
    }

    // ---------------- Club server ----------------

    private suspend fun postToClub(endpoint: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // endpoint is appended to the club API path, for example "pilot-login" or "chat". Connect
        // and read timeouts are 10 s each.
        val conn = URL("https://buggy-club.example/wp-json/kbpl/v1/$endpoint").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.doOutput = true
        // use closes the request stream. Reading responseCode afterwards sends the request and
        // waits for the status.
        conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        // A refusal still carries the server's JSON message, on the error stream.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        // Any failure here, including a body that is not a JSON object, throws out of withContext.
        // Every caller below catches Exception and returns its failure value.
        JSONObject(stream.bufferedReader().readText())
    }

    /** 0 success, 1 name, 2 avatar, 3 profile URL, 4 nick, 5 nick-only flag, 6 message. */
    suspend fun loginPilotOnServer(numer: String, pin: String): List<Any?> = try {
        // On a reply without some keys, optString gives "" and optBoolean gives false, so a
        // partial reply reads as a failed login.
        val r = postToClub("pilot-login", JSONObject().put("numer_pl", numer).put("pin", pin))
        // The order of this list must match the index list in the comment above, because callers
        // read the values by position.
        listOf(
            r.optBoolean("success"), r.optString("name"), r.optString("avatar"), r.optString("profile_url"),
            r.optString("nick"), r.optBoolean("use_only_nick"), r.optString("message", "Błąd logowania")
        )
    } catch (e: Exception) {
        // The same 7 slots as on success, with nulls where text would be, so callers can index it
        // without checking its size.
        listOf(false, null, null, null, null, false, "Błąd sieci")
    }

    /**
     * Asks the server to email a code for the given name, number and email. The default message is
     * used only when the reply has no message key.
     */
    suspend fun sendOtpCode(name: String, numer: String, email: String): Pair<Boolean, String?> = try {
        val r = postToClub("send-otp", JSONObject().put("name", name).put("numer_pl", numer).put("email", email))
        Pair(r.optBoolean("success"), r.optString("message", "Błąd wysyłki kodu"))
    } catch (e: Exception) {
        Pair(false, "Błąd sieci")
    }

    /**
     * The code check and the new PIN go in one request, and the reply's name, avatar and profile
     * URL fill an OtpResult for the login step.
     */
    suspend fun verifyOtpAndSetPin(numer: String, code: String, pin: String): OtpResult = try {
        val r = postToClub("verify-otp", JSONObject().put("numer_pl", numer).put("otp_code", code).put("pin", pin))
        OtpResult(r.optBoolean("success"), r.optString("name"), r.optString("avatar"), r.optString("profile_url"), r.optString("message", "Błędny kod"))
    } catch (e: Exception) {
        OtpResult(false, null, null, null, "Błąd sieci")
    }

    /** On success the session and kbpl_auth take the new PIN, so later requests authorise with it. */
    suspend fun changePinOnServer(numer: String, oldPin: String, newPin: String): Pair<Boolean, String?> = try {
        val r = postToClub("change-pin", JSONObject().put("numer_pl", numer).put("old_pin", oldPin).put("new_pin", newPin))
        val ok = r.optBoolean("success")
        // The PIN is saved only when a session exists and the server reports success. A failed
        // change leaves the stored PIN alone.
        if (ok) userSession.value?.let { updateSession(it.copy(pin = newPin)) }
        Pair(ok, r.optString("message", "Błąd zmiany!"))
    } catch (e: Exception) {
        Pair(false, "Błąd sieci")
    }

    /** The image is a data URI of a JPEG, or "" for a text message. */
    suspend fun sendMessageToWPAsync(myNumer: String, targetNumer: String, text: String, image: String): Boolean = try {
        // A reply without a success key counts as a failed send. Every exception is turned into
        // false.
        postToClub(
            "chat",
            JSONObject().put("sender_numer", myNumer).put("target", targetNumer).put("message", text).put("image", image)
        ).optBoolean("success")
    } catch (e: Exception) {
        false
    }

    /**
     * Returns false on any failure. RoomsList ignores the result and reloads the room list either
     * way.
     */
    private suspend fun deletePrivateRoom(myNumer: String, targetNumer: String): Boolean = try {
        postToClub("delete-room", JSONObject().put("user", myNumer).put("target", targetNumer)).optBoolean("success")
    } catch (e: Exception) {
        false
    }

    /**
     * Returns null when the stream cannot be opened or the bitmap cannot be decoded, and the
     * return inside use still closes the stream. The image is recompressed as JPEG at quality 70.
     * NO_WRAP keeps line breaks out of the Base64 text so it fits the JSON string.
     */
    private fun encodeJpeg(uri: Uri): String? = contentResolver.openInputStream(uri)?.use { stream ->
        val bitmap = BitmapFactory.decodeStream(stream) ?: return null
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
        "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /**
     * add returns false when the number is already present, and the number is then removed, so
     * each call toggles it. The set is copied before changing, because the set from getStringSet
     * must not be modified in place.
     */
    private fun toggleFavorite(numer: String) {
        val prefs = settingsPrefs()
        val favs = prefs.getStringSet("favorite_pilots", emptySet())!!.toMutableSet()
        if (!favs.add(numer)) favs.remove(numer)
        prefs.edit().putStringSet("favorite_pilots", favs).apply()
        // The PilotsScreen heart icons read favorites, so they change without rereading the
        // preferences.
        favorites.value = favs
    }

    /**
     * lazy defers the preferences read to first access, after the activity has its context, and
     * the value is read from disk only once. toggleFavorite keeps it in sync after that.
     */
    private val favorites by lazy { mutableStateOf(settingsPrefs().getStringSet("favorite_pilots", emptySet())!!.toSet()) }

    /**
     * The timestamp uses the device locale in day.month.year hours:minutes form. Inserting at
     * index 0 keeps the newest notification at the top of NotificationsScreen.
     */
    private fun addAppNotification(title: String, message: String, type: String) {
        val time = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date())
        notificationsList.add(0, AppNotification(UUID.randomUUID().toString(), title, message, time, type))
    }

    /** Shows the picture at url (http or base64), a grey box while it loads. */
    @Composable
    fun NetworkImage(url: String, modifier: Modifier) {
        // loadFullScreenBitmap takes a state, so the url is wrapped in one. remember(url) gives
        // each new url fresh states, so an old picture is not shown under a new address.
        val source = remember(url) { mutableStateOf<String?>(url) }
        val bitmap = remember(url) { mutableStateOf<Bitmap?>(null) }
        // Restarts when url changes, and the previous load is cancelled with the old effect.
        LaunchedEffect(url) { loadFullScreenBitmap(source, bitmap) }
        val bmp = bitmap.value
        if (bmp != null) Image(bmp.asImageBitmap(), contentDescription = url, modifier = modifier, contentScale = ContentScale.Crop)
        else Box(modifier.background(Color.LightGray))
    }

    // ---------------- Screens ----------------

    @Composable
    private fun App() {
        // startFadeOut fades the title to alpha 0, and clearing showSplash ends the splash. Both
        // are driven by runSplashTimer, which runs once per composition of App.
        val showSplash = remember { mutableStateOf(true) }
        val startFadeOut = remember { mutableStateOf(false) }
        LaunchedEffect(Unit) { runSplashTimer({ showSplash.value = false }, startFadeOut) }
        if (showSplash.value) {
            val alpha = animateFloatAsState(if (startFadeOut.value) 0f else 1f, label = "splash")
            Box(Modifier.fillMaxSize().background(Color(0xFF0E3A5B)), contentAlignment = Alignment.Center) {
                Text("ValviRia Polska", color = Color.White, style = MaterialTheme.typography.headlineLarge, modifier = Modifier.alpha(alpha.value))
            }
            // Nothing else is composed while the splash shows, so the login or main screen starts
            // only after it ends.
            return
        }
        val session = userSession.value
        // Reading userSession here recomposes App on login or logout and swaps the whole screen.
        if (session == null) LoginScreen() else MainScreen(session)
    }

    /**
     * secret masks the text and asks for a password keyboard. Every field is single-line and full
     * width.
     */
    @Composable
    private fun Field(label: String, state: MutableState<String>, secret: Boolean = false, enabled: Boolean = true) {
        OutlinedTextField(
            value = state.value, onValueChange = { state.value = it }, label = { Text(label) }, singleLine = true,
            enabled = enabled, modifier = Modifier.fillMaxWidth(),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = if (secret) KeyboardOptions(keyboardType = KeyboardType.Password) else KeyboardOptions.Default
        )
    }

    /**
     * Four modes chosen by the tab index. Mode 0 logs in with number and PIN, mode 3 logs in with
     * email and password, and modes 1 and 2 share a two-step flow: first send a code, then confirm
     * it with a new PIN or password.
     */
    @Composable
    private fun LoginScreen() {
        val context: Context = this
        val scope = rememberCoroutineScope()
        val mode = remember { mutableIntStateOf(0) }
        val isLoading = remember { mutableStateOf(false) }
        val loginNumer = remember { mutableStateOf("") }
        val loginPin = remember { mutableStateOf("") }
        val loginEmail = remember { mutableStateOf("") }
        val fullName = remember { mutableStateOf("") }
        val selectedNumer = remember { mutableStateOf("") }
        val email = remember { mutableStateOf("") }
        val selectedWojewodztwo = remember { mutableStateOf("") }
        val miejscowosc = remember { mutableStateOf("") }
        val otpCode = remember { mutableStateOf("") }
        val pin = remember { mutableStateOf("") }
        // Step 1 shows the form that sends the code. Any other value shows the code and new PIN
        // step, and submitOtp gets this state so it can advance the step.
        val activationStep = remember { mutableIntStateOf(1) }
        // null while the member list is empty, otherwise whether the typed number is a known
        // member. The number is trimmed and compared ignoring case, so " ab12 " matches "AB12".
        val isMemberActive = remember { mutableStateOf<Boolean?>(null) }
        LaunchedEffect(Unit) { loadGlobalPilots(globalPilots) }
        LaunchedEffect(selectedNumer.value, globalPilots.value) {
            isMemberActive.value = if (globalPilots.value.isEmpty()) null
            else globalPilots.value.any { it.numer.equals(selectedNumer.value.trim(), ignoreCase = true) }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("Logowanie", style = MaterialTheme.typography.headlineMedium)
            Row(Modifier.horizontalScroll(rememberScrollState())) {
                // Switching tabs returns to step 1 and clears the chosen number, so a half-done
                // activation does not carry into another mode.
                listOf("Pilot", "Aktywacja", "Nowy PN", "Logowanie PN").forEachIndexed { i, label ->
                    TextButton(onClick = { mode.intValue = i; activationStep.intValue = 1; selectedNumer.value = "" }) { Text(label) }
                }
            }
            when {
                // The two login modes are checked first, so activationStep matters only in modes 1
                // and 2.
                mode.intValue == 0 -> {
                    Field("Numer", loginNumer)
                    Field("PIN", loginPin, secret = true)
                    Button(enabled = !isLoading.value, onClick = {
                        isLoading.value = true
                        scope.launch(Dispatchers.Main) { loginPilot(this@MainActivity, onLoginSuccess, context, loginNumer, loginPin, isLoading) }
                    }) { Text("Zaloguj") }
                }
                mode.intValue == 3 -> {
                    Field("E-mail", loginEmail)
                    Field("Hasło", loginPin, secret = true)
                    Button(enabled = !isLoading.value, onClick = {
                        isLoading.value = true
                        scope.launch(Dispatchers.IO) { loginAuthRequest(loginEmail, loginPin, onLoginSuccess, context, isLoading) }
                    }) { Text("Zaloguj PN") }
                }
                activationStep.intValue == 1 -> {
                    // Only activation asks for an existing club number. Mode 2 asks for province
                    // and town instead.
                    if (mode.intValue == 1) Field("Numer klubowy", selectedNumer)
                    Field("Imię i nazwisko", fullName)
                    Field("E-mail", email)
                    if (mode.intValue == 2) {
                        Field("Województwo", selectedWojewodztwo)
                        Field("Miejscowość", miejscowosc)
                    }
                    Button(enabled = !isLoading.value, onClick = {
                        isLoading.value = true
                        scope.launch(Dispatchers.Main) {
                            submitOtp(this@MainActivity, context, isMemberActive, fullName, selectedNumer, email, activationStep, selectedWojewodztwo, miejscowosc, isLoading)
                        }
                    }) { Text("Wyślij kod") }
                }
                else -> {
                    Text("Kod wysłany na ${email.value}")
                    Field("Kod z e-maila", otpCode)
                    // Activation sets a PIN, while mode 2 sets a password. The same pin state is
                    // used for both.
                    Field(if (mode.intValue == 1) "Nowy PIN" else "Nowe hasło", pin, secret = true)
                    Button(enabled = !isLoading.value, onClick = {
                        isLoading.value = true
                        scope.launch(Dispatchers.Main) {
                            verifyOtpAndLogin(this@MainActivity, onLoginSuccess, context, isMemberActive, selectedNumer, otpCode, pin, email, isLoading)
                        }
                    }) { Text("Potwierdź") }
                }
            }
            // The spinner appears while any request started from this screen has isLoading set to
            // true.
            if (isLoading.value) CircularProgressIndicator()
        }
    }

    @Composable
    private fun MainScreen(session: UserSession) {
        val context: Context = this
        val scope = rememberCoroutineScope()
        val view = LocalView.current
        val t = tracker
        // Checked once when MainScreen first composes. After that, only the permission result
        // changes it.
        val locationAllowed = remember {
            mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED)
        }
        val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            locationAllowed.value = it[Manifest.permission.ACCESS_FINE_LOCATION] == true
        }
        // Asks once per MainScreen composition when fine location is missing. The notification
        // permission is requested in the same dialog.
        LaunchedEffect(Unit) {
            if (!locationAllowed.value) permissionLauncher.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
            )
        }
        // Keyed on the grant, so when the user allows location this effect runs again and starts
        // updates with a new callback. The returned disposable receives the client and callback
        // for when the key changes or MainScreen leaves.
        DisposableEffect(locationAllowed.value) {
            // The callback is given the Tracker's own states, so each GPS fix updates the same
            // values that TrackingScreen and SpotMapScreen draw.
            val callback = GlobalLocationCallback(
                t.trackPoints, t.gpsAccuracy, t.lastLocation, t.localLastLocationTracking, t.lastLocationTimeTracking,
                t.currentSpeed, t.isTracking, t.isLiveEnabled, t.isManualPaused, t.slowSpeedCount, t.isAutoPaused,
                t.maxSpeed, t.candidateMaxSpeed, t.highSpeedCount, t.totalDistance, t.fractionalTime,
                t.movingTimeSeconds, t.aspLastMovementTime, aspWarningShown
            )
            // Stored even without permission, so locationCallback always refers to the latest
            // callback built here.
            locationCallback = callback
            if (locationAllowed.value) {
                try {
                    // Asks for high-accuracy fixes about every 1000 ms. Updates arrive on the main
                    // looper, so the callback writes Compose state on the main thread.
                    val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L).build()
                    fusedLocationClient.requestLocationUpdates(request, callback, Looper.getMainLooper())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            GlobalLocationDisposable(fusedLocationClient, callback)
        }
        DisposableEffect(Unit) {
            // The receiver gets the flags, the snackbar host and navigateTo, so incoming
            // broadcasts can raise alerts, set unread markers and change screens.
            val receiver = NotificationReceiver(
                context, ::addAppNotification, settingsPrefs(), scope, aspWarningShown, incomingAspAlertSender,
                incomingAspAlertTitle, isOpiekunMode, selectedScreen, hasUnreadChatMessages, snackbarHostState,
                ::navigateTo, targetPilotForChat, hasUnreadWallUpdates
            )
            val filter = IntentFilter().apply {
                addAction("pl.valviria.app.NEW_NOTIFICATION")
                addAction("pl.valviria.app.ASP_WARNING")
            }
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering these two actions. The paired
            // disposable gets the context and receiver for when MainScreen leaves.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            NotificationReceiverDisposable(context, receiver)
        }
        DisposableEffect(launchIntent.value) {
            // A launch carrying asp_emergency opens the no-movement overlay as soon as the main
            // screen shows.
            if (launchIntent.value?.getBooleanExtra("asp_emergency", false) == true) aspWarningShown.value = true
            AspWarningDisposable()
        }
        // Runs for each new launch intent. An ASP alarm needs a non-blank sender to open the
        // dialog. A chat notification opens Chat even without a sender, and it selects the private
        // room only when a sender is present.
        LaunchedEffect(launchIntent.value) {
            val i = launchIntent.value ?: return@LaunchedEffect
            val type = i.getStringExtra("type")
            val sender = i.getStringExtra("sender")
            if (type == "asp_alarm" && !sender.isNullOrBlank()) {
                incomingAspAlertSender.value = sender
                incomingAspAlertTitle.value = i.getStringExtra("title") ?: "ALARM ASP"
            } else if (type == "chat" || type == "private_chat") {
                if (!sender.isNullOrBlank()) targetPilotForChat.value = sender
                navigateTo(Screen.Chat)
            }
        }
        LaunchedEffect(Unit) { loadNotificationsFromPrefs(settingsPrefs(), notificationsList) }
        // Keyed on the member number, so it runs again after another user logs in. The push token
        // is registered only when Firebase has been initialised.
        LaunchedEffect(session.numerPl) {
            if (FirebaseApp.getApps(context).isNotEmpty()) FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                MyFirebaseMessagingService.sendTokenToWP(session.numerPl, token, session.pin)
            }
            loadSavedRoutesOnIo(context, savedRoutes)
            withContext(Dispatchers.IO) {
                // Cloud routes are merged by id, and local routes are never replaced. With local
                // ids {1, 2} and cloud ids {2, 3}, only route 3 is appended, and the list is saved
                // only when something was added.
                fetchUserRoutesFromCloud(session.numerPl) { fetched ->
                    val known = savedRoutes.map { it.id }.toSet()
                    val missing = fetched.filter { it.id !in known }
                    if (missing.isNotEmpty()) {
                        savedRoutes.addAll(missing)
                        saveRoutesToPrefs(context, savedRoutes.toList())
                    }
                }
            }
        }
        // Pushes the ride maximum, distance and private target to the service on every change. A
        // blank target becomes null.
        LaunchedEffect(t.maxSpeed.value, t.totalDistance.value, t.privateTarget.value) {
            GpsTrackingService.updateLiveStats(t.maxSpeed.value, t.totalDistance.value, t.privateTarget.value.ifBlank { null })
        }
        // Runs again each time the switch changes, setting the window through applyKeepScreenOn
        // and the root view. The returned disposable receives the view.
        DisposableEffect(t.keepScreenOn.value) {
            applyKeepScreenOn(this@MainActivity, t.keepScreenOn)
            view.keepScreenOn = t.keepScreenOn.value
            ScreenOnDisposable(view)
        }
        // The countdown shown on the overlay starts at 120 seconds. runAspCountdown gets the
        // remaining time and the overlay flag, and it runs each time the overlay turns on.
        val aspRemaining = remember { mutableIntStateOf(120) }
        LaunchedEffect(aspWarningShown.value) { if (aspWarningShown.value) runAspCountdown(aspRemaining, aspWarningShown) }

        Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                Column(Modifier.fillMaxSize()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The Menu button is hidden on the menu itself.
                        if (selectedScreen.value != Screen.Shortcuts) TextButton(onClick = { navigateTo(Screen.Shortcuts) }) { Text("Menu") }
                        Text(selectedScreen.value.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(8.dp))
                    }
                    when (selectedScreen.value) {
                        Screen.Shortcuts -> ShortcutsScreen(session)
                        Screen.HomeFeed -> HomeFeedScreen(session)
                        Screen.SpotMap -> SpotMapScreen(session)
                        Screen.Pilots -> PilotsScreen(session)
                        Screen.Chat -> ChatScreen(session)
                        Screen.Tracking -> TrackingScreen(session)
                        Screen.Routes -> RoutesScreen(session)
                        Screen.Profile -> ProfileScreen(session)
                        Screen.Notifications -> NotificationsScreen()
                        Screen.Settings -> SettingsScreen()
                    }
                }
                // Drawn after the screen column in the same Box, so it covers the whole screen.
                // "JESTEM OK" hides it and tells the tracking service to reset its alarm state.
                if (aspWarningShown.value) {
                    Column(Modifier.fillMaxSize().background(Color(0xFFB00020)).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("⚠️ BRAK RUCHU", color = Color.White, style = MaterialTheme.typography.headlineLarge)
                        Text("Alarm do opiekunów za ${aspRemaining.intValue} s", color = Color.White)
                        Button(onClick = {
                            aspWarningShown.value = false
                            GpsTrackingService.resetAlarmState(context)
                        }) { Text("JESTEM OK") }
                    }
                }
                // Drawn last in the Box, so an open photo sits above every screen and above the
                // ASP overlay.
                fullscreenImageUrl.value?.let { FullScreenImage(it) }
            }
        }
        // Composed outside the Scaffold, so the dialog appears whichever screen is selected.
        incomingAspAlertSender.value?.let { sender ->
            AlertDialog(
                onDismissRequest = { incomingAspAlertSender.value = null },
                confirmButton = { TextButton(onClick = { incomingAspAlertSender.value = null }) { Text("OK") } },
                title = { Text(incomingAspAlertTitle.value ?: "ALARM ASP") },
                text = { Text("Alarm od: $sender") }
            )
        }
    }

    @Composable
    private fun ShortcutsScreen(session: UserSession) {
        val someoneIsLive = remember { mutableStateOf(false) }
        // The loop runs in this effect's scope, so it stops when the menu leaves the screen and
        // restarts for another user.
        LaunchedEffect(session.numerPl) { runLiveCheckLoop(this, session, someoneIsLive) }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("Witaj, ${session.displayName} (${session.numerPl})")
            Screen.values().filter { it != Screen.Shortcuts }.forEach { s ->
                val mark = when {
                    s == Screen.SpotMap && someoneIsLive.value -> " • ktoś lata na żywo"
                    s == Screen.Chat && hasUnreadChatMessages.value -> " • nowe"
                    s == Screen.HomeFeed && hasUnreadWallUpdates.value -> " • nowe"
                    else -> ""
                }
                Button(onClick = { navigateTo(s) }, modifier = Modifier.fillMaxWidth()) { Text(s.title + mark) }
            }
            TextButton(onClick = onLogout) { Text("Wyloguj") }
        }
    }

    @Composable
    private fun HomeFeedScreen(session: UserSession) {
        // Holds the WebView's pending file-chooser callback until the picker returns. It is
        // cleared afterwards so the next chooser starts fresh.
        val filePathCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
        val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data?.takeIf { result.resultCode == RESULT_OK }
            val clip = data?.clipData
            filePathCallback.value?.onReceiveValue(clip?.let { c -> Array(c.itemCount) { c.getItemAt(it).uri } } ?: data?.data?.let { arrayOf(it) })
            filePathCallback.value = null
        }
        // The factory builds the WebView once per composition of this screen. The update step runs
        // on each recomposition.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                WebView(ctx).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    webViewClient = WPWebViewClient(fullscreenImageUrl, session.name, session.numerPl)
                    webChromeClient = WPWebChromeClient(filePicker, filePathCallback)
                    // Page scripts reach the bridge under the name AndroidImageInterface, and it
                    // can open a picture by setting fullscreenImageUrl.
                    addJavascriptInterface(WPWebViewImageBridge(this@MainActivity, fullscreenImageUrl), "AndroidImageInterface")
                    loadUrl(homeFeedUrl.value)
                }
            },
            update = { if (it.url != homeFeedUrl.value) it.loadUrl(homeFeedUrl.value) }
        )
    }

    @Composable
    private fun FullScreenImage(url: String) {
        val fullBitmap = remember(url) { mutableStateOf<Bitmap?>(null) }
        // Zoom and pan start again at 1× and no offset for each new picture.
        val scale = remember(url) { mutableStateOf(1f) }
        val offset = remember(url) { mutableStateOf(Offset.Zero) }
        // The bitmap is loaded from the fullscreenImageUrl state rather than from the url
        // parameter. Both hold the same value while this image is shown.
        LaunchedEffect(url) { loadFullScreenBitmap(fullscreenImageUrl, fullBitmap) }
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val bmp = fullBitmap.value
            if (bmp != null) {
                Image(
                    bmp.asImageBitmap(), contentDescription = "Zdjęcie na pełnym ekranie",
                    modifier = Modifier.fillMaxSize()
                        .pointerInput(Unit, ZoomPanPointerHandler(scale, offset))
                        .graphicsLayer {
                            // Reading scale and offset inside graphicsLayer applies them when
                            // drawing, so gestures redraw the image without recomposing it.
                            scaleX = scale.value; scaleY = scale.value
                            translationX = offset.value.x; translationY = offset.value.y
                        }
                )
            } else CircularProgressIndicator(Modifier.align(Alignment.Center))
            // Clearing the URL removes this overlay from MainScreen.
            Button(onClick = { fullscreenImageUrl.value = null }, modifier = Modifier.align(Alignment.TopEnd)) { Text("Zamknij") }
        }
    }

    @Composable
    private fun SpotMapScreen(session: UserSession) {
        val context: Context = this
        val scope = rememberCoroutineScope()
        val livePilots = remember { mutableStateOf<List<LivePilotModel>>(emptyList()) }
        val isFetching = remember { mutableStateOf(true) }
        val windMap = remember { mutableStateMapOf<String, Double>() }
        // Remembered so the same map, its zoom and its markers survive recomposition. The starting
        // zoom is 12.
        val mapView = remember { MapView(context).apply { setMultiTouchControls(true); controller.setZoom(12.0) } }
        // One marker per pilot number, reused across updates so that an open info window stays
        // attached to its pilot.
        val markers = remember { mutableMapOf<String, Marker>() }
        val myMarker = remember { Marker(mapView).apply { title = "Ja" } }
        val myLocation = tracker.lastLocation.value
        // Fills livePilots for this user. isFetching shows the progress bar.
        LaunchedEffect(session.numerPl) { pollLivePilots(session, livePilots, isFetching) }
        // Keyed on whether a fix exists, so the wind at the user's position is fetched once, when
        // the first location arrives, and not on every fix.
        LaunchedEffect(myLocation != null) {
            if (myLocation != null) withContext(Dispatchers.IO) { fetchWindForPilot(myLocation, windMap, session.numerPl, myMarker) }
        }
        // Opens the pilot's info window and fetches the wind at that pilot on IO. When the pilot
        // has no marker yet, only the fetch runs.
        fun selectPilot(pilot: LivePilotModel) {
            val marker = markers[pilot.numerPl]
            marker?.showInfoWindow()
            scope.launch(Dispatchers.IO) { loadLivePilotWind(pilot, windMap, marker) }
        }
        Column(Modifier.fillMaxSize()) {
            if (isFetching.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Each update removes every overlay and adds them back from the current lists, so
            // pilots who left disappear from the map.
            AndroidView(factory = { mapView }, modifier = Modifier.fillMaxWidth().height(300.dp), update = { map ->
                map.overlays.clear()
                livePilots.value.forEach { p ->
                    if (p.points.size > 1) map.overlays.add(Polyline(map).apply { setPoints(p.points.map { GeoPoint(it.first, it.second) }) })
                    val m = markers.getOrPut(p.numerPl) { Marker(map) }
                    m.position = GeoPoint(p.lat, p.lon)
                    m.title = p.name
                    // For speed 23.46 and wind 4.04 the snippet reads "23.5 km/h, wiatr 4.0 m/s".
                    // The wind part is left out until the wind is known.
                    m.snippet = "${"%.1f".format(p.speed)} km/h" + (windMap[p.numerPl]?.let { ", wiatr ${"%.1f".format(it)} m/s" } ?: "")
                    m.setOnMarkerClickListener { _, _ -> selectPilot(p); true }
                    map.overlays.add(m)
                }
                myLocation?.let {
                    myMarker.position = GeoPoint(it.latitude, it.longitude)
                    myMarker.snippet = windMap[session.numerPl]?.let { w -> "wiatr ${"%.1f".format(w)} m/s" } ?: ""
                    map.overlays.add(myMarker)
                    // Centres on the user only when nobody is live. Otherwise the next step
                    // centres on the first live pilot.
                    if (livePilots.value.isEmpty()) map.controller.setCenter(myMarker.position)
                }
                livePilots.value.firstOrNull()?.let { map.controller.setCenter(GeoPoint(it.lat, it.lon)) }
                map.invalidate()
            })
            if (myLocation != null) Text("Wiatr u mnie: " + (windMap[session.numerPl]?.let { "%.1f m/s".format(it) } ?: "…"), Modifier.padding(8.dp))
            LazyColumn(Modifier.fillMaxWidth()) {
                items(livePilots.value) { p ->
                    val wind = windMap[p.numerPl]?.let { ", wiatr %.1f m/s".format(it) } ?: ""
                    // Shows speed and vmax with one decimal and distance with two. For example
                    // "Jan (AB1): 20.0 km/h, vmax 35.2, 3.40 km, …".
                    Text(
                        "${p.name} (${p.numerPl}): %.1f km/h, vmax %.1f, %.2f km, %s%s".format(p.speed, p.vmax, p.distanceKm, p.kiteInfo, wind),
                        Modifier.fillMaxWidth().clickable { selectPilot(p) }.padding(8.dp)
                    )
                }
            }
        }
    }

    @Composable
    private fun PilotsScreen(session: UserSession) {
        val isLoadingLocal = remember { mutableStateOf(false) }
        val localPilotsList = remember { mutableStateOf<List<PilotModel>>(emptyList()) }
        val livePilots = remember { mutableStateOf<List<LivePilotModel>>(emptyList()) }
        LaunchedEffect(Unit) { loadGlobalPilots(globalPilots) }
        // The loop receives the member list as it was at launch, and fills localPilotsList and
        // livePilots.
        LaunchedEffect(session.numerPl) { pilotsLoopEffect(false, globalPilots.value, isLoadingLocal, localPilotsList, session, livePilots) }
        // Falls back to the locally loaded list while the shared member list is still empty.
        val pilots = globalPilots.value.ifEmpty { localPilotsList.value }
        // A set of live numbers, so marking a row as LIVE is a lookup rather than a scan.
        val liveNumbers = livePilots.value.map { it.numerPl }.toSet()
        Column(Modifier.fillMaxSize()) {
            if (isLoadingLocal.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            LazyColumn(Modifier.fillMaxSize()) {
                items(pilots) { p ->
                    Row(
                        Modifier.fillMaxWidth().clickable { targetPilotForChat.value = p.numer; navigateTo(Screen.Chat) }.padding(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(p.displayName)
                            Text(p.numer + if (p.numer in liveNumbers) " • LIVE" else "", color = MaterialTheme.colorScheme.primary)
                        }
                        // Reading favorites here makes the heart redraw when toggleFavorite
                        // replaces the set.
                        val fav = p.numer in favorites.value
                        // The action holds the pilot and the toggle function, so a tap switches
                        // that pilot's number in favourites.
                        IconButton(onClick = ToggleFavoriteAction(::toggleFavorite, p)) {
                            Icon(
                                if (fav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                contentDescription = (if (fav) "Ulubiony " else "Dodaj do ulubionych ") + p.numer
                            )
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun ChatScreen(session: UserSession) {
        val showRooms = remember { mutableStateOf(false) }
        // Loads the member list only if no screen has loaded it yet. ChatRoom and RoomsList need
        // it to show names instead of numbers.
        LaunchedEffect(Unit) { if (globalPilots.value.isEmpty()) loadGlobalPilots(globalPilots) }
        Column(Modifier.fillMaxSize()) {
            Row {
                // Clearing the target returns to the general room.
                TextButton(onClick = { targetPilotForChat.value = null; showRooms.value = false }) { Text("Ogólny") }
                TextButton(onClick = { showRooms.value = true }) { Text("Rozmowy") }
            }
            // A blank target is treated like no target and opens the general room.
            if (showRooms.value) RoomsList(session, showRooms)
            else ChatRoom(session, targetPilotForChat.value?.takeIf { it.isNotBlank() } ?: "global")
        }
    }

    @Composable
    private fun RoomsList(session: UserSession, showRooms: MutableState<Boolean>) {
        val scope = rememberCoroutineScope()
        val rooms = remember { mutableStateOf<List<String>>(emptyList()) }
        val roomToDelete = remember { mutableStateOf("") }
        // Loads this user's private room numbers once per user.
        LaunchedEffect(session.numerPl) { loadPrivateRooms(session.numerPl, rooms) }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            if (rooms.value.isEmpty()) Text("Brak rozmów", Modifier.padding(16.dp))
            rooms.value.forEach { room ->
                val open = RoomClickAction({ targetPilotForChat.value = it; showRooms.value = false }, room)
                Column(Modifier.fillMaxWidth().clickable(onClick = open)) {
                    // The pilot is null when the room number is not in the member list.
                    // PrivateRoomRow gets roomToDelete so it can ask for deletion.
                    PrivateRoomRow(room, globalPilots.value.find { it.numer == room }, this@MainActivity, roomToDelete)
                }
            }
        }
        // A non-blank roomToDelete opens the confirmation dialog. The value is cleared before the
        // request, so the dialog closes at once.
        if (roomToDelete.value.isNotBlank()) {
            AlertDialog(
                onDismissRequest = { roomToDelete.value = "" },
                title = { Text("Usunąć rozmowę z ${roomToDelete.value}?") },
                confirmButton = {
                    TextButton(onClick = {
                        val room = roomToDelete.value
                        roomToDelete.value = ""
                        scope.launch(Dispatchers.Main) {
                            // The delete result is ignored. The reload shows what the server now
                            // returns, and the old list stays if the reload fails.
                            deletePrivateRoom(session.numerPl, room)
                            loadPrivateRooms(session.numerPl, rooms)
                        }
                    }) { Text("Usuń") }
                },
                dismissButton = { TextButton(onClick = { roomToDelete.value = "" }) { Text("Anuluj") } }
            )
        }
    }

    @Composable
    private fun ChatRoom(session: UserSession, target: String) {
        val context: Context = this
        val scope = rememberCoroutineScope()
        // Each target gets its own message list, so switching rooms never shows the previous
        // room's messages.
        val messages = remember(target) { mutableStateOf<List<ChatMsg>>(emptyList()) }
        val listState = rememberLazyListState()
        // Not keyed on target, so a draft stays in the field when the room changes.
        val text = remember { mutableStateOf("") }
        val my = session.numerPl
        // Polls every 5 s and replaces the whole list. The loop is cancelled when the target
        // changes or the room leaves the screen.
        LaunchedEffect(target) {
            while (true) {
                messages.value = withContext(Dispatchers.IO) { fetchMessagesWPAsync(my, target) }
                delay(5000)
            }
        }
        val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) scope.launch(Dispatchers.Main) {
                // Encoding runs on IO. If the picture cannot be read, nothing is sent and nothing
                // is shown.
                val image = withContext(Dispatchers.IO) { encodeJpeg(uri) } ?: return@launch
                // The send result is not checked. fetchAndShowImage then receives the list and
                // scroll state.
                sendMessageToWPAsync(my, target, "", image)
                fetchAndShowImage(this@MainActivity, my, target, listState, context, messages)
            }
        }
        Column(Modifier.fillMaxSize()) {
            Text(if (target == "global") "Czat ogólny" else "Rozmowa z $target", Modifier.padding(8.dp))
            // reverseLayout draws item 0 at the bottom and starts scrolled there, so the first
            // entry from fetchMessagesWPAsync sits just above the input row.
            LazyColumn(state = listState, reverseLayout = true, modifier = Modifier.weight(1f).fillMaxWidth()) {
                items(messages.value, key = { it.id }) { m ->
                    val sender = globalPilots.value.find { it.numer == m.senderNumer }?.displayName ?: m.senderNumer
                    Column(Modifier.fillMaxWidth().padding(8.dp)) {
                        Text("$sender · ${m.createdAt}", color = MaterialTheme.colorScheme.primary)
                        if (m.message.isNotBlank()) Text(m.message)
                        if (m.imageUrl.isNotBlank()) {
                            NetworkImage(m.imageUrl, Modifier.size(160.dp).clickable { fullscreenImageUrl.value = m.imageUrl })
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) { Field("Wiadomość", text) }
                // The field is cleared before sending, so a second tap sees blank text and sends
                // nothing. After the send the list is fetched at once instead of waiting up to 5 s
                // for the poll.
                TextButton(onClick = {
                    val toSend = text.value
                    if (toSend.isNotBlank()) {
                        text.value = ""
                        scope.launch(Dispatchers.Main) {
                            scrollAndSendMessage(this@MainActivity, listState, my, target, toSend)
                            messages.value = withContext(Dispatchers.IO) { fetchMessagesWPAsync(my, target) }
                        }
                    }
                }) { Text("Wyślij") }
                TextButton(onClick = { photoPicker.launch("image/*") }) { Text("Zdjęcie") }
            }
        }
    }

    @Composable
    private fun TrackingScreen(session: UserSession) {
        val context: Context = this
        val scope = rememberCoroutineScope()
        val t = tracker
        // Reads every switch at call time, so calling it after changing a state hands the service
        // the new value.
        fun applyService() = toggleTrackingService(context, session, t.isTracking, t.isAspEnabled, t.isLiveEnabled, t.activeKite)
        // Saves only rides with at least one point. The ride figures are reset either way, so the
        // next START begins at zero.
        fun finishRide() {
            if (t.trackPoints.isNotEmpty()) {
                // The millisecond time gives both the route id and the GPX file name, for example
                // trasa_<id>.gpx.
                val id = System.currentTimeMillis().toString()
                val moving = t.movingTimeSeconds.value
                // Average speed is distance over moving hours. For example 12 km in 1800 s gives
                // 12 / 0.5 = 24 km/h, and zero moving time gives 0.
                val route = SavedRoute(
                    id = id,
                    date = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(Date()),
                    distanceKm = t.totalDistance.value,
                    maxSpeedKmh = t.maxSpeed.value,
                    avgSpeedKmh = if (moving > 0) t.totalDistance.value / (moving / 3600.0) else 0.0,
                    movingTimeSec = moving,
                    terrain = "Trawa | Łąka",
                    gpxFileName = "trasa_$id.gpx",
                    points = t.trackPoints.map { it.latitude to it.longitude },
                    kite = t.activeKite.value
                )
                // Inserted at the front to keep savedRoutes newest first. It is then saved locally
                // and backed up to the cloud on IO, and the toast does not wait for the backup.
                savedRoutes.add(0, route)
                saveRoutesToPrefs(context, savedRoutes.toList())
                scope.launch(Dispatchers.IO) { backupRouteToCloud(route, session) }
                Toast.makeText(context, "Trasa zapisana", Toast.LENGTH_SHORT).show()
            }
            t.resetRide()
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text("Prędkość: %.1f km/h".format(t.currentSpeed.value), style = MaterialTheme.typography.headlineMedium)
            Text("Vmax: %.1f km/h".format(t.maxSpeed.value))
            Text("Dystans: %.2f km".format(t.totalDistance.value))
            Text("Czas jazdy: %d:%02d".format(t.movingTimeSeconds.value / 60, t.movingTimeSeconds.value % 60))
            Text("Punkty: ${t.trackPoints.size} · GPS ±%.0f m".format(t.gpsAccuracy.value))
            if (t.isAutoPaused.value) Text("Auto-pauza")
            Row {
                // The flag flips first, then the ride is saved and reset, then the service is
                // told. On STOP the service therefore already sees isTracking set to false.
                Button(onClick = {
                    val stopping = t.isTracking.value
                    t.isTracking.value = !stopping
                    if (stopping) finishRide()
                    applyService()
                }) { Text(if (t.isTracking.value) "STOP" else "START") }
                // Pause is available only during a ride. It flips isManualPaused, which the
                // location callback also receives.
                TextButton(enabled = t.isTracking.value, onClick = { t.isManualPaused.value = !t.isManualPaused.value }) {
                    Text(if (t.isManualPaused.value) "Wznów" else "Pauza")
                }
            }
            // Both switches pass the change to the service at once. Keeping the screen on only
            // changes local state, which MainScreen's effect applies.
            LabeledSwitch("ASP (asystent samotnego pilota)", t.isAspEnabled.value) { t.isAspEnabled.value = it; applyService() }
            LabeledSwitch("Pozycja LIVE", t.isLiveEnabled.value) { t.isLiveEnabled.value = it; applyService() }
            LabeledSwitch("Nie wygaszaj ekranu", t.keepScreenOn.value) { t.keepScreenOn.value = it }
            OutlinedTextField(
                value = t.activeKite.value, label = { Text("Aktywny latawiec") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                onValueChange = { t.activeKite.value = it; GpsTrackingService.setActiveKite(it) }
            )
            // Typing here changes privateTarget, which MainScreen's effect sends to the live
            // stats.
            Field("LIVE tylko dla pilota (numer)", t.privateTarget)
        }
    }

    @Composable
    private fun LabeledSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        // The whole row is the toggle target. The Switch has no handler of its own, so a tap never
        // counts twice.
        Row(
            Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(label, Modifier.weight(1f))
            Switch(checked = checked, onCheckedChange = null)
        }
    }

    @Composable
    private fun RoutesScreen(session: UserSession) {
        val context: Context = this
        val scope = rememberCoroutineScope()
        // Replaces the route with the same id and saves the list. An id that is not found changes
        // nothing, but the list is saved again.
        val onUpdateRoute: (SavedRoute) -> Unit = { r ->
            val i = savedRoutes.indexOfFirst { it.id == r.id }
            if (i >= 0) savedRoutes[i] = r
            saveRoutesToPrefs(context, savedRoutes.toList())
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(savedRoutes, key = { it.id }) { route ->
                Column(Modifier.fillMaxWidth().padding(8.dp)) {
                    Text(route.date + if (route.isPublished) " · opublikowana" else "")
                    Text("%.2f km · vmax %.1f km/h · śr. %.1f km/h · %d min".format(route.distanceKm, route.maxSpeedKmh, route.avgSpeedKmh, route.movingTimeSec / 60))
                    // The factory runs once per list item, so the map shows the points the route
                    // had when the item was first composed. The zoom is 14, centred on the first
                    // point.
                    AndroidView(modifier = Modifier.fillMaxWidth().height(160.dp), factory = { ctx ->
                        MapView(ctx).apply {
                            val geo = route.points.map { GeoPoint(it.first, it.second) }
                            if (geo.size > 1) overlays.add(Polyline(this).apply { setPoints(geo) })
                            controller.setZoom(14.0)
                            geo.firstOrNull()?.let { controller.setCenter(it) }
                            // Registers the map under the route id, so publishRoute can use the
                            // map drawn for this route.
                            mapViewsMap[route.id] = this
                        }
                    })
                    // Disabled once the route is published. publishRoute runs on IO and reports
                    // the changed route through onUpdateRoute.
                    Button(enabled = !route.isPublished, onClick = {
                        scope.launch(Dispatchers.IO) { publishRoute(context, route, session, mapViewsMap, onUpdateRoute) }
                    }) { Text("Publikuj") }
                }
            }
        }
    }

    @Composable
    private fun ProfileScreen(session: UserSession) {
        val context: Context = this
        val scope = rememberCoroutineScope()
        val isUnaffiliated = session.role == UserRole.UNAFFILIATED
        // Read once per composition. Switching guardian mode in Settings takes effect here the
        // next time the profile opens.
        val isObserver = isOpiekunMode.value
        val resolvedProfileUrl = remember { mutableStateOf(session.profileUrl) }
        val pilotsListState = remember { mutableStateOf<List<PilotModel>>(emptyList()) }
        val garageKites = remember { mutableStateOf("") }
        val garageImagesBase64 = remember { mutableStateOf<List<String>>(emptyList()) }
        val isGarageLoaded = remember { mutableStateOf(false) }
        val tempNick = remember { mutableStateOf("") }
        val tempUseOnlyNick = remember { mutableStateOf(false) }
        val isSavingProfile = remember { mutableStateOf(false) }
        val isSavingGarage = remember { mutableStateOf(false) }
        val guardians = session.aspGuardians
        // The first three guardians from the session fill the fields, and any extra ones are not
        // shown. Missing ones start empty.
        val g1 = remember { mutableStateOf(guardians.getOrElse(0) { "" }) }
        val g2 = remember { mutableStateOf(guardians.getOrElse(1) { "" }) }
        val g3 = remember { mutableStateOf(guardians.getOrElse(2) { "" }) }
        val phones = remember { mutableStateOf(session.aspPhones) }
        val isSavingAsp = remember { mutableStateOf(false) }
        val isTestingAsp = remember { mutableStateOf(false) }
        val showChangePinDialog = remember { mutableStateOf(false) }
        val oldPin = remember { mutableStateOf("") }
        val newPin = remember { mutableStateOf("") }
        val showDeleteAccountDialog = remember { mutableStateOf(false) }
        val isDeletingAccount = remember { mutableStateOf(false) }
        // Runs once when the screen opens. It copies nick and flag from the session, then loads
        // the profile URL, member list and garage.
        LaunchedEffect(Unit) {
            loadTempFieldsFromSession(session, tempNick, tempUseOnlyNick)
            loadProfileGarage(session, isObserver, isUnaffiliated, resolvedProfileUrl, pilotsListState, garageKites, garageImagesBase64, isGarageLoaded)
        }
        // Picked images are handled on IO by pickGarageImages, which updates garageImagesBase64.
        // An empty pick does nothing.
        val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
            if (uris.isNotEmpty()) scope.launch(Dispatchers.IO) { pickGarageImages(uris, context, garageImagesBase64) }
        }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(session.displayName, style = MaterialTheme.typography.headlineSmall)
            Text(session.numerPl + if (isUnaffiliated) " · niezrzeszony" else " · pilot klubowy")
            Text("Pilotów w bazie: ${pilotsListState.value.size}")
            // Opens the user's profile inside the club page screen by pointing homeFeedUrl at it.
            if (resolvedProfileUrl.value.isNotBlank()) TextButton(onClick = {
                homeFeedUrl.value = resolvedProfileUrl.value
                navigateTo(Screen.HomeFeed)
            }) { Text("Mój profil: ${resolvedProfileUrl.value}") }

            Field("Nick", tempNick)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = tempUseOnlyNick.value, onCheckedChange = { tempUseOnlyNick.value = it })
                Text("Pokazuj tylko nick")
            }
            // The save runs on IO. saveProfile gets updateSession, so a saved nick can reach the
            // stored session and displayName.
            Button(enabled = !isSavingProfile.value, onClick = {
                isSavingProfile.value = true
                scope.launch(Dispatchers.IO) { saveProfile(session, tempNick, tempUseOnlyNick, ::updateSession, context, isSavingProfile) }
            }) { Text("Zapisz profil") }

            // The garage is shown only to club pilots outside guardian mode.
            if (!isUnaffiliated && !isObserver) {
                Text("Garaż", style = MaterialTheme.typography.titleMedium)
                if (!isGarageLoaded.value) Text("Wczytywanie garażu…")
                Field("Latawce", garageKites)
                Row {
                    garageImagesBase64.value.forEach { img ->
                        NetworkImage(img, Modifier.size(64.dp).padding(2.dp).clickable { fullscreenImageUrl.value = img })
                    }
                }
                Text("Zdjęć: ${garageImagesBase64.value.size}")
                Row {
                    TextButton(onClick = { imagePicker.launch("image/*") }) { Text("Wybierz zdjęcia") }
                    Button(enabled = !isSavingGarage.value, onClick = {
                        isSavingGarage.value = true
                        scope.launch(Dispatchers.IO) { saveGarage(session, garageKites, garageImagesBase64, context, isSavingGarage) }
                    }) { Text("Zapisz garaż") }
                }
            }

            Text("ASP – opiekunowie", style = MaterialTheme.typography.titleMedium)
            // The first two guardian fields can be edited only by unaffiliated users.
            Field("Opiekun 1", g1, enabled = isUnaffiliated)
            Field("Opiekun 2", g2, enabled = isUnaffiliated)
            Field("Opiekun 3", g3)
            Field("Telefony ASP", phones)
            Row {
                Button(enabled = !isSavingAsp.value, onClick = {
                    isSavingAsp.value = true
                    scope.launch(Dispatchers.Main) {
                        // Runs on Main. saveAspConfig gets kbpl_settings and updateSession, so the
                        // saved guardians and phones can also reach the in-memory session.
                        saveAspConfig(isUnaffiliated, context, this@MainActivity, settingsPrefs(), ::updateSession, session, g1, g2, g3, phones, isSavingAsp)
                    }
                }) { Text("Zapisz ASP") }
                TextButton(enabled = !isTestingAsp.value, onClick = {
                    isTestingAsp.value = true
                    scope.launch(Dispatchers.IO) { sendAspTest(session, context, isTestingAsp) }
                }) { Text("Test ASP") }
            }

            Text("Konto", style = MaterialTheme.typography.titleMedium)
            Row {
                TextButton(onClick = { showChangePinDialog.value = true }) { Text("Zmień PIN") }
                TextButton(onClick = { showDeleteAccountDialog.value = true }) { Text("Usuń konto") }
                TextButton(onClick = onLogout) { Text("Wyloguj") }
            }
        }
        if (showChangePinDialog.value) {
            AlertDialog(
                onDismissRequest = { showChangePinDialog.value = false },
                title = { Text("Zmiana PIN") },
                text = { Column { Field("Stary PIN", oldPin, secret = true); Field("Nowy PIN", newPin, secret = true) } },
                confirmButton = { TextButton(onClick = { scope.launch(Dispatchers.Main) { changePin(session, context, oldPin, newPin, showChangePinDialog) } }) { Text("Zmień") } },
                dismissButton = { TextButton(onClick = { showChangePinDialog.value = false }) { Text("Anuluj") } }
            )
        }
        if (showDeleteAccountDialog.value) {
            AlertDialog(
                onDismissRequest = { showDeleteAccountDialog.value = false },
                title = { Text("Usunąć konto?") },
                text = { if (isDeletingAccount.value) CircularProgressIndicator() else Text("Tej operacji nie można cofnąć.") },
                confirmButton = {
                    TextButton(enabled = !isDeletingAccount.value, onClick = {
                        isDeletingAccount.value = true
                        scope.launch(Dispatchers.IO) { deleteAccount(session, context, onLogout, isDeletingAccount, showDeleteAccountDialog) }
                    }) { Text("Usuń") }
                },
                dismissButton = { TextButton(onClick = { showDeleteAccountDialog.value = false }) { Text("Anuluj") } }
            )
        }
    }

    @Composable
    private fun NotificationsScreen() {
        LazyColumn(Modifier.fillMaxSize()) {
            // Shows a placeholder row when there are no notifications. The items keep their
            // newest-first order.
            if (notificationsList.isEmpty()) item { Text("Brak powiadomień", Modifier.padding(16.dp)) }
            items(notificationsList, key = { it.id }) { n ->
                Column(Modifier.fillMaxWidth().padding(8.dp)) {
                    Text(n.title, style = MaterialTheme.typography.titleMedium)
                    Text(n.message)
                    Text(n.timestamp, color = Color.Gray)
                }
            }
        }
    }

    @Composable
    private fun SettingsScreen() {
        val prefs = settingsPrefs()
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            listOf(
                "notif_private" to "Powiadomienia: wiadomości prywatne",
                "notif_global" to "Powiadomienia: czat ogólny",
                "notif_wall" to "Powiadomienia: tablica",
                "notif_live" to "Powiadomienia: LIVE",
                "opiekun_mode" to "Tryb opiekuna",
                "live_only_for_members" to "LIVE widoczne tylko dla członków",
                "hide_name_on_live" to "Ukryj nazwisko na LIVE"
            ).forEach { (key, label) ->
                val default = key.startsWith("notif_")
                // Each switch remembers its own value by position in this fixed list. Reordering
                // the list while the screen is open would mix up the remembered values.
                val checked = remember { mutableStateOf(prefs.getBoolean(key, default)) }
                LabeledSwitch(label, checked.value) {
                    checked.value = it
                    prefs.edit().putBoolean(key, it).apply()
                    // Guardian mode is also mirrored into the activity state, so ProfileScreen
                    // sees the change without rereading preferences.
                    if (key == "opiekun_mode") isOpiekunMode.value = it
                }
            }
        }
    }
}
