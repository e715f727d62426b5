/*
 * Handles Firebase Cloud Messaging events for the app: a new registration token is posted to a
 * remote REST endpoint, and each incoming message is classified, filtered and delivered.
 * onMessageReceived decides whether a message is an ASP alarm, then applies the "opiekun_mode"
 * flag and the per-type switches from the "kbpl_settings" preferences. A message that passes is
 * saved to a capped history, broadcast inside the app and shown as a system notification. ASP
 * alarms also ring the default alarm tone, vibrate and open MainActivity directly.
 */
package pl.valviria.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        /**
         * Returns at once if the number or token is blank. Otherwise the POST runs on a new thread
         * so the caller is not blocked. The number is sent under both "user" and "numer_pl", and
         * an empty pin is sent as "". The response code is only logged, and any exception is
         * caught and logged without a retry.
         */
        fun sendTokenToWP(numerPl: String, token: String, pin: String = "") {
            if (numerPl.isBlank() || token.isBlank()) return
            thread {
                try {
                    val url = URL("https://api.example/wp-json/kbpl/v1/save-fcm-token")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "POST"
                    conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                    conn.setRequestProperty("Accept", "application/json")
                    // The 10-second connect and read limits bound how long the background thread
                    // can hang on an unreachable server.
                    conn.connectTimeout = 10000
                    conn.readTimeout = 10000
                    conn.doOutput = true

                    val jsonParam = JSONObject()
                    jsonParam.put("user", numerPl)
                    jsonParam.put("numer_pl", numerPl)
                    jsonParam.put("fcm_token", token)
                    jsonParam.put("pin", pin)

                    conn.outputStream.use { os ->
                        val input = jsonParam.toString().toByteArray(Charsets.UTF_8)
                        os.write(input, 0, input.size)
                    }
                    // Reading responseCode waits for the server's reply; its value does not change
                    // what happens next.
                    val code = conn.responseCode
                    Log.d("FCM_REGISTER", "Token dla $numerPl wysłany. Kod: $code")
                    conn.disconnect()
                } catch (e: Exception) {
                    Log.e("FCM_REGISTER", "Błąd wysyłki tokena: ${e.message}")
                }
            }
        }
    }

    /**
     * The token is uploaded only when a user number is stored in "kbpl_auth"; otherwise this
     * method drops it.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val prefs = getSharedPreferences("kbpl_auth", Context.MODE_PRIVATE)
        val numerPl = prefs.getString("user_numer", "") ?: ""
        val pin = prefs.getString("user_pin", "") ?: ""
        if (numerPl.isNotBlank()) {
            sendTokenToWP(numerPl, token, pin)
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)

        // A missing type defaults to "chat". Title and body from the notification payload take
        // precedence over the data fields, which in turn take precedence over the fixed defaults.
        val typeRaw = remoteMessage.data["type"] ?: "chat"
        val title = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "ValviRia Polska"
        val messageBody = remoteMessage.notification?.body ?: remoteMessage.data["message"] ?: "Nowa wiadomość"
        val senderName = remoteMessage.data["sender"] ?: ""

        // Any title or body containing "ASP" in any letter case counts as an alarm. For example, a
        // "chat" message titled "Aspiryna" becomes type "asp_alarm".
        val isASPAlarm = typeRaw == "asp_alarm" || title.contains("ASP", ignoreCase = true) || messageBody.contains("ASP", ignoreCase = true)
        val type = if (isASPAlarm) "asp_alarm" else typeRaw

        val prefs = getSharedPreferences("kbpl_settings", Context.MODE_PRIVATE)

        val isOpiekunMode = prefs.getBoolean("opiekun_mode", false)
        // With opiekun_mode on, only ASP alarms pass; every other message is dropped before it is
        // stored, broadcast or shown.
        if (isOpiekunMode && !isASPAlarm) return

        // Sound and vibration start here immediately, separately from the notification channel,
        // and MainActivity is launched from the service context. A failure is only printed, and
        // execution still continues to storage and the notification.
        if (isASPAlarm) {
            try {
                val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                val ringtone = RingtoneManager.getRingtone(applicationContext, alarmUri)
                ringtone.audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                ringtone.play()
                val v = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                // The pattern waits 0 ms, then gives three 1-second pulses separated by 0.5-second
                // pauses. A repeat index of -1 plays it once.
                val pattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v?.vibrate(VibrationEffect.createWaveform(pattern, -1))
                } else {
                    @Suppress("DEPRECATION") v?.vibrate(pattern, -1)
                }
                val alarmIntent = Intent(applicationContext, MainActivity::class.java)
                alarmIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                alarmIntent.putExtra("type", "asp_alarm")
                alarmIntent.putExtra("sender", senderName)
                alarmIntent.putExtra("title", title)
                alarmIntent.putExtra("message", messageBody)
                applicationContext.startActivity(alarmIntent)
            } catch (e: Exception) { e.printStackTrace() }
        }

        // Each switch defaults to enabled. Types other than these four are never filtered.
        if (!isASPAlarm) {
            val isPrivateEnabled = prefs.getBoolean("notif_private", true)
            val isGlobalEnabled = prefs.getBoolean("notif_global", true)
            val isWallEnabled = prefs.getBoolean("notif_wall", true)
            val isLiveEnabled = prefs.getBoolean("notif_live", true)

            if (type == "private_chat" && !isPrivateEnabled) return
            if (type == "chat" && !isGlobalEnabled) return
            if (type == "wall" && !isWallEnabled) return
            if (type == "live" && !isLiveEnabled) return
        }

        // The message is stored before the broadcast, so a receiver that reloads the saved list
        // already finds the new entry.
        saveNotificationLocally(title, messageBody, type)

        // Addressed to this app alone: the extras carry the message itself.
        val broadcastIntent = Intent("pl.valviria.app.NEW_NOTIFICATION").setPackage(packageName)
        broadcastIntent.putExtra("type", type)
        broadcastIntent.putExtra("title", title)
        broadcastIntent.putExtra("message", messageBody)
        broadcastIntent.putExtra("sender", senderName)
        sendBroadcast(broadcastIntent)

        showNotification(title, messageBody, type, senderName)
    }

    /**
     * The history is kept newest first and capped at 50: the new entry goes to index 0, then at
     * most 49 older entries are copied. For example, with 50 stored, the oldest is dropped. If the
     * stored JSON does not parse, the exception is printed and the old string stays unchanged. The
     * timestamp is stored as text in the device locale's "dd.MM.yyyy HH:mm" form.
     */
    private fun saveNotificationLocally(title: String, message: String, type: String) {
        val prefs = getSharedPreferences("kbpl_settings", Context.MODE_PRIVATE)
        val savedNotifs = prefs.getString("notifications_list", "[]") ?: "[]"
        try {
            val array = JSONArray(savedNotifs)
            val newNotif = JSONObject()
            newNotif.put("id", UUID.randomUUID().toString())
            newNotif.put("title", title)
            newNotif.put("message", message)
            val sdf = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
            newNotif.put("timestamp", sdf.format(Date()))
            newNotif.put("type", type)

            val newArray = JSONArray()
            newArray.put(newNotif)
            for (i in 0 until Math.min(array.length(), 49)) { newArray.put(array.getJSONObject(i)) }
            prefs.edit().putString("notifications_list", newArray.toString()).apply()
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun showNotification(title: String, message: String, type: String, sender: String) {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Only the type and title are checked here, not the body; the caller already passes
        // "asp_alarm" for alarms it detected from the body.
        val isASPAlarm = type == "asp_alarm" || title.contains("ASP", ignoreCase = true)
        val channelId = when {
            isASPAlarm -> "ASP_CRITICAL_ALARM_ID"
            type == "live" -> "LIVE_CHANNEL_ID"
            else -> "CHAT_CHANNEL_ID"
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only the ASP channel is created here, and only if it is absent, so its sound and
            // vibration are fixed at first creation. Nothing here creates LIVE_CHANNEL_ID or
            // CHAT_CHANNEL_ID.
            if (isASPAlarm && notificationManager.getNotificationChannel(channelId) == null) {
                val aspChannel = NotificationChannel(
                    channelId,
                    "Alarmy ASP (Zagrożenie Życia)",
                    NotificationManager.IMPORTANCE_HIGH
                )
                aspChannel.description = "Głośne alarmy dźwiękowe i wibracje dla Asystenta Samotnego Pilota"
                aspChannel.enableVibration(true)
                aspChannel.vibrationPattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)

                val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                aspChannel.setSound(alarmUri, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())

                notificationManager.createNotificationChannel(aspChannel)
            }
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("type", if(isASPAlarm) "asp_alarm" else type)
            putExtra("sender", sender)
        }
        // Using the current milliseconds as the request code gives each notification its own
        // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
        // Two notifications in the same millisecond would share one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(this, System.currentTimeMillis().toInt(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(if (isASPAlarm) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)
            .setCategory(if (isASPAlarm) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_MESSAGE)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)

        // The builder's sound and vibration apply below Android O; from O on, the channel's
        // settings are used instead.
        if (isASPAlarm) {
            val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            notificationBuilder.setSound(alarmUri)
            notificationBuilder.setVibrate(longArrayOf(0, 1000, 500, 1000, 500, 1000))
        }

        // The notification id also comes from the current time, so each message appears as a
        // separate notification rather than replacing the previous one.
        notificationManager.notify(System.currentTimeMillis().toInt(), notificationBuilder.build())
    }
}
