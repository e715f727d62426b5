/*
 * Reacts to app broadcasts by updating Compose state shared with the UI, in three tiers checked in
 * order. An ASP_WARNING action sets the warning flag and brings MainActivity to the front. An
 * "asp_alarm" type is recorded and stores the sender and title of the incoming alert. Any other
 * type is dropped in opiekun mode or when its preference toggle is off. Otherwise it is recorded,
 * and it may raise unread flags and a chat snackbar depending on the current screen. All state is
 * passed in by the caller, and NotificationReceiverDisposable unregisters this receiver.
 */
package pl.valviria.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NotificationReceiver(
    private val context: Context,
    private val addAppNotification: (String, String, String) -> Unit,
    private val prefs: SharedPreferences,
    private val coroutineScope: CoroutineScope,
    private val aspWarningShown: MutableState<Boolean>,
    private val incomingAspAlertSender: MutableState<String?>,
    private val incomingAspAlertTitle: MutableState<String?>,
    private val isOpiekunMode: MutableState<Boolean>,
    private val selectedScreen: MutableState<MainActivity.Screen>,
    private val hasUnreadChatMessages: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val navigateToScreen: (MainActivity.Screen) -> Unit,
    private val targetPilotForChat: MutableState<String?>,
    private val hasUnreadWallUpdates: MutableState<Boolean>
) : BroadcastReceiver() {

    /**
     * The ctx parameter is ignored, and startActivity uses the context given to the constructor.
     */
    override fun onReceive(ctx: Context?, intent: Intent?) {
        // =========================================================
        // 1. ALARM ASP_WARNING – PRZYWRÓCENIE APLIKACJI NA WIERZCH
        // =========================================================
        if (intent?.action == "pl.valviria.app.ASP_WARNING") {
            aspWarningShown.value = true
            // NEW_TASK lets startActivity run from a non-Activity context, and SINGLE_TOP with
            // CLEAR_TOP reuses an existing MainActivity instead of stacking a new one.
            val activityIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            context.startActivity(activityIntent)
            // Returning here keeps the warning from falling through to the type-based handling
            // below.
            return
        }

        // Missing extras fall back to defaults. A null intent gives type "normal", which no toggle
        // below filters, so it is recorded with the default title and message unless opiekun mode
        // is on.
        val type = intent?.getStringExtra("type") ?: "normal"
        val title = intent?.getStringExtra("title") ?: "Powiadomienie"
        val msg = intent?.getStringExtra("message") ?: "Nowa wiadomość"
        val sender = intent?.getStringExtra("sender")

        // =========================================================
        // 2. ALARMY ASP
        // =========================================================
        if (type == "asp_alarm") {
            // ASP alarms are recorded before the mode and preference checks, so they appear even
            // in opiekun mode and with all toggles off.
            addAppNotification(title, msg, type)
            // A missing or blank sender leaves the previous alert sender and title untouched.
            if (!sender.isNullOrBlank()) {
                incomingAspAlertSender.value = sender
                incomingAspAlertTitle.value = title
            }
            return
        }

        // =========================================================
        // 3. ZWYKŁE POWIADOMIENIA AKTYWNE
        // =========================================================
        if (isOpiekunMode.value) return

        // Each toggle defaults to true, so an absent preference means that type is shown.
        val notifPrivate = prefs.getBoolean("notif_private", true)
        val notifGlobal = prefs.getBoolean("notif_global", true)
        val notifWall = prefs.getBoolean("notif_wall", true)
        val notifLive = prefs.getBoolean("notif_live", true)

        // Only these four types can be muted, and any other type always passes.
        if (type == "private_chat" && !notifPrivate) return
        if (type == "chat" && !notifGlobal) return
        if (type == "wall" && !notifWall) return
        if (type == "live" && !notifLive) return

        addAppNotification(title, msg, type)

        // For example, a "private_chat" arriving while HomeFeed is open sets the unread flag and
        // shows a snackbar. On the Chat screen, it is only recorded.
        if ((type == "chat" || type == "private_chat") && selectedScreen.value != MainActivity.Screen.Chat) {
            hasUnreadChatMessages.value = true

            // Wywołanie na zewnątrz composable przez koroutynę
            coroutineScope.launch {
                // The sender may be null here and is passed on unchanged.
                showMessageSnackbar(snackbarHostState, title, sender, navigateToScreen, targetPilotForChat)
            }
        }

        // Live events mark the wall as unread only when neither HomeFeed nor SpotMap is open.
        if (type == "live" && selectedScreen.value != MainActivity.Screen.HomeFeed && selectedScreen.value != MainActivity.Screen.SpotMap) {
            hasUnreadWallUpdates.value = true
        }
    }
}
