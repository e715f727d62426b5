/*
 * Turns the string in fullScreenImageUrl into a Bitmap on the IO dispatcher and publishes it to
 * fullBitmap on the main thread. Values starting with "http" are downloaded, and anything else is
 * decoded as base64.
 */
package pl.valviria.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ============================================================
// WRAPPER: Ładuje Bitmap w coroutine (URL lub base64)
// ============================================================
suspend fun loadFullScreenBitmap(
    fullScreenImageUrl: MutableState<String?>,
    fullBitmap: MutableState<Bitmap?>
) {
    withContext(Dispatchers.IO) {
        try {
            // The value must be non-null. A null throws here, the catch below swallows it, and
            // fullBitmap is left unchanged.
            if (fullScreenImageUrl.value!!.startsWith("http")) {
                val url = URL(fullScreenImageUrl.value)
                val conn = url.openConnection() as HttpURLConnection
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Android; Mobile)")
                val inputStream = conn.inputStream
                val bmp = BitmapFactory.decodeStream(inputStream)
                inputStream.close()
                withContext(Dispatchers.Main) { fullBitmap.value = bmp }
            } else {
                // substringAfter returns the whole string when "base64," is absent, so plain
                // base64 also decodes. For "data:image/png;base64,XYZ" only "XYZ" is decoded.
                val decoded = Base64.decode(
                    fullScreenImageUrl.value!!.substringAfter("base64,"),
                    Base64.DEFAULT
                )
                // If the bytes are not an image, this yields null and fullBitmap is set to null.
                val bmp = BitmapFactory.decodeByteArray(decoded, 0, decoded.size)
                withContext(Dispatchers.Main) { fullBitmap.value = bmp }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
