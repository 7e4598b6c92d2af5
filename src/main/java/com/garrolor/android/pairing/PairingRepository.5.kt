package com.garrolor.android.pairing

import com.garrolor.android.cards.AppliedReceiptResponse
import com.garrolor.android.cards.DeliveryGateway
import com.garrolor.android.handoff.CatalogFingerprint
import com.garrolor.android.handoff.HandoffGateway
import com.garrolor.android.handoff.StackCatalogEntry
import com.garrolor.android.handoff.StackCatalogRequest
import com.garrolor.android.handoff.StackCatalogResponse
import com.garrolor.android.handoff.StackCatalogStateResponse
import java.util.UUID

class PairingRepository(
    private val api: PairingApi,
) : DeliveryGateway, HandoffGateway {

    override suspend fun acknowledgeApplied(eventId: String, outcome: String): AppliedReceiptResponse {
        validateOpaqueId(eventId)
        return authenticatedDeviceCall(
            terminalMessage = "Публикация больше недоступна. Повторите её в ChatGPT.",
            failureMessage = "Не удалось подтвердить сохранение карточек. Повторим позже.",
        ) { accessToken ->
            api.acknowledgeApplied(accessToken, eventId, outcome)
        }
    }

    override suspend fun isStackCatalogCurrent(fingerprint: String): Boolean {
        // A malformed fingerprint fails before any request is sent.
        if (!CatalogFingerprint.isValid(fingerprint)) {
            throw PairingFailure("Локальный список стеков повреждён.")
        }
        val state = authenticatedDeviceCall(
            terminalMessage = "Каталог больше недоступен. Подключите телефон заново.",
            failureMessage = "Не удалось проверить список стеков. Повторим позже.",
        ) { accessToken ->
            api.stackCatalogState(accessToken)
        }
        // Any state other than these two is rejected instead of being read as stale.
        if (state.catalogState !in setOf("ready", "waiting_for_phone")) {
            throw PairingFailure("Сервер вернул некорректное состояние каталога.")
        }
        // "waiting_for_phone" always yields false, as does any fingerprint mismatch, so the caller
        // treats the catalog as stale.
        return state.catalogState == "ready" && state.catalogFingerprint == fingerprint
    }

    override suspend fun replaceStackCatalog(
        stacks: List<StackCatalogEntry>,
        fingerprint: String,
    ): Int {
        if (!CatalogFingerprint.isValid(fingerprint)) {
            throw PairingFailure("Локальный список стеков повреждён.")
        }
        // One upload id is shared by every batch of this replacement, so the pages belong to a
        // single upload.
        val uploadId = UUID.randomUUID().toString()
        // An empty catalog is still uploaded as a single empty page.
        val batches = stacks.chunked(100).ifEmpty { listOf(emptyList()) }
        var accepted = 0
        batches.forEachIndexed { index, batch ->
            val complete = index == batches.lastIndex
            val request = StackCatalogRequest(
                stacks = batch,
                uploadId = uploadId,
                batchIndex = index,
                complete = complete,
                catalogFingerprint = fingerprint,
            )
            val response = authenticatedDeviceCall(
                terminalMessage = "Каталог больше недоступен. Подключите телефон заново.",
                failureMessage = "Не удалось синхронизировать список стеков. Повторим позже.",
            ) { accessToken ->
                api.replaceStackCatalog(accessToken, request)
            }
            accepted += batch.size
            val expectedState = if (complete) "ready" else "uploading"
            // The server reports a running total, so with 250 stacks the expected counts are 100,
            // 200 and 250. Only the last batch may report "ready", and earlier ones must report
            // "uploading".
            if (response.stackCount != accepted || response.catalogState != expectedState) {
                throw PairingFailure("Сервер не подтвердил полный список стеков.")
            }
        }
        return accepted
    }
}
