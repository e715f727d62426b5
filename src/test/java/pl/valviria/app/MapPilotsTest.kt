/*
 * Checks the live map and the pilots list, both fed by positions posted to ClubServer with
 * postLive. Tests log in, give the app its own GPS fix with deliver and open a screen. They then
 * read labels, osmdroid map overlays, favourites in kbpl_settings and the loading indicator.
 */
package pl.valviria.app

import android.content.Context
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import pl.valviria.app.MainActivity.Screen
import pl.valviria.app.stubs.ClubServer

class MapPilotsTest : AppTestBase() {
    @Test fun liveMapShowsPilotsTracksAndWindAtAPilotAndAtMe() {
        // Two points for OZ1002 form a track, while OZ1003 posts only one.
        postLive("OZ1002", "Anna Nowak", 54.830, 18.330)
        postLive("OZ1002", "Anna Nowak", 54.836, 18.338)
        postLive("OZ1003", "Piotr Wiśniewski", 51.107, 17.038)
        login("OZ1001")
        // The app's own position, which the wind-at-me label depends on.
        deliver(fix(52.229, 21.012, System.currentTimeMillis(), 0f))
        waitFor("Mapa LIVE • ktoś lata na żywo")
        open(Screen.SpotMap)
        waitFor("Anna Nowak (OZ1002)", substring = true)
        waitFor("Piotr Wiśniewski (OZ1003)", substring = true)
        waitFor("Wiatr u mnie: %.1f m/s".format(4.3))
        tap("Anna Nowak (OZ1002)", substring = true)
        waitFor("wiatr %.1f m/s".format(9.4), substring = true)
        val map = findView<MapView>()!!
        // The assertions expect three markers and one polyline; OZ1002 is the only pilot with more
        // than one point.
        assertEquals(3, map.overlays.count { it is Marker })
        assertEquals(1, map.overlays.count { it is Polyline })
    }

    @Test fun pilotsListMarksWhoIsLiveKeepsFavouritesAndOpensTheChat() {
        postLive("OZ1003", "Piotr Wiśniewski", 54.6, 18.8)
        login("OZ1001")
        open(Screen.Pilots)
        waitFor("OZ1003 • LIVE")
        compose.onNodeWithContentDescription("Dodaj do ulubionych OZ1002").performClick()
        compose.onNodeWithContentDescription("Ulubiony OZ1002").assertExists()
        // Favourites are kept as a string set under favorite_pilots, and the recreate below checks
        // that the set is read back.
        assertEquals(setOf("OZ1002"), activity.getSharedPreferences("kbpl_settings", Context.MODE_PRIVATE).getStringSet("favorite_pilots", null))
        compose.activityRule.scenario.recreate()
        waitFor("Witaj", substring = true)
        open(Screen.Pilots)
        waitFor("Anna Nowak")
        compose.onNodeWithContentDescription("Ulubiony OZ1002").assertExists()
        tap("Anna Nowak")
        waitFor("Rozmowa z OZ1002")
    }

    @Test fun pilotsListStopsLoadingWhenThePilotsRequestFails() {
        login("OZ1001")
        // Empties the cached list so opening the screen has to fetch pilots, and the two injected
        // failures hit that fetch.
        compose.runOnIdle { activity.globalPilots.value = emptyList() }
        ClubServer.outages["pilots"] = 2
        open(Screen.Pilots)
        // The counter at zero means both failures were consumed; the spinner must then be gone
        // instead of spinning on.
        waitUntil { ClubServer.outages["pilots"] == 0 }
        waitUntil { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun shortcutsMarkTheMapWhileSomeoneElseIsLive() {
        login("OZ1001")
        waitFor("Mapa LIVE")
        // Posted after login, so the shortcut label has to update while the screen is shown, not
        // only at startup.
        postLive("OZ1004", "Maria Zielińska", 54.6, 18.8)
        waitFor("Mapa LIVE • ktoś lata na żywo")
    }
}
