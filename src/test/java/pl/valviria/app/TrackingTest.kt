/*
 * Covers ride tracking, live sharing, the ASP inactivity alarm and cloud routes. Tests feed
 * made-up GPS fixes with deliver and start GpsTrackingService through Robolectric where the
 * service must run. They then check the figures in activity.tracker, saved routes and what
 * ClubServer received. ASP timing is moved by setting the last movement time instead of waiting.
 */
package pl.valviria.app

import android.content.Context
import android.content.Intent
import androidx.test.platform.app.InstrumentationRegistry
import android.view.WindowManager
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pl.valviria.app.MainActivity.Screen
import pl.valviria.app.stubs.ClubServer

class TrackingTest : AppTestBase() {
    /**
     * A fixed base time keeps fix timestamps independent of the clock.
     */
    private val t0 = 1_780_000_000_000L

    /** Fixes every second, moving north at the given speed. */
    private fun ride(from: Int, count: Int, speedMs: Float) =
        Array(count) { fix(54.6 + (from + it) * speedMs / 111_000.0, 18.8, t0 + (from + it) * 1000L, speedMs) }


    @Test fun rideFiguresFollowTheGpsAndStopSavesTheRoute() {
        login("OZ1001")
        open(Screen.Tracking)
        tap("START")
        assertEquals(GpsTrackingService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService.component!!.className)
        // Six fixes one second apart at 5.56 m/s give 5.56 × 3.6 = 20.016 km/h, shown as 20.0.
        // Five gaps of 5.56 m make 27.8 m, so 0.0278 km and 5 s of moving time. ride moves
        // speed/111000 degrees of latitude per second, since one degree is about 111 km.
        deliver(*ride(0, 6, 5.56f))
        waitFor("Prędkość: 20.0 km/h")
        waitFor("Vmax: 20.0 km/h")
        assertEquals(0.0278, activity.tracker.totalDistance.value, 0.001)
        assertEquals(5L, activity.tracker.movingTimeSeconds.value)
        // Continues from index 6 at 0.3 m/s, about 1.08 km/h, which should trigger auto-pause.
        deliver(*ride(6, 4, 0.3f))
        waitFor("Auto-pauza")

        tap("Nie wygaszaj ekranu")
        compose.waitForIdle()
        // Checked once Compose is idle, after the toggle has set the window flag.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        tap("STOP")
        waitToast("Trasa zapisana")
        // Waiting for one route on the server confirms the backup upload.
        waitUntil { JSONArray(get("user-routes?numer_pl=OZ1001")).length() == 1 }
        // Wipes the server copy, so the list after recreation has to come from what the app keeps
        // locally.
        ClubServer.reset()
        compose.activityRule.scenario.recreate()
        waitFor("Witaj", substring = true)
        open(Screen.Routes)
        waitFor("%.2f km".format(0.0278), substring = true)
        // Ten fixes were delivered, but the saved route is expected to hold six points, the moving
        // ones.
        assertEquals(6, activity.savedRoutes.single().points.size)
    }

    @Test fun liveSharingPostsThePositionWithKiteAndHiddenName() {
        login("OZ1002")
        open(Screen.Settings)
        // With this on, the live entry is expected to carry only the pilot's number as name.
        tap("Ukryj nazwisko na LIVE")
        tap("Menu")
        open(Screen.Tracking)
        type("Aktywny latawiec", "Ozone 7m")
        tap("Pozycja LIVE")
        deliver(*ride(0, 3, 6f))
        assertTrue(GpsTrackingService.isLiveEnabled)
        // A second start, as from another toggle, must not add a second upload loop.
        val service = Robolectric.buildService(GpsTrackingService::class.java).create().startCommand(0, 1).startCommand(0, 2)
        try {
            // Queried as another pilot, whose view should list this pilot's entry.
            waitUntil { JSONArray(get("live-pilots?user=OZ1003")).length() == 1 }
            // Gives a second upload loop time to post again, which would show as more than one
            // point.
            Thread.sleep(1000)
            val me = JSONArray(get("live-pilots?user=OZ1003")).getJSONObject(0)
            assertEquals(1, me.getJSONArray("points").length())
            assertEquals("OZ1002", me.getString("name"))
            assertEquals("Ozone 7m", me.getString("kite"))
            assertEquals(54.6, me.getDouble("lat"), 0.01)
        } finally {
            service.destroy()
        }
    }

