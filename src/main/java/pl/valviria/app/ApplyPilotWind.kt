/*
 * Records wind speed under the pilot's numerPl, then re-shows an already open info window to
 * refresh it.
 */
package pl.valviria.app

import org.osmdroid.views.overlay.Marker

suspend fun applyPilotWind(
    windMap: MutableMap<String, Double>,
    pilot: MainActivity.LivePilotModel,
    windSpeedMs: Double,
    clickedMarker: Marker?
) {
    windMap[pilot.numerPl] = windSpeedMs
    if (clickedMarker?.isInfoWindowShown == true) clickedMarker.showInfoWindow()
}
