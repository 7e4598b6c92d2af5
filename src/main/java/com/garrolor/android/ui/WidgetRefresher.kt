/*
 * Its single refresh call suspends, so it must be invoked from a coroutine.
 */
package com.garrolor.android.ui

interface WidgetRefresher {
    suspend fun refresh()
}
