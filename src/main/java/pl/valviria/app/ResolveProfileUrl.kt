/*
 * Stores a profile link only when it is non-blank, otherwise keeping the earlier value.
 */
package pl.valviria.app

import androidx.compose.runtime.MutableState

internal fun resolveProfileUrl(link: String, resolvedProfileUrl: MutableState<String>) {
    if (link.isNotBlank()) {
        resolvedProfileUrl.value = link
    }
}
