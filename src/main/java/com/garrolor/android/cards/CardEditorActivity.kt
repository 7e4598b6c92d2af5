package com.garrolor.android.cards

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.lifecycleScope

import com.garrolor.android.GarroLorApplication
import com.garrolor.android.ui.GarroLorTheme
import com.garrolor.android.widget.GarroLorWidget

import kotlinx.coroutines.launch

class CardEditorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Both ids come only from the extras set by intent(); if either is absent there is nothing
        // to edit, so the activity closes before any UI is built.
        val stackId = intent.getStringExtra(EXTRA_STACK_ID)
        val cardId = intent.getStringExtra(EXTRA_CARD_ID)
        if (stackId == null || cardId == null) {
            finish()
            return
        }

        val app = application as GarroLorApplication
        setContent {
            GarroLorTheme {
                var initialCard by remember { mutableStateOf<LocalCard?>(null) }
                var missing by remember { mutableStateOf(false) }

                // Keyed on the ids so the lookup runs once per card, not on every recomposition;
                // until it finishes initialCard is null and the loading screen shows.
                LaunchedEffect(stackId, cardId) {
                    initialCard = app.cardLibraryRepository.card(stackId, cardId)
                    missing = initialCard == null
                }

                when {
                    // Checked before initialCard so a failed lookup shows the missing screen
                    // instead of loading forever.
                    missing -> MissingCardScreen(onBack = ::finish)
                    initialCard == null -> LoadingEditor()
                    else -> CardEditorScreen(
                        initialCard = requireNotNull(initialCard),
                        onBack = ::finish,
                        onSave = { front, back, setError ->
                            lifecycleScope.launch {
                                // Runs in lifecycleScope, so a save still pending when the
                                // activity is destroyed is cancelled and neither finish() nor
                                // setError runs.
                                val saved = app.cardLibraryRepository.saveCard(
                                    stackId = stackId,
                                    cardId = cardId,
                                    front = front,
                                    back = back
                                )
                                // A false result means the card vanished after the editor opened;
                                // the editor stays open and shows the error.
                                if (saved) {
                                    // Widgets are refreshed before closing so they show the edited
                                    // text.
                                    GarroLorWidget().updateAll(this@CardEditorActivity)
                                    finish()
                                } else {
                                    setError("Карточка больше не существует.")
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    companion object {
        private const val EXTRA_STACK_ID = "stack_id"
        private const val EXTRA_CARD_ID = "card_id"

        /**
         * Builds the only intent shape onCreate accepts.
         */
        fun intent(context: Context, stackId: String, cardId: String): Intent =
            Intent(context, CardEditorActivity::class.java).apply {
                putExtra(EXTRA_STACK_ID, stackId)
                putExtra(EXTRA_CARD_ID, cardId)
            }
    }
}
