/*
 * Copies the activeFound flag into the someoneIsLive state.
 */
package pl.valviria.app

import androidx.compose.runtime.MutableState

private fun MainActivity.updateSomeoneIsLive(activeFound: Boolean, someoneIsLive: MutableState<Boolean>) {
    someoneIsLive.value = activeFound
}
