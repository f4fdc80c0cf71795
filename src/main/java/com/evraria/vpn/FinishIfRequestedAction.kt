/*
 * Closes the activity only when the shared Compose flag is true.
 */
package com.evraria.vpn

import androidx.compose.runtime.MutableState

internal suspend fun finishIfRequested(activity: MainActivity, shouldFinish: MutableState<Boolean>) {
    if (shouldFinish.value) {
        activity.finish()
    }
}
