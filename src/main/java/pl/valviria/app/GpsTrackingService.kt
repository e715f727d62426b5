/*
 * A foreground location service that runs two coroutine loops on an IO scope. One loop posts the
 * pilot's position and live stats as JSON every 3 seconds while live sharing is on. The other
 * checks every 5 seconds how long the pilot has been still and, while ASP is enabled, escalates
 * from a local ringing warning at 8 minutes to a server alarm at 10 minutes. Position, speed and
 * profile data sit in companion fields set through the setters and updateMovement, and the loops
 * read them. Movement, a RESET_ASP_ALARM intent or turning ASP off clears the flags and stops
 * ringtone, vibration and the warning notification.
 */
package pl.valviria.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.VibrationEffect
import androidx.core.app.NotificationCompat
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class GpsTrackingService : Service() {

    private val CHANNEL_ID = "gps_tracker_channel"
    /**
     * Both loops test isActive and suspend in delay, so cancelling this scope in onDestroy ends
     * them.
     */
    private var serviceScope = CoroutineScope(Dispatchers.IO + Job())

    // Written by the reset action on the main thread and read by the monitor on an IO thread.
    @Volatile private var isWarningShown = false
    /**
     * Once true it blocks both a new warning and a second alarm until movement, a reset or ASP
     * being turned off clears it.
     */
    @Volatile private var isAlarmTriggered = false
    /**
     * Volatile because stopRinging can run from the reset action on the main thread while the
     * monitor sets the ringtone on an IO thread.
     */
    @Volatile private var activeRingtone: android.media.Ringtone? = null
    /**
     * Never set back to false; the scope is only cancelled in onDestroy, so a new instance starts
     * with it false.
     */
    private var loopsStarted = false
    private var wakeLock: PowerManager.WakeLock? = null

    companion object {
        var isAspEnabled = false
        /**
         * Moves forward only for speeds of at least 2.5 km/h, and also on each start command and
         * each reset, so the 8- and 10-minute limits count from the latest of these.
         */
        private var lastMovementTime = System.currentTimeMillis()

        // Zmienne danych
        private var currentLat = 0.0
        /**
         * A value of 0.0 is taken as no fix yet, and the live loop sends nothing while latitude or
         * longitude is 0.0.
         */
        private var currentLon = 0.0
        private var currentSpeedKmh = 0.0
        private var currentVmax = 0.0
        private var currentDistance = 0.0
        var privateLiveTarget: String? = null

        fun getLastMovementTime() = lastMovementTime
        fun setLastMovementTime(time: Long) { lastMovementTime = time }

        fun getCurrentLat() = currentLat
        fun setCurrentLat(l: Double) { currentLat = l }

        fun getCurrentLon() = currentLon
        fun setCurrentLon(l: Double) { currentLon = l }

        fun getCurrentSpeedKmh() = currentSpeedKmh
        fun setCurrentSpeedKmh(s: Double) { currentSpeedKmh = s }

        fun getCurrentVmax() = currentVmax
        fun setCurrentVmax(s: Double) { currentVmax = s }

        fun getCurrentDistance() = currentDistance
        fun setCurrentDistance(d: Double) { currentDistance = d }

        // --- DANE PILOTA ---
        private var userName = "Pilot"
        fun getUserName() = userName
        fun setUserName(s: String) { userName = s }

        private var userNumerPl = ""
        fun getUserNumerPl() = userNumerPl
        fun setUserNumerPl(s: String) { userNumerPl = s }

        // --- TELEFONY ASP ---
        private var aspPhones = ""
        fun getAspPhones() = aspPhones
        fun setAspPhones(p: String) { aspPhones = p }

        private var activeKite = ""
        fun getActiveKite() = activeKite
        fun setActiveKite(k: String) { activeKite = k }

        var isLiveEnabled = false

        private var aspGuardians: List<String> = emptyList()
        fun getAspGuardians(): List<String> = aspGuardians
        fun setAspGuardians(g: List<String>) { aspGuardians = g }

        /**
         * Always stores position and speed, but only speeds of 2.5 km/h or more refresh the
         * movement clock. For example, drifting at 1.8 km/h for 10 minutes still leads to the
         * alarm.
         */
        fun updateMovement(lat: Double, lon: Double, speedKmh: Float) {
            currentLat = lat
            currentLon = lon
            currentSpeedKmh = speedKmh.toDouble()
            if (speedKmh >= 2.5f) {
                lastMovementTime = System.currentTimeMillis()
            }
        }

        /**
         * These values are only read by the live loop; a null target is sent there as an empty
         * string.
         */
        fun updateLiveStats(vmax: Double, dist: Double, target: String?) {
            currentVmax = vmax
            currentDistance = dist
            privateLiveTarget = target
        }

        /**
         * Sends the reset as a start command, so a running instance handles it in onStartCommand
         * and returns before the foreground notification is built.
         */
        fun resetAlarmState(context: Context) {
            val intent = Intent(context, GpsTrackingService::class.java).apply {
                action = "RESET_ASP_ALARM"
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ValviRia::GpsServiceLock").apply {
            // The lock times out after 43,200,000 ms even if onDestroy never releases it.
            acquire(12 * 60 * 60 * 1000L)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The reset stops sound, vibration and the warning notification, clears both flags and
        // restarts the movement clock, so the monitor counts a fresh 8 minutes.
        if (intent?.action == "RESET_ASP_ALARM") {
            stopRinging()
            isWarningShown = false
            isAlarmTriggered = false
            lastMovementTime = System.currentTimeMillis()
            return START_STICKY
        }

        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE)

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("ValviRia System")
            .setContentText("Ochrona ASP / Pozycja LIVE aktywna w tle")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()

        // From Android Q the foreground start declares the location service type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(1, notification)
        }

        // Counting from now prevents an old timestamp from firing the warning right after a start.
        lastMovementTime = System.currentTimeMillis()

        // Every toggle starts the service again; only the first start launches the loops.
        if (loopsStarted) return START_STICKY
        loopsStarted = true
        serviceScope.launch {
            startAspMonitor()
        }
        serviceScope.launch {
            startLiveLocationLoop()
        }

        return START_STICKY
    }

    private suspend fun startLiveLocationLoop() {
        val sharedPref = getSharedPreferences("kbpl_settings", MODE_PRIVATE)

        while (serviceScope.isActive) {
            // Sending needs live sharing on, a fix and a non-blank numer_pl; otherwise the loop
            // just waits 3 seconds and checks again.
            if (isLiveEnabled && currentLat != 0.0 && currentLon != 0.0 && getUserNumerPl().isNotBlank()) {
                try {
                    val url = URL("https://tracker.example/wp-json/kbpl/v1/live-location")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.apply {
                        requestMethod = "POST"
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        connectTimeout = 5000
                        readTimeout = 5000
                        doOutput = true
                    }

                    // The saved flag picks the visibility string "members" or "all".
                    val savedVisibility = sharedPref.getBoolean("live_only_for_members", false)
                    val liveVisibility = if (savedVisibility) "members" else "all"
                    val hideName = sharedPref.getBoolean("hide_name_on_live", false)
                    // With the hide option on, the numer_pl is sent in the name field.
                    val sendName = if(hideName) getUserNumerPl() else getUserName()

                    val payload = JSONObject().apply {
                        put("numer_pl", getUserNumerPl())
                        put("name", sendName)
                        put("lat", currentLat)
                        put("lon", currentLon)
                        put("speed_kmh", currentSpeedKmh)
                        put("vmax", currentVmax)
                        put("distance", currentDistance)
                        put("private_target", privateLiveTarget ?: "")
                        put("visibility", liveVisibility)
                        put("kite", getActiveKite())
                    }

                    conn.outputStream.use { os ->
                        val writer = OutputStreamWriter(os, "UTF-8")
                        writer.write(payload.toString())
                        writer.flush()
                    }
                    // Reading the response code makes the request complete; the code itself is
                    // ignored, so a rejected post is simply followed by the next one 3 seconds
                    // later.
                    conn.responseCode
                    conn.disconnect()
                } catch (e: Exception) {
                    // Any network or JSON failure is only logged, and the loop keeps running.
                    e.printStackTrace()
                }
            }
            delay(3000)
        }
    }

    private suspend fun startAspMonitor() {
        while (serviceScope.isActive) {
            if (isAspEnabled) {
                // Example: last movement at 12:00:00, ticks every 5 s. The warning fires on the
                // first tick at or after 12:08:00 and the alarm on the first tick at or after
                // 12:10:00.
                val timeSinceLastMovement = System.currentTimeMillis() - lastMovementTime

                // Pilot znów się porusza – kasujemy ostrzeżenie i alarm
                if (timeSinceLastMovement < 8 * 60 * 1000L) {
                    // Stopping only when a flag is set keeps the sound calls off the ticks where
                    // nothing is active.
                    if (isWarningShown || isAlarmTriggered) {
                        isWarningShown = false
                        isAlarmTriggered = false
                        stopRinging()
                    }
                }

                val expiredTrigger = 10 * 60 * 1000L

                // OSTRZEŻENIE DLA PILOTA PO 8 MINUTACH BEZ RUCHU
                if (timeSinceLastMovement >= 8 * 60 * 1000L && !isWarningShown && !isAlarmTriggered) {
                    isWarningShown = true
                    triggerLocalWarning()
                }

                // --- JEŚLI ASP ZAREJESTRUJE BRAK RUCHU ALARM ---
                if (timeSinceLastMovement >= expiredTrigger && !isAlarmTriggered) {
                    // isAlarmTriggered stays true until movement or a reset, so one idle period
                    // sends the alarm only once. A send that fails is tried again on the next tick,
                    // without warning the pilot again.
                    isAlarmTriggered = true
                    isWarningShown = false

                    // The local ringing is stopped before sending, so it ends when the alarm goes
                    // to the server.
                    stopRinging()

                    // PRZEKAZANIE ALARMU DO BACKENDU
                    if (!sendPushAlertToServer()) {
                        // This restores the warned state without ringing again, so the next tick 5
                        // s later retries the send.
                        isAlarmTriggered = false
                        isWarningShown = true
                    }
                }
            } else {
                // While ASP is off, every tick clears the flags and stops sound, vibration and
                // notification 999.
                isWarningShown = false
                isAlarmTriggered = false
                stopRinging()
            }
            delay(5000)
        }
    }

    // Lokalne ostrzeżenie dla pilota: dźwięk, wibracja i pełnoekranowe powiadomienie
    private fun triggerLocalWarning() {
        try {
            // 1. ODPALAMY DŹWIĘK W PĘTLI
            var alertUri: android.net.Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            // Falls back to the ringtone sound when the default alarm sound is null.
            if (alertUri == null) alertUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

            activeRingtone = RingtoneManager.getRingtone(this, alertUri)
            activeRingtone?.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Looping needs Android P; on older versions the ringtone plays once while the
                // vibration keeps repeating.
                activeRingtone?.isLooping = true
            }
            activeRingtone?.play()

            // 2. ODPALAMY WIBRACJE W PĘTLI
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
            // Pattern: 0 ms wait, 1000 ms on, 500 ms off, 1000 ms on, 500 ms off; repeat index 0
            // replays it until vibrator.cancel in stopRinging.
            val vibePattern = longArrayOf(0, 1000, 500, 1000, 500)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val vibrationEffect = VibrationEffect.createWaveform(vibePattern, 0)
                vibrator.vibrate(vibrationEffect)
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(vibePattern, 0)
            }

            // Sygnał o ostrzeżeniu ASP dla aplikacji
            val broadcastIntent = Intent("pl.valviria.app.ASP_WARNING")
            // This broadcast tells the app that the ASP warning is active.
            sendBroadcast(broadcastIntent)

            // 3. WYLATUJE NA EKRAN NATYCHMIAST
            val intent = Intent(this, MainActivity::class.java).apply {
                // The flags reuse an existing MainActivity instead of stacking a new one, and the
                // activity gets the asp_emergency extra.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("asp_emergency", true)
            }
            // Its own request code, so the emergency extra does not reach the service notification's
            // PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                this, 999, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notif = NotificationCompat.Builder(this, "CHAT_CHANNEL_ID")
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("⚠️ ALARM ASP")
                .setContentText("Brak ruchu od 8 min! Kliknij, aby anulować wysyłkę alarmu.")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true)
                .build()

            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Id 999 matches the cancel in stopRinging, so any stop removes this notification.
            manager.notify(999, notif)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on every tick while ASP is off and on each reset, so each step works when nothing is
     * playing: a null ringtone is skipped and both cancel calls find nothing to remove.
     */
    private fun stopRinging() {
        activeRingtone?.stop()
        activeRingtone = null
        val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator
        vibrator.cancel()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.cancel(999)
    }

    /**
     * Returns true only for a 2xx response; any exception, timeout or other status returns false,
     * so the monitor tries the send again.
     */
    private suspend fun sendPushAlertToServer(): Boolean {
        return try {
            val url = URL("https://tracker.example/wp-json/kbpl/v1/asp-alarm")
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                // The 10-second timeouts block only the monitor's coroutine, which delays its next
                // tick.
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
            }

            val payload = JSONObject().apply {
                put("name", getUserName())
                put("numer_pl", getUserNumerPl())
                put("lat", currentLat)
                put("lon", currentLon)
                put("phones", getAspPhones())

                // Flaga alarmowa dla backendu
                put("is_emergency", true)
                put("alert_title", "⚠️ ALARM ASP - BRAK RUCHU")
                put("alert_body", "Pilot ${getUserName()} nie reaguje! Sprawdź pozycję GPS.")

                val array = JSONArray()
                // Each guardian entry is trimmed before it is added; an empty list sends an empty
                // array.
                getAspGuardians().forEach { guardian -> array.put(guardian.trim()) }
                put("guardians", array)
            }

            conn.outputStream.use { os ->
                val writer = OutputStreamWriter(os, "UTF-8")
                writer.write(payload.toString())
                writer.flush()
            }
            val code = conn.responseCode
            conn.disconnect()
            code in 200..299
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cancelling the scope first stops the loops from starting new ringing after stopRinging
     * clears it, and the wake lock is released only if still held.
     */
    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
        stopRinging()
        wakeLock?.let { if (it.isHeld) it.release() }
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; before that the foreground notification needs no
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID, "Ochrona ASP i GPS", NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(serviceChannel)
        }
    }
}
