/*
 * Turns up to five picked image URIs into JPEG data URIs and publishes the list with a toast on
 * the main thread. Each image is shrunk so its longer side is at most 1000 px and is compressed at
 * quality 70. Images that fail to open or decode are skipped silently, so the list may be shorter
 * than the picks or empty.
 */
package pl.valviria.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.pickGarageImages(
    uris: List<Uri>,
    context: Context,
    garageImagesBase64: MutableState<List<String>>
) {
        val newBase64Images = mutableListOf<String>()
        uris.take(5).forEach { uri ->
            try {
            // A null stream adds nothing. An undecodable image gives a null bitmap, which fails on
            // the width access and is caught below.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                var bitmap = BitmapFactory.decodeStream(stream)

                // 1. ZMNIEJSZANIE ROZMIARU (Downscaling)
                // Skalujemy do max 1000px
                val ratio = 1000f / maxOf(bitmap.width, bitmap.height)
                // A 4000x3000 photo gives a ratio of 0.25 and becomes 1000x750. Smaller images
                // keep their size.
                if (ratio < 1) {
                    bitmap = Bitmap.createScaledBitmap(
                        bitmap,
                        (bitmap.width * ratio).toInt(),
                        (bitmap.height * ratio).toInt(),
                        true
                    )
                }

                // 2. KOMPRESJA I KODOWANIE
                val out = ByteArrayOutputStream()
                // Kompresja JPG 70%
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)
                val bytes = out.toByteArray()

                // Kodowanie do Base64 i dodanie do listy
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                newBase64Images.add("data:image/jpeg;base64,$base64")
            }
            } catch (e: Exception) {
                // Pomijamy zdjęcia, których nie da się odczytać
            }
        }

    withContext(Dispatchers.Main) {
        // The new list replaces any earlier images instead of being appended to them.
        garageImagesBase64.value = newBase64Images
        Toast.makeText(context, "Zdjęcia gotowe do zapisu!", Toast.LENGTH_SHORT).show()
    }
}
