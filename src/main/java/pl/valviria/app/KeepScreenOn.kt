/*
 * Adds or clears the window keep-screen-on flag to match keepScreenOn. A null activity or window
 * changes nothing.
 */
package pl.valviria.app

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.MutableState

fun MainActivity.applyKeepScreenOn(activity: Activity?, keepScreenOn: MutableState<Boolean>) {
        if (keepScreenOn.value)
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
}
