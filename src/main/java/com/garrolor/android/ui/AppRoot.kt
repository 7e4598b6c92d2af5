/*
 * Draws the app's Compose UI: AppRoot collects the pairing and app state flows, shows the pairing
 * steps until the step is CONNECTED, and then shows a row of tabs with the active page below it.
 * The pages only read state and pass clicks on to the two view models. The widget page is the one
 * exception: its add button calls the host-supplied pin request and hands the Boolean result to
 * the app view model. Everything sits in one scrolling column, so each page's composables stack
 * vertically in the order they are called.
 */
package com.garrolor.android.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.garrolor.android.cards.CardNavigation
import com.garrolor.android.cards.CardSide
import com.garrolor.android.pairing.DeviceLinkCode

/**
 * Pairing until the phone is connected to ChatGPT, then the app's pages.
 */
@Composable
fun AppRoot(
    viewModel: AppViewModel,
    pairingViewModel: PairingViewModel,
    onRequestWidgetPin: () -> Boolean,
    onEditCard: (stackId: String, cardId: String) -> Unit,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // collects again when it returns.
    val pairing by pairingViewModel.state.collectAsStateWithLifecycle()
    val state by viewModel.state.collectAsStateWithLifecycle()
    Scaffold { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // return@Column leaves only the Column lambda, so the tabs and pages are skipped while
            // pairing; as a result, the CONNECTED branch in PairingContent is not reached from
            // here.
            if (pairing.step != PairingStep.CONNECTED) {
                PairingContent(pairing, pairingViewModel)
                return@Column
            }
            PageTabs(state, viewModel)
            when (state.activePage) {
                AppPage.LIBRARY -> LibraryPage(state, viewModel, onEditCard)
                AppPage.SETTINGS -> SettingsPage(pairing, pairingViewModel)
                // onRequestWidgetPin runs inside the click handler, and its Boolean result goes
                // straight to onPinRequestResult.
                AppPage.WIDGET_GUIDE -> WidgetGuidePage(state) { viewModel.onPinRequestResult(onRequestWidgetPin()) }
                AppPage.DEBUG -> DebugPage(state, viewModel)
            }
        }
    }
}

