package pl.valviria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.Base64
import java.io.ByteArrayOutputStream
import org.osmdroid.views.MapView

/**
 * Base64 JPEG of the route's map as it is drawn on screen; "" when the route has no laid-out map,
 * so the caller draws the track itself. Must run on the main thread.
 */
fun renderRouteImage(route: MainActivity.SavedRoute, mapViewsMap: Map<String, MapView>): String {
    val mapView = mapViewsMap[route.id] ?: return ""
    if (mapView.width <= 0 || mapView.height <= 0) return ""
    val bitmap = Bitmap.createBitmap(mapView.width, mapView.height, Bitmap.Config.ARGB_8888)
    mapView.draw(Canvas(bitmap))
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}