    @Test fun aspWarnsAfterEightMinutesAndAlarmsTheGuardiansAfterTen() {
        // commit writes at once, so the guardian is stored before login reads it.
        activity.getSharedPreferences("kbpl_settings", Context.MODE_PRIVATE).edit().putString("asp_guardians", "OZ1004").commit()
        login("OZ1003")
        open(Screen.Tracking)
        tap("ASP (asystent samotnego pilota)")
        val service = Robolectric.buildService(GpsTrackingService::class.java).create().startCommand(0, 1)
        try {
            // Sets last movement eight minutes and one second back, past the warning but short of
            // the alarm.
            GpsTrackingService.setLastMovementTime(System.currentTimeMillis() - 8 * 60 * 1000L - 1000)
            waitFor("JESTEM OK")
            waitFor("Alarm do opiekunów za", substring = true)
            assertTrue(shadowOf(activity.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isNotEmpty())
            tap("JESTEM OK")
            compose.onNodeWithText("JESTEM OK").assertDoesNotExist()
            val app = shadowOf(RuntimeEnvironment.getApplication())
            // Robolectric only records started services, so the reset intent is found in that
            // queue and passed to the service instance by hand.
            val reset = generateSequence { app.nextStartedService }.first { it.action == "RESET_ASP_ALARM" }
            service.get().onStartCommand(reset, 0, 2)
            // Resetting before the ten-minute mark means no alarm reaches the server.
            assertTrue(ClubServer.alarms.isEmpty())

            // The first send meets a server error; the alarm still reaches the server.
            ClubServer.outages["asp-alarm"] = 1
            // Ten minutes and one second make the alarm due; with one injected failure, a later
            // attempt must deliver it.
            GpsTrackingService.setLastMovementTime(System.currentTimeMillis() - 10 * 60 * 1000L - 1000)
            waitUntil { ClubServer.alarms.isNotEmpty() }
            val alarm = ClubServer.alarms.single()
            assertTrue(alarm.getBoolean("is_emergency"))
            assertEquals("OZ1004", alarm.getJSONArray("guardians").getString(0))
        } finally {
            service.destroy()
        }
    }

    @Test fun cloudRoutesAreListedAndPublishedOrRefused() {
        // Ten points one thousandth of a degree apart; r2 is given none.
        val points = JSONArray((0..9).map { JSONObject().put("lat", 54.6 + it * 0.001).put("lng", 18.8) })
        post("backup-route", JSONObject().put("numer_pl", "OZ1004").put("id", "r1").put("date", "01.06.2026 10:00")
            .put("distanceKm", 1.1).put("maxSpeedKmh", 30.0).put("avgSpeedKmh", 20.0).put("movingTimeSec", 200).put("terrain", "Plaża").put("points", points))
        post("backup-route", JSONObject().put("numer_pl", "OZ1004").put("id", "r2").put("date", "02.06.2026 10:00")
            .put("distanceKm", 0.0).put("maxSpeedKmh", 0.0).put("avgSpeedKmh", 0.0).put("movingTimeSec", 0).put("terrain", "Plaża").put("points", JSONArray()))
        login("OZ1004")
        open(Screen.Routes)
        waitFor("01.06.2026 10:00")
        waitFor("02.06.2026 10:00")
        // Index 1 is r2, whose empty route is refused with code 400.
        compose.onAllNodesWithText("Publikuj")[1].performScrollTo().performClick()
        waitToast("Błąd publikacji (Kod: 400)")
        compose.onAllNodesWithText("Publikuj")[0].performScrollTo().performClick()
        waitFor("01.06.2026 10:00 · opublikowana")
        val published = ClubServer.published.single()
        // The GPX must hold one trkpt per point of r1.
        assertEquals(10, Regex("<trkpt").findAll(published.getString("gpx_content")).count())
        assertTrue(published.getString("image_data").isNotEmpty())
        assertFalse(activity.savedRoutes.first { it.id == "r2" }.isPublished)
        // The published state must also be saved in the kbpl_routes preferences.
        assertTrue(activity.getSharedPreferences("kbpl_routes", Context.MODE_PRIVATE).getString("routes_list", "")!!.contains("\"isPublished\":true"))
    }
}
