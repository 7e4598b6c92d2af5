/*
 * Maps each ConnectionStatus to Russian user-facing text and draws a status block: a bold title,
 * one explanatory line and a retry button. The title mapping is a separate function, so the same
 * wording can be used outside this composable. The caller owns the status and passes onCheck to
 * start a new check.
 */
package com.garrolor.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.garrolor.android.pairing.ConnectionStatus

/**
 * The when has no else branch, so adding a ConnectionStatus value breaks compilation until it gets
 * a title here and a body line below.
 */
internal fun connectionStatusTitle(status: ConnectionStatus): String = when (status) {
    ConnectionStatus.CHECKING -> "Проверяем связь с ChatGPT…"
    ConnectionStatus.CONNECTED -> "ChatGPT подключён к телефону"
    ConnectionStatus.DELIVERY_SETUP_REQUIRED -> "ChatGPT подключён, доставка настраивается"
    ConnectionStatus.NOT_CONNECTED -> "ChatGPT не подключён"
    ConnectionStatus.UNAVAILABLE -> "Не удалось проверить связь с ChatGPT"
}

@Composable
internal fun ConnectionStatusContent(
    status: ConnectionStatus,
    onCheck: () -> Unit,
) {
    // The polite live region makes screen readers announce a changed title without interrupting
    // speech already in progress.
    Text(
        text = connectionStatusTitle(status),
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
    Text(
        when (status) {
            ConnectionStatus.CHECKING -> "Ждём ответ сервера. Карточки доступны на телефоне."
            ConnectionStatus.CONNECTED ->
                "Подтверждено последней проверкой сервера. Доставка карточек может занимать время."
            ConnectionStatus.DELIVERY_SETUP_REQUIRED ->
                "Оставьте приложение в сети на несколько секунд и повторите проверку. Новое подключение не требуется."
            ConnectionStatus.NOT_CONNECTED -> "Откройте главный экран приложения: код появится здесь. Отправьте его в ChatGPT."
            ConnectionStatus.UNAVAILABLE -> "Возможна проблема с сетью или сервером. Сохранённая связь и карточки не удалены."
        },
    )
    // The button is disabled while the status is CHECKING, so taps during a running check never
    // call onCheck.
    TextButton(
        onClick = onCheck,
        enabled = status != ConnectionStatus.CHECKING,
    ) {
        Text("Проверить снова")
    }
}
