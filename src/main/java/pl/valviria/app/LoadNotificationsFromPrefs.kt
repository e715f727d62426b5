/*
 * Rebuilds the observable notification list from a JSON array kept in preferences. Entries that
 * are not objects, or that have neither a title nor a message, are skipped. If anything throws,
 * the list is left as it was and the stored key is deleted.
 */
package pl.valviria.app

import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray
import java.util.ArrayList
import java.util.UUID

suspend fun loadNotificationsFromPrefs(
    prefs: SharedPreferences,
    notificationsList: SnapshotStateList<MainActivity.AppNotification>
) {
    try {
        // A missing key parses as an empty array, so the list ends up cleared.
        val jsonArray = JSONArray(prefs.getString("notifications_list", "[]") ?: "[]")

        val loadedList = ArrayList<MainActivity.AppNotification>()
        for (i in 0 until jsonArray.length()) {
            val obj = jsonArray.optJSONObject(i)
            if (obj != null) {
                val title = obj.optString("title", "")
                val message = obj.optString("message", "")
                // Example: an entry with a blank title and message "x" is kept, while one with
                // both blank is dropped; an entry without an id gets a fresh random UUID on every
                // load.
                if (title.isNotBlank() || message.isNotBlank()) {
                    loadedList.add(
                        MainActivity.AppNotification(
                            obj.optString("id", UUID.randomUUID().toString()),
                            title,
                            message,
                            obj.optString("timestamp", ""),
                            obj.optString("type", "normal")
                        )
                    )
                }
            }
        }
        // The list is replaced only after the whole array has been read, so a failure while
        // parsing never leaves it half filled.
        notificationsList.clear()
        notificationsList.addAll(loadedList)
    } catch (e: Exception) {
        prefs.edit().remove("notifications_list").apply()
    }
}
