/*
 * Shows a full-screen picker with one full-width button per stack, in list order, each labelled
 * with the stack's title and card count. The screen keeps no state of its own: the caller supplies
 * the stacks and the active id, and handles closing, settings and selection through the callbacks.
 */
package com.garrolor.android.widget

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.garrolor.android.cards.LocalStack

/** Lists the stacks for the widget; the active one is drawn filled. */
@Composable
fun StackPickerScreen(
    stacks: List<LocalStack>,
    activeStackId: String?,
    onClose: () -> Unit,
    onOpenSettings: () -> Unit,
    onSelectStack: (String) -> Unit,
) {
    Scaffold(topBar = {
        TopAppBar(title = { Text("Выберите стек") }, navigationIcon = {
            TextButton(onClick = onClose) { Text("Закрыть") }
        }, actions = {
            TextButton(onClick = onOpenSettings) { Text("Настройки") }
        })
    }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // An empty list shows only this hint, because the loop that follows draws nothing.
            if (stacks.isEmpty()) Text("Стеков пока нет. Опубликуйте стек из ChatGPT.")
            stacks.forEach { stack ->
                val active = stack.id == activeStackId
                // A null activeStackId marks no stack active, and the selected semantics matches
                // the filled button for accessibility.
                val modifier = Modifier.fillMaxWidth().semantics { selected = active }
                // A stack titled Verbs with 12 cards is labelled "Verbs · 12".
                val label = "${stack.title} · ${stack.cards.size}"
                // Tapping the stack that is already active still calls onSelectStack with its id.
                if (active) Button(onClick = { onSelectStack(stack.id) }, modifier) { Text(label) }
                else OutlinedButton(onClick = { onSelectStack(stack.id) }, modifier) { Text(label) }
            }
        }
    }
}
