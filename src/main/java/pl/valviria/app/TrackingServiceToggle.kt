/*
 * Starts or stops the GPS tracking service so that it runs while at least one of tracking, ASP or
 * live mode is on. Before starting, it copies the flags and session data into GpsTrackingService's
 * shared static state, so the service has them once it starts.
 */
package pl.valviria.app

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.compose.runtime.MutableState

/**
 * Toggle tracking background service
 */
fun toggleTrackingService(
    context: Context,
    userSession: MainActivity.UserSession,
    isTracking: MutableState<Boolean>,
    isAspEnabled: MutableState<Boolean>,
    isLiveEnabled: MutableState<Boolean>,
    activeKite: MutableState<String>
) {
    val intent = Intent(context, GpsTrackingService::class.java)
    
    // Turning off the last of the three modes stops the service, and the other modes' flags and
    // data are left as they were.
    if (!isTracking.value && !isAspEnabled.value && !isLiveEnabled.value) {
        context.stopService(intent)
    } else {
        // Prepare service with user data before start
        GpsTrackingService.isAspEnabled = isAspEnabled.value
        GpsTrackingService.isLiveEnabled = isLiveEnabled.value
        GpsTrackingService.setUserName(userSession.name)
        GpsTrackingService.setUserNumerPl(userSession.numerPl)
        GpsTrackingService.setAspGuardians(userSession.aspGuardians)
        GpsTrackingService.setAspPhones(userSession.aspPhones)
        GpsTrackingService.setActiveKite(activeKite.value)
        // Resets the movement time so the ASP inactivity timer counts from this start instead of
        // from an older value.
        GpsTrackingService.setLastMovementTime(System.currentTimeMillis())

        // From Android 8 onward, a background start must use startForegroundService, and the
        // service must then promote itself to the foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }
}
