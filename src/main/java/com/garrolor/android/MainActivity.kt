/*
 * Hosts the app's Compose screen: it takes repositories from the application object, builds the
 * main and pairing view models through their factories, and passes both to AppRoot along with
 * callbacks. Those callbacks let the UI redraw the home-screen widgets, ask the launcher to pin
 * one, open the card editor for a stack and card, and, when pairing connects, mark the push token
 * for re-upload and queue the worker that sends it.
 */
package com.garrolor.android

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garrolor.android.cards.CardEditorActivity
import com.garrolor.android.debug.OwnerDebugAccess
import com.garrolor.android.push.PushRegistrationWorker
import com.garrolor.android.ui.AppRoot
import com.garrolor.android.ui.AppViewModel
import com.garrolor.android.ui.GarroLorTheme
import com.garrolor.android.ui.PairingViewModel
import com.garrolor.android.ui.WidgetRefresher
import com.garrolor.android.widget.GarroLorWidget
import com.garrolor.android.widget.GarroLorWidgetReceiver

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Throws ClassCastException unless the manifest names GarroLorApplication as the
        // application class.
        val app = application as GarroLorApplication
        setContent {
            GarroLorTheme {
                val appViewModel = viewModel<AppViewModel>(
                    factory = AppViewModel.factory(
                        library = app.cardLibraryRepository,
                        preferences = app.userPreferencesRepository,
                        widgetRefresher = remember(this@MainActivity) {
                            object : WidgetRefresher {
                                override suspend fun refresh() {
                                    // updateAll redraws every placed instance of this widget;
                                    // being suspend, refresh has to be called from a coroutine.
                                    GarroLorWidget().updateAll(this@MainActivity)
                                }
                            }
                        },
                        ownerDebugAllowed = OwnerDebugAccess.isAllowed(this),
                    ),
                )
                val pairingViewModel = viewModel<PairingViewModel>(
                    factory = PairingViewModel.factory(
                        repository = app.pairingRepository,
                        false,
                        onConnected = remember(app, this@MainActivity) {
                            {
                                // A new binding needs the push token uploaded again.
                                app.pushRegistrationStore.requireUploadForNewBinding()
                                // The worker is queued with the application context, so the queued
                                // work holds no reference to this activity.
                                PushRegistrationWorker.request(applicationContext)
                            }
                        },
                    ),
                )
                AppRoot(
                    viewModel = appViewModel,
                    pairingViewModel = pairingViewModel,
                    onRequestWidgetPin = remember(this@MainActivity) { ::requestWidgetPin },
                    onEditCard = remember(this@MainActivity) {
                        { stackId, cardId -> startActivity(CardEditorActivity.intent(this, stackId, cardId)) }
                    },
                )
            }
        }
    }

    /**
     * Returns false at once when the launcher cannot pin widgets; otherwise true only means the
     * pin request reached the launcher, not that the user placed the widget.
     */
    private fun requestWidgetPin(): Boolean {
        val manager = AppWidgetManager.getInstance(this)
        if (!manager.isRequestPinAppWidgetSupported) return false
        val provider = ComponentName(this, GarroLorWidgetReceiver::class.java)
        // The two nulls send no configuration extras and no success callback, so the app is not
        // told whether pinning finished.
        return manager.requestPinAppWidget(provider, null, null)
    }

}