@Composable
private fun PairingContent(pairing: PairingUiState, viewModel: PairingViewModel) {
    Text("GarroLor", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    // The demo label appears above every pairing step whenever demoMode is set.
    if (pairing.demoMode) Text("Демо-режим")
    when (pairing.step) {
        // CONNECTED is listed only to make the when exhaustive; it would show a spinner.
        PairingStep.LOADING, PairingStep.CONNECTED -> CircularProgressIndicator()
        PairingStep.WELCOME -> {
            Text("Карточки из ChatGPT на телефоне и на главном экране.")
            Text("Подключите ChatGPT к телефону одноразовым кодом.")
            Button(onClick = viewModel::continueFromWelcome) { Text("Продолжить") }
        }
        PairingStep.PLUGIN -> {
            Text("Установите плагин GarroLor в ChatGPT.")
            Text("Когда плагин установлен, телефон покажет код для подключения.")
            Button(onClick = viewModel::confirmPluginInstalled, enabled = !pairing.busy) { Text("Плагин установлен") }
        }
        PairingStep.PREPARING_CODE -> {
            CircularProgressIndicator()
            Text("Готовим код…")
        }
        PairingStep.CODE -> {
            // Until a code arrives, this step shows only the buttons: Retry stays disabled while
            // there is no code, and New code depends only on busy.
            if (pairing.code.isNotEmpty()) {
                Text("Отправьте этот код в ChatGPT:")
                // DeviceLinkCode.formatted controls how the code is shown; the state keeps the raw
                // code.
                Text(DeviceLinkCode.formatted(pairing.code), style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
                Text("Код действует ещё ${pairing.secondsRemaining} с")
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                OutlinedButton(onClick = viewModel::retryWaiting, enabled = pairing.code.isNotEmpty()) { Text("Повторить") }
                Button(onClick = viewModel::requestNewCode, enabled = !pairing.busy) { Text("Новый код") }
            }
        }
    }
    // The status and error lines appear under every pairing step, including loading.
    PairingMessages(pairing)
}

@Composable
private fun PairingMessages(pairing: PairingUiState) {
    pairing.statusMessage?.let { Text(it) }
    pairing.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
}

@Composable
private fun PageTabs(state: AppUiState, viewModel: AppViewModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        PageTab("Карточки", state.activePage == AppPage.LIBRARY, viewModel::openLibrary)
        PageTab("Настройки", state.activePage == AppPage.SETTINGS, viewModel::openSettings)
        PageTab("Виджет", state.activePage == AppPage.WIDGET_GUIDE, viewModel::openWidgetGuide)
        // The debug tab is left out unless ownerDebugAvailable is set.
        if (state.ownerDebugAvailable) PageTab("Отладка", state.activePage == AppPage.DEBUG, viewModel::openDebug)
    }
}

@Composable
private fun PageTab(label: String, selected: Boolean, onClick: () -> Unit) {
    // The selected semantics lets accessibility services announce the current tab, since the only
    // visual sign is a filled button versus a text button.
    val modifier = Modifier.semantics { this.selected = selected }
    if (selected) Button(onClick = onClick, modifier) { Text(label) } else TextButton(onClick = onClick, modifier) { Text(label) }
}

@Composable
private fun LibraryPage(state: AppUiState, viewModel: AppViewModel, onEditCard: (String, String) -> Unit) {
    // The message is drawn before the loading check, so it shows even while loading.
    state.message?.let { Text(it) }
    if (state.loading) {
        CircularProgressIndicator()
        return
    }
    // With no stacks, the page shows a hint and no tabs or card.
    if (state.stacks.isEmpty()) {
        Text("Карточек пока нет", style = MaterialTheme.typography.titleMedium)
        Text("Попросите ChatGPT опубликовать стек карточек на телефон.")
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Stack tabs reuse PageTab, so the active stack is drawn filled and marked selected.
        state.stacks.forEach { stack ->
            PageTab(stack.title, stack.id == state.activeStack?.id) { viewModel.selectStack(stack.id) }
        }
    }
    // Without an active stack or card, the page ends after the stack tabs.
    val stack = state.activeStack ?: return
    val card = state.activeCard ?: return
    Text(stack.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    Text(if (state.showBack) "Обратная сторона" else "Лицевая сторона")
    // The back falls back to the front when the card has none.
    SideText(if (state.showBack) card.back ?: card.front else card.front)
    // cardPosition is zero-based, so position 0 in a stack of 5 cards reads "1 из 5".
    Text("${state.cardPosition + 1} из ${stack.cards.size}")
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each slot becomes a tappable dot that jumps to its targetPosition, and its description
        // counts from one.
        CardNavigation.indicatorSlots(state.cardPosition, stack.cards.size).forEach { slot ->
            Text(
                if (slot.active) "●" else "•",
                Modifier
                    .clickable { viewModel.selectCard(slot.targetPosition) }
                    .semantics { contentDescription = "Карточка ${slot.targetPosition + 1} из ${stack.cards.size}" }
                    .padding(8.dp),
            )
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // moveCard gets a step of -1 or 1, and what happens at either end is up to the view model.
        OutlinedButton(onClick = { viewModel.moveCard(-1) }) { Text("Назад") }
        // The flip button appears only for cards that have a back.
        if (card.back != null) Button(onClick = viewModel::flipCard) { Text("Перевернуть") }
        OutlinedButton(onClick = { viewModel.moveCard(1) }) { Text("Дальше") }
    }
    // Editing passes both ids to the host callback, and this page does nothing more.
    TextButton(onClick = { onEditCard(stack.id, card.id) }) { Text("Редактировать") }
}

@Composable
private fun SideText(side: CardSide) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // Each column gets weight 1f, so all columns share the row width equally.
        side.columns.forEach { column ->
            Text(column, Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
        }
    }
}

@Composable
private fun SettingsPage(pairing: PairingUiState, viewModel: PairingViewModel) {
    // connectionStatus is collected only while the settings page is shown.
    val status by viewModel.connectionStatus.collectAsStateWithLifecycle()
    ConnectionStatusContent(status = status, onCheck = viewModel::checkConnection)
    PairingMessages(pairing)
    OutlinedButton(onClick = viewModel::disconnect, enabled = !pairing.busy) { Text("Отключить ChatGPT") }
    Text("Карточки останутся на телефоне.")
}

@Composable
private fun WidgetGuidePage(state: AppUiState, onAddWidget: () -> Unit) {
    Text("Виджет на главном экране", style = MaterialTheme.typography.titleMedium)
    Text("Виджет показывает текущую карточку выбранного стека.")
    Button(onClick = onAddWidget) { Text("Добавить виджет") }
    state.message?.let { Text(it) }
    // The manual steps appear only when the view model sets showManualPinHelp.
    if (state.showManualPinHelp) {
        Text("1. Нажмите и удерживайте пустое место на главном экране.")
        Text("2. Выберите «Виджеты».")
        Text("3. Найдите GarroLor и перетащите виджет на экран.")
    }
}

@Composable
private fun DebugPage(state: AppUiState, viewModel: AppViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Разметка виджета")
        // The switch only reports the new value; the view model owns the stored flag.
        Switch(checked = state.debugOverlayEnabled, onCheckedChange = viewModel::setWidgetDebugOverlayEnabled)
    }
}
