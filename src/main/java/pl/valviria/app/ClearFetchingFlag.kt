/*
 * Sets a shared Compose boolean state to false, so its readers recompose.
 */
package pl.valviria.app

import androidx.compose.runtime.MutableState

fun clearFetchingFlag(isFetching: MutableState<Boolean>) {
    isFetching.value = false
}
