/*
 * Copies garage results into Compose state: kites text from the JSON, then the image strings.
 */
package pl.valviria.app

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal fun applyGarageData(
    gJson: JSONObject,
    loadedImgs: ArrayList<String>,
    garageKites: MutableState<String>,
    garageImagesBase64: MutableState<List<String>>,
    isGarageLoaded: MutableState<Boolean>
) {
    garageKites.value = gJson.optString("kites", "")
    garageImagesBase64.value = loadedImgs
    // Set last, so the flag only turns true after kites and images are stored.
    isGarageLoaded.value = true
}
