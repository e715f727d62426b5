/*
 * Marks garage saving as finished; Compose UI reading this state then recomposes.
 */
package pl.valviria.app

import androidx.compose.runtime.MutableState

fun finishSavingGarage(isSavingGarage: MutableState<Boolean>) {
    isSavingGarage.value = false
}
