package pl.valviria.app

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

private fun MainActivity.updateSomeoneIsLive(activeFound: Ref.BooleanRef, someoneIsLive: MutableState<Boolean>) {
                        // Copies the flag collected by the caller into the Compose state.
                        writeSomeoneIsLive(someoneIsLive, activeFound.element)
}
