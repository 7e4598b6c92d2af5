/*
 * Pushes a catalog of local stacks to a gateway, then handles up to five pending handoff requests
 * per call, either uploading the requested stack or reporting it missing. sync validates and
 * fingerprints the catalog first, and uploads it only when the gateway says the fingerprint is not
 * current. Ids, titles, card sides and payload size are checked against the companion limits
 * before anything is sent. Any violation or unexpected gateway reply throws HandoffFailure, which
 * ends the sync.
 */
package com.garrolor.android.handoff

import com.garrolor.android.cards.CardSidePayload
import com.garrolor.android.cards.LocalStack
import kotlinx.serialization.json.Json

class HandoffRepository(private val gateway: HandoffGateway) {
    suspend fun sync(stacks: List<LocalStack>): HandoffSyncResult {
        val catalog = stacks.map { StackCatalogEntry(it.id, it.title, it.cards.size) }
        validateCatalog(catalog)
        val fingerprint = CatalogFingerprint.compute(catalog)
        // replaceStackCatalog must return the number of entries it accepted, so a partial
        // acceptance such as 3 of 4 stacks throws instead of continuing.
        val catalogUploaded = if (gateway.isStackCatalogCurrent(fingerprint)) {
            false
        } else {
            val accepted = gateway.replaceStackCatalog(catalog, fingerprint)
            if (accepted != catalog.size) {
                throw HandoffFailure("Сервер не подтвердил каталог стеков. Повторите позже.")
            }
            true
        }

        var uploadedHandoffs = 0
        var uploadedCards = 0
        var missingStacks = 0

        // The loop returns partial counts as soon as pendingHandoff yields null; otherwise it
        // handles at most five envelopes, and later ones wait for the next sync.
        repeat(MAX_HANDOFFS_PER_SYNC) {
            val envelope = gateway.pendingHandoff() ?: return HandoffSyncResult(
                catalogUploaded = catalogUploaded,
                uploadedHandoffs = uploadedHandoffs,
                uploadedCards = uploadedCards,
                missingStacks = missingStacks,
            )
            requireOpaqueId(envelope.requestId)
            requireOpaqueId(envelope.stackId)
            // expiresIn must lie in 1..3600, so a value of 0 or 3601 marks the request as corrupt.
            if (envelope.expiresIn !in 1..MAX_REQUEST_TTL_SECONDS) invalidRequest()

            // An unknown stack id is reported through markStackMissing, which must answer
            // "missing". It then counts toward missingStacks, and the loop moves on to the next
            // envelope.
            val stack = stacks.firstOrNull { stored -> stored.id == envelope.stackId }
            if (stack == null) {
                val status = gateway.markStackMissing(envelope.requestId)
                if (status != "missing") {
                    throw HandoffFailure("Сервер не подтвердил удаление стека. Повторите позже.")
                }
                missingStacks += 1
                return@repeat
            }

            val uploadStack = HandoffUploadStack(
                stackId = stack.id,
                title = stack.title,
                cards = stack.cards.map { card ->
                    HandoffUploadCard(
                        cardId = card.id,
                        front = CardSidePayload.from(card.front),
                        back = card.back?.let(CardSidePayload.Companion::from),
                    )
                },
            )
            validateStack(uploadStack)
            val status = gateway.uploadHandoff(envelope.requestId, uploadStack)
            // Either "ready" or "delivered" counts as success, and uploadedCards grows by the
            // stack's card count, so a 12-card stack adds 12.
            if (status !in setOf("ready", "delivered")) {
                throw HandoffFailure("Сервер не подтвердил передачу стека. Повторите позже.")
            }
            uploadedHandoffs += 1
            uploadedCards += uploadStack.cards.size
        }

        return HandoffSyncResult(
            catalogUploaded = catalogUploaded,
            uploadedHandoffs = uploadedHandoffs,
            uploadedCards = uploadedCards,
            missingStacks = missingStacks,
        )
    }

    private fun validateCatalog(stacks: List<StackCatalogEntry>) {
        val seen = mutableSetOf<String>()
        stacks.forEach { stack ->
            requireOpaqueId(stack.stackId)
            requireSafeText(stack.title, MAX_TITLE_LENGTH)
            // seen.add returns false for a repeated id, so two entries sharing an id fail the
            // catalog even if each is valid on its own.
            if (stack.cardCount !in 0..MAX_CARDS || !seen.add(stack.stackId)) invalidCatalog()
        }
    }

    private fun validateStack(stack: HandoffUploadStack) {
        requireOpaqueId(stack.stackId)
        requireSafeText(stack.title, MAX_TITLE_LENGTH)
        if (stack.cards.size > MAX_CARDS) invalidStack()
        val cardIds = mutableSetOf<String>()
        stack.cards.forEach { card ->
            requireOpaqueId(card.cardId)
            if (!cardIds.add(card.cardId)) invalidStack()
            requireSide(card.front)
            card.back?.let(::requireSide)
        }

        // The limit applies to the serialized request as UTF-8 bytes, not characters, so Cyrillic
        // text takes two bytes per letter and reaches 131072 sooner.
        val payloadSize = Json.encodeToString(
            HandoffUploadRequest.serializer(),
            HandoffUploadRequest(stack),
        ).encodeToByteArray().size
        if (payloadSize > MAX_PAYLOAD_BYTES) invalidStack()
    }

    /**
     * The anchored regex allows 1 to 128 letters, digits, underscores or hyphens, and a failure is
     * reported as an invalid request even when the id comes from local data.
     */
    private fun requireOpaqueId(value: String) {
        if (!OPAQUE_ID.matches(value)) invalidRequest()
    }

    /**
     * Blank text and text longer than maximumLength also fail, and every failure raises the stack
     * error, catalog titles included.
     */
    private fun requireSafeText(value: String, maximumLength: Int) {
        // Control characters are rejected, except tab, line feed and carriage return.
        if (value.isBlank() || value.length > maximumLength || value.any {
                it in '\u0000'..'\u0008' || it in '\u000B'..'\u000C' || it in '\u000E'..'\u001F' || it == '\u007F'
            }
        ) {
            invalidStack()
        }
    }

    private fun requireSide(side: CardSidePayload) {
        // Each side needs one or two columns, each limited to 1000 characters.
        if (side.columns.size !in 1..2) invalidStack()
        side.columns.forEach { column -> requireSafeText(column, MAX_SIDE_LENGTH) }
    }

    private fun invalidRequest(): Nothing = throw HandoffFailure("Получен повреждённый запрос ChatGPT. Создайте новый запрос.")

    private fun invalidCatalog(): Nothing = throw HandoffFailure("Локальный каталог стеков повреждён.")

    private fun invalidStack(): Nothing = throw HandoffFailure("Запрошенный стек нельзя безопасно передать.")

    private companion object {
        const val MAX_CARDS = 100
        const val MAX_HANDOFFS_PER_SYNC = 5
        const val MAX_PAYLOAD_BYTES = 131072
        const val MAX_REQUEST_TTL_SECONDS = 3600L
        const val MAX_SIDE_LENGTH = 1000
        const val MAX_TITLE_LENGTH = 80
        val OPAQUE_ID = Regex("^[A-Za-z0-9_-]{1,128}$")
    }
}
