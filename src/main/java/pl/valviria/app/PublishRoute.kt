/*
 * Publishes a saved route by building a thinned GPX track and a route image, then POSTing both
 * with session and route statistics as one JSON body. The image comes from renderRouteImage on the
 * main dispatcher. If that yields a blank string, a track drawn on a white bitmap is used instead.
 * Any exception along the way is sent to showRouteError, and the HTTP status goes to
 * showRouteResult.
 */
package pl.valviria.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import org.osmdroid.views.MapView

suspend fun publishRoute(
    context: Context,
    route: MainActivity.SavedRoute,
    userSession: MainActivity.UserSession,
    mapViewsMap: Map<String, MapView>,
    onUpdateRoute: (MainActivity.SavedRoute) -> Unit
) {
    try {
        // Keep at most roughly maxPoints track points in the exported GPX
        val maxPoints = 300
        // Integer division sets the stride. For example, 1000 points gives step 3 and keeps 334
        // points, while 599 points gives step 1 and keeps all 599.
        val step = if (route.points.size > maxPoints) route.points.size / maxPoints else 1
        val simplifiedPoints = route.points.filterIndexed { index, _ -> index % step == 0 }
        
        val gpxBuilder = StringBuilder()
        // A minimal GPX with one segment and no time or elevation data. Pair.first is latitude and
        // Pair.second is longitude.
        gpxBuilder.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx><trk><trkseg>\n")
        for (p in simplifiedPoints) {
            gpxBuilder.append("<trkpt lat=\"${p.first}\" lon=\"${p.second}\"></trkpt>\n")
        }
        gpxBuilder.append("</trkseg></trk></gpx>")
        val gpxString = gpxBuilder.toString()

        // The MapView instances belong to the UI thread, so rendering runs on the main dispatcher.
        val imageBase64 = kotlinx.coroutines.withContext(Dispatchers.Main) {
            renderRouteImage(route, mapViewsMap)
        }

        val finalImage: String
        // No map snapshot available: draw the track onto a plain white bitmap instead
        if (imageBase64.isBlank()) {
            val width = 800
            val height = 600
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(android.graphics.Color.WHITE)
            
            // This draws from all route points, not the thinned list. An empty list makes minOf
            // throw, which the catch block turns into an error display.
            val minLat = route.points.minOf { it.first }
            val maxLat = route.points.maxOf { it.first }
            val minLon = route.points.minOf { it.second }
            val maxLon = route.points.maxOf { it.second }
            
            // A single point or a straight meridian or parallel would give a zero span and an
            // infinite scale, so a tiny span replaces it.
            val latDiff = if (maxLat - minLat == 0.0) 0.0001 else maxLat - minLat
            val lonDiff = if (maxLon - minLon == 0.0) 0.0001 else maxLon - minLon
            
            val padding = 60f
            val midLat = Math.toRadians((minLat + maxLat) / 2.0)
            // Longitude degrees shrink by cos(latitude). At 60° a longitude span counts half as
            // wide, which keeps the shape from looking stretched.
            val correctedLonDiff = lonDiff * Math.cos(midLat)
            
            val scaleX = (width - 2 * padding) / correctedLonDiff
            val scaleY = (height - 2 * padding) / latDiff
            // The smaller scale lets both axes fit inside the padded area, and the offsets then
            // centre the track.
            val scale = min(scaleX, scaleY)
            
            val offsetX = (width - correctedLonDiff * scale) / 2.0
            val offsetY = (height - latDiff * scale) / 2.0
            
            val linePaint = android.graphics.Paint().apply {
                color = android.graphics.Color.parseColor("#F43F5E")
                strokeWidth = 8f
                isAntiAlias = true
                style = android.graphics.Paint.Style.STROKE
                strokeJoin = android.graphics.Paint.Join.ROUND
                strokeCap = android.graphics.Paint.Cap.ROUND
            }
            
            val path = android.graphics.Path()
            route.points.forEachIndexed { i, p ->
                val px = (offsetX + (p.second - minLon) * Math.cos(midLat) * scale).toFloat()
                // Latitude grows upward but canvas y grows downward, so y is flipped against the
                // height.
                val py = (height - (offsetY + (p.first - minLat) * scale)).toFloat()
                if (i == 0) {
                    path.moveTo(px, py)
                } else {
                    path.lineTo(px, py)
                }
            }
            canvas.drawPath(path, linePaint)
            
            val outStream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream)
            finalImage = android.util.Base64.encodeToString(outStream.toByteArray(), android.util.Base64.NO_WRAP)
        } else {
            finalImage = imageBase64
        }

        val urlStr = "https://landsail-club.example/wp-json/club/v1/publish-activity"
        val url = java.net.URL(urlStr)
        val conn = url.openConnection() as java.net.HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.doOutput = true

        val jsonReq = org.json.JSONObject().apply {
            put("name", userSession.displayName)
            put("numer_pl", userSession.numerPl)
            put("date", route.date)
            // Moving time is split into whole hours and minutes, dropping seconds. For example,
            // 3725 s gives 1 hour and 2 minutes.
            put("hours", (route.movingTimeSec / 3600).toInt())
            put("minutes", ((route.movingTimeSec % 3600) / 60).toInt())
            // Locale.US forces a dot as the decimal separator, whatever the device locale.
            put("vmax", String.format(Locale.US, "%.1f", route.maxSpeedKmh))
            put("distance", String.format(Locale.US, "%.2f", route.distanceKm))
            put("terrain", route.terrain)
            put("kite", route.kite)
            put("gpx_content", gpxString)
            put("image_data", finalImage)
        }

        conn.outputStream.use { os ->
            val input = jsonReq.toString().toByteArray(Charsets.UTF_8)
            os.write(input)
        }

        // Reading responseCode completes the request and returns the status, including non-2xx
        // codes. The status is passed to showRouteResult on the main dispatcher.
        val responseCode = conn.responseCode
        kotlinx.coroutines.withContext(Dispatchers.Main) {
            showRouteResult(responseCode, route, onUpdateRoute, context)
        }
    } catch (e: Exception) {
        kotlinx.coroutines.withContext(Dispatchers.Main) {
            showRouteError(context, e)
        }
    }
}
