/*
 * Turns each batch of location fixes into a speed in km/h, filters out weak or noisy fixes, and
 * writes the results into Compose state objects that the caller owns. While tracking or live mode
 * is on and there is no manual pause, moving fixes extend the track, distance and moving time, and
 * slow fixes count toward auto-pause. The last accepted fix, kept in localLastLocationTracking and
 * lastLocationTimeTracking, is the reference for derived speed and distance, so those states must
 * persist between callbacks. Any fix showing movement also refreshes the service's ASP timers.
 */
package pl.valviria.app

import android.location.Location
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

/**
 * Global location callback for GPS tracking
 * Handles speed calculation, auto-pause, distance and moving time
 */
class GlobalLocationCallback(
    private val trackPoints: SnapshotStateList<Location>,
    private val gpsAccuracy: MutableState<Float>,
    private val lastLocation: MutableState<Location?>,
    private val localLastLocationTracking: MutableState<Location?>,
    private val lastLocationTimeTracking: MutableState<Long>,
    private val currentSpeed: MutableState<Double>,
    private val isTracking: MutableState<Boolean>,
    private val isLiveEnabled: MutableState<Boolean>,
    private val isManualPaused: MutableState<Boolean>,
    private val slowSpeedCount: MutableIntState,
    private val isAutoPaused: MutableState<Boolean>,
    private val maxSpeed: MutableState<Double>,
    private val candidateMaxSpeed: MutableDoubleState,
    private val highSpeedCount: MutableIntState,
    private val totalDistance: MutableState<Double>,
    private val fractionalTime: MutableLongState,
    private val movingTimeSeconds: MutableState<Long>,
    private val aspLastMovementTime: MutableLongState,
    private val aspWarningShown: MutableState<Boolean>
) : LocationCallback() {

    override fun onLocationResult(locationResult: LocationResult) {
        // Fixes are handled in list order, and each accepted one becomes the reference for the
        // next, so a batch behaves like the same fixes delivered one by one.
        for (location in locationResult.locations) {
            // Update accuracy indicator and last known location
            if (location.hasAccuracy()) gpsAccuracy.value = location.accuracy

            // Feed lastLocation only if accuracy is reasonably good (<= 40m)
            if ((!location.hasAccuracy() || location.accuracy <= 40f)) {
                // Fixes without any accuracy value are also accepted here.
                lastLocation.value = location
            }

            // Skip weak GPS signals (> 15m) during speed calculation
            if (location.hasAccuracy() && location.accuracy > 15f) continue

            var currentSpeedKmh = 0.0
            // prev is the last fix that passed the 15 m filter, because weak fixes skip the
            // reference update at the end of the loop.
            val prev = localLastLocationTracking.value

            // A reported speed of exactly 0 falls through to the derived speed; for example, 5 m/s
            // becomes 18 km/h.
            if (location.hasSpeed() && location.speed > 0) {
                currentSpeedKmh = (location.speed * 3.6)
            } else if (prev != null && lastLocationTimeTracking.value > 0) {
                val distMeters = prev.distanceTo(location)
                // Example: 20 m covered between timestamps 4000 ms apart gives 5 m/s, which is 18
                // km/h.
                val timeDiffSeconds = (location.time - lastLocationTimeTracking.value) / 1000.0
                // Equal or backward timestamps leave the speed at 0 instead of dividing by zero or
                // going negative.
                if (timeDiffSeconds > 0) {
                    currentSpeedKmh = (distMeters / timeDiffSeconds) * 3.6
                }
            }

            // Noise filter for stationary spikes
            if (currentSpeedKmh < 2.5) currentSpeedKmh = 0.0

            // Readings of 150 km/h or more leave the displayed speed unchanged, yet they still
            // reach the max-speed and distance logic below.
            if (currentSpeedKmh < 150) {
                currentSpeed.value = currentSpeedKmh
            }

            // Point tracking and distance logic
            if (isTracking.value || isLiveEnabled.value) {
                if (!isManualPaused.value) {
                    if (currentSpeedKmh >= 2.5) {
                        slowSpeedCount.intValue = 0
                        isAutoPaused.value = false

                        // Max speed filter: requires two consecutive readings within +/-5 km/h to avoid spikes
                        if (currentSpeedKmh > maxSpeed.value) {
                            // Trace: with max 20 and candidate 0, a reading of 30 sets candidate
                            // 30 and count 1; a following reading of 33 falls within 25..35, so
                            // the count reaches 2 and max becomes 33.
                            if (currentSpeedKmh <= candidateMaxSpeed.doubleValue + 5.0 &&
                                currentSpeedKmh >= candidateMaxSpeed.doubleValue - 5.0
                            ) {
                                highSpeedCount.intValue++
                                if (highSpeedCount.intValue >= 2) {
                                    maxSpeed.value = currentSpeedKmh
                                    highSpeedCount.intValue = 0
                                }
                            } else {
                                candidateMaxSpeed.doubleValue = currentSpeedKmh
                                highSpeedCount.intValue = 1
                            }
                        } else {
                            highSpeedCount.intValue = 0 // Reset consecutive high speed count
                        }

                        prev?.let { p ->
                            val d = p.distanceTo(location) / 1000.0
                            // p.time matches lastLocationTimeTracking, since both are written
                            // together at the end of each accepted fix.
                            val dt = location.time - p.time
                            // Steps of 500 m or more are treated as jumps and add no distance,
                            // although the fix is still added to the track.
                            if (d > 0.0 && d < 0.5) totalDistance.value += d
                            // Gaps shorter than 0.1 s or longer than 60 s add no moving time.
                            if (dt in 100L..60000L) {
                                fractionalTime.longValue += dt
                                if (fractionalTime.longValue >= 1000) {
                                    // Example: 700 ms already stored plus a 1500 ms gap gives
                                    // 2200, which adds 2 seconds and keeps 200 ms.
                                    movingTimeSeconds.value += fractionalTime.longValue / 1000
                                    fractionalTime.longValue %= 1000
                                }
                            }
                        }
                        // Only fixes that count as moving and are not paused enter the track.
                        trackPoints.add(location)
                    } else {
                        // Four slow fixes in a row trigger auto-pause, and the next moving fix
                        // clears it; nothing is counted during a manual pause.
                        slowSpeedCount.intValue++
                        if (slowSpeedCount.intValue >= 4) isAutoPaused.value = true
                    }
                }
            }

            // Update Global ASP Anchor and refresh movement/watchdog timers
            if (currentSpeedKmh >= 2.5) {
                // Runs whether or not tracking is on or paused, so the ASP anchor follows any
                // movement.
                GpsTrackingService.updateMovement(
                    location.latitude,
                    location.longitude,
                    currentSpeedKmh.toFloat()
                )
                // Uses wall-clock time rather than the fix time.
                aspLastMovementTime.longValue = System.currentTimeMillis()
                aspWarningShown.value = false
            }

            // Keep reference location for the next fix
            localLastLocationTracking.value = location
            lastLocationTimeTracking.value = location.time
        }
    }
}
