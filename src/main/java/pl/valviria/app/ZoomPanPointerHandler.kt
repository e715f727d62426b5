/*
 * Applies pinch-zoom and drag gestures to scale and offset states that the caller holds and
 * shares.
 */
package pl.valviria.app

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// ==========================================================
// PointerInputEventHandler: ZOOM/PAN
// ==========================================================
class ZoomPanPointerHandler(
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, pan, zoom, _ ->
            scale.value = (scale.value * zoom).coerceIn(1f, 4f)
            // Panning accumulates only while zoomed in. Back at scale 1, the offset resets to
            // zero.
            offset.value = if (scale.value > 1f) offset.value + pan else Offset.Zero
        }
    }
}
