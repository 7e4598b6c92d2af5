/*
 * Opens an editor for one card of one stack, named by two intent extras, and loads that card from
 * the application's card repository. While the lookup runs it shows a spinner, then either a
 * deleted-card notice or the editing form. The form holds the front and an optional back as local
 * state, and lets the user switch between sides and between one and two columns. On save it
 * validates both sides and hands them to the activity's callback. That callback writes through the
 * repository in the activity's lifecycle scope, refreshes all widget instances and closes on
 * success, or pushes an error string back into the form.
 */
package com.garrolor.android.cards

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.lifecycleScope

import com.garrolor.android.GarroLorApplication
import com.garrolor.android.ui.GarroLorTheme
import com.garrolor.android.widget.GarroLorWidget

import kotlinx.coroutines.launch

/**
 * Callers should build the launching intent with the companion's intent(), since the extra keys
 * are private and onCreate needs both of them.
 */
class CardEditorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        val stackId = intent.getStringExtra(EXTRA_STACK_ID)
        val cardId = intent.getStringExtra(EXTRA_CARD_ID)
        // Without both ids there is nothing to load, so the activity closes before any content is
        // set.
        if (stackId == null || cardId == null) {
            finish()
            return
        }

        val app = application as GarroLorApplication
        setContent {
            GarroLorTheme {
                // Both start as null and false, which the when below reads as still loading until
                // the effect has run.
                var initialCard by remember { mutableStateOf<LocalCard?>(null) }
                var missing by remember { mutableStateOf(false) }

                // Keyed on the two ids, so the lookup runs once and again only if an id changes,
                // not on every recomposition.
                LaunchedEffect(stackId, cardId) {
                    initialCard = app.cardLibraryRepository.card(stackId, cardId)
                    // A null result means the card cannot be found; missing then takes priority
                    // over the loading branch below.
                    missing = initialCard == null
                }

                when {
                    missing -> MissingCardScreen(onClose = ::finish)
                    initialCard == null -> LoadingEditor()
                    else -> CardEditorScreen(
                        initialCard = requireNotNull(initialCard),
                        onCancel = ::finish,
                        onSave = { front, back, setError ->
                            lifecycleScope.launch {
                                // The coroutine runs in lifecycleScope, so it is cancelled if the
                                // activity is destroyed mid-save.
                                val saved = app.cardLibraryRepository.saveCard(
                                    stackId = stackId,
                                    cardId = cardId,
                                    front = front,
                                    back = back
                                )
                                // On a false result the activity stays open and the form shows the
                                // message through the setter it passed in.
                                if (saved) {
                                    // All placed widgets are redrawn before closing so they
                                    // reflect the edited text.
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
         * Builds the only intent shape onCreate accepts: both ids as string extras under the
         * private keys.
         */
        fun intent(context: Context, stackId: String, cardId: String): Intent =
            Intent(context, CardEditorActivity::class.java).apply {
                putExtra(EXTRA_STACK_ID, stackId)
                putExtra(EXTRA_CARD_ID, cardId)
            }
    }
}

/**
 * Centered progress indicator shown until the repository lookup in onCreate completes.
 */
@Composable private fun LoadingEditor() { Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) { CircularProgressIndicator() } }

/**
 * Shown when the card lookup returned null; its only action closes the activity.
 */
@Composable private fun MissingCardScreen(onClose: () -> Unit) {
    Scaffold(topBar = { TopAppBar(title = { Text("Редактор") }, navigationIcon = { TextButton(onClick = onClose) { Text("Закрыть") } }) }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(20.dp), verticalArrangement = Arrangement.Center) {
            Text("Карточка была удалена.", style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Edits live in local state seeded from initialCard and reach storage only through onSave. onSave
 * receives the validated front, the validated back or null, and a setter that shows an error under
 * the form.
 */
@Composable fun CardEditorScreen(
    initialCard: LocalCard,
    onCancel: () -> Unit,
    onSave: (CardSide, CardSide?, (String) -> Unit) -> Unit,
) {
    // Keyed on the card id so a different card reseeds the state. Column 0 becomes first and
    // column 1, if present, becomes second, so a one-column side has second null.
    var front by remember(initialCard.id) { mutableStateOf(EditableSide(initialCard.front.columns[0], initialCard.front.columns.getOrNull(1))) }
    var back by remember(initialCard.id) { mutableStateOf(initialCard.back?.let { EditableSide(it.columns[0], it.columns.getOrNull(1)) }) }
    // True only while back is non-null: adding a back sets back before this, and removing it
    // resets this. The requireNotNull below relies on that.
    var editingBack by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // A null back is passed on as null, but a back that exists and fails validation blocks saving
    // just as an invalid front does.
    Scaffold(topBar = {
        TopAppBar(title = { Text("Редактировать") }, navigationIcon = {
            TextButton(onClick = onCancel) { Text("Отмена") }
        }, actions = {
            TextButton(onClick = {
                val validFront = validate(front)
                val validBack = back?.let(::validate)
                if (validFront == null || (validBack == null && back != null)) error = "Заполните каждую колонку (не более 1000 символов)."
                else onSave(validFront, validBack, { error = it })
            }) { Text("Сохранить") }
        })
    }) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            // In the side tabs, the filled button marks the active side and ignores clicks, while
            // the outlined one switches to its side. With no back, the second tab instead creates
            // an empty back and opens it.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (!editingBack) Button(onClick = {}, modifier = Modifier
                    .weight(1f)
                    .semantics { selected = true }) { Text("Лицевая сторона") }
                else OutlinedButton(onClick = { editingBack = false }, modifier = Modifier
                    .weight(1f)
                    .semantics { selected = false }) { Text("Лицевая сторона") }
                if (back == null) OutlinedButton(
                    onClick = {
                        back = EditableSide("")
                        editingBack = true
                    },
                    modifier = Modifier
                        .weight(1f)
                        .semantics { selected = false },
                ) { Text("Добавить обратную") }
                else if (editingBack) Button(onClick = {}, modifier = Modifier
                    .weight(1f)
                    .semantics { selected = true }) { Text("Обратная сторона") }
                else OutlinedButton(onClick = { editingBack = true }, modifier = Modifier
                    .weight(1f)
                    .semantics { selected = false }) { Text("Обратная сторона") }
            }
            // side is the value being edited; every change below writes a copy of it back into
            // front or back, depending on editingBack.
            val side = if (editingBack) requireNotNull(back) else front
            Text(if (editingBack) "Обратная сторона" else "Лицевая сторона")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // A null second means one column. Switching to two adds an empty second column,
                // and switching back to one discards its text.
                if (side.second == null) {
                    Button(onClick = {}, modifier = Modifier
                        .weight(1f)
                        .semantics { selected = true }) { Text("Одна колонка") }
                    OutlinedButton(onClick = { if (editingBack) back = side.copy(second = "") else front = side.copy(second = "") }, modifier = Modifier
                        .weight(1f)
                        .semantics { selected = false }) { Text("Две колонки") }
                } else {
                    OutlinedButton(onClick = { if (editingBack) back = side.copy(second = null) else front = side.copy(second = null) }, modifier = Modifier
                        .weight(1f)
                        .semantics { selected = false }) { Text("Одна колонка") }
                    Button(onClick = {}, modifier = Modifier
                        .weight(1f)
                        .semantics { selected = true }) { Text("Две колонки") }
                }
            }
            // Any edit clears the error. The counter shows the untrimmed length while validate
            // trims first, so surrounding spaces count here but not on save.
            OutlinedTextField(side.first, { if (editingBack) back = side.copy(first = it) else front = side.copy(first = it); error = null }, modifier = Modifier.fillMaxWidth(), label = { Text("Первая колонка") }, supportingText = { Text("${side.first.length} / 1000") }, minLines = 5)
            side.second?.let { second ->
                OutlinedTextField(second, { if (editingBack) back = side.copy(second = it) else front = side.copy(second = it); error = null }, modifier = Modifier.fillMaxWidth(), label = { Text("Вторая колонка") }, supportingText = { Text("${second.length} / 1000") }, minLines = 5)
            }
            // Removing the back also leaves back mode, so side never points at a null back.
            if (editingBack) OutlinedButton(onClick = { back = null; editingBack = false; error = null }, modifier = Modifier.fillMaxWidth()) { Text("Удалить обратную сторону") }
            error?.let { Text(it) }
        }
    }
}

// Rejects blank or over-long columns and control characters other than tab, line feed and carriage return.
private fun validate(side: EditableSide): CardSide? {
    // Trims each present column. For example, first "  Hola " with second null gives ["Hola"],
    // while a second of only spaces trims to empty and makes the whole side null.
    val values = listOfNotNull(side.first.trim(), side.second?.trim())
    // Length is checked on the trimmed text, and one failing column rejects the whole side rather
    // than being dropped.
    return if (values.size !in 1..2 || values.any { it.isBlank() || it.length > MAX_CARD_COLUMN_LENGTH || it.any { ch -> ch.code in 0x00..0x08 || ch.code in 0x0B..0x0C || ch.code in 0x0E..0x1F || ch.code == 0x7F } }) null else CardSide(values)
}
