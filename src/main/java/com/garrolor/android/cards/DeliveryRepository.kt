/*
 * Pulls pending card-stack deliveries from a gateway one at a time and checks each envelope. It
 * then applies the envelope to the local StackStore, notifies the caller through
 * onLocalStateChanged, and acknowledges it with the store's outcome. syncPending repeats syncNext
 * up to a bounded count. Validation runs before any store write, so a malformed envelope throws
 * DeliveryFailure and leaves local state unchanged. A rejected acknowledgement throws only after
 * the store write has happened. Each envelope must carry exactly one of a full stack or a
 * mutation.
 */
package com.garrolor.android.cards

import com.garrolor.android.pairing.PairingFailure
import kotlinx.serialization.json.Json

class DeliveryRepository(
    private val gateway: DeliveryGateway,
    private val store: StackStore,
    private val onLocalStateChanged: suspend () -> Unit = {},
) {
    @Throws(DeliveryFailure::class, PairingFailure::class)
    suspend fun syncPending(maximumCount: Int = MAX_PENDING_DELIVERIES_PER_SYNC): DeliveryBatchResult {
        // A maximumCount outside 1..20 throws IllegalArgumentException rather than
        // DeliveryFailure.
        require(maximumCount in 1..MAX_PENDING_DELIVERIES_PER_SYNC)
        var count = 0
        var cards = 0
        // With maximumCount 3 and five deliveries pending, three are applied and two stay queued
        // for the next call; the cards total sums cardCount over the applied deliveries.
        while (count < maximumCount) {
            when (val result = syncNext()) {
                DeliverySyncResult.NothingPending -> break
                is DeliverySyncResult.Applied -> {
                    count += 1
                    cards += result.cardCount
                }
            }
            if (count >= maximumCount) break
        }
        return DeliveryBatchResult(count, cards)
    }

    @Throws(DeliveryFailure::class, PairingFailure::class)
    suspend fun syncNext(): DeliverySyncResult {
        val envelope = gateway.nextDelivery() ?: return DeliverySyncResult.NothingPending
        // Validation comes before store.apply, so a rejected envelope never reaches local storage.
        validate(envelope)
        val applied = store.apply(envelope)
        // The callback runs after the store write and before the acknowledgement, so listeners are
        // notified even if the acknowledgement later fails.
        onLocalStateChanged()
        // Full-stack deliveries send a null outcome; only mutations report the store's outcome to
        // the server.
        val acknowledgement = gateway.acknowledgeApplied(
            eventId = envelope.eventId,
            outcome = if (envelope.mutation == null) null else applied.outcome,
        )
        // The server must echo the receipt state "applied" and the same outcome as the store,
        // otherwise DeliveryFailure is thrown without undoing the local write.
        if (
            acknowledgement.receiptState != "applied" ||
            acknowledgement.operationResult != applied.outcome
        ) {
            throw DeliveryFailure(
                "Сервер не подтвердил сохранение стека. Повторите синхронизацию.",
            )
        }
        // duplicate is true when the store reports that the envelope was not newly applied.
        return DeliverySyncResult.Applied(
            stackId = applied.stackId,
            cardCount = applied.cardCount,
            duplicate = !applied.appliedNow,
            operationResult = applied.outcome,
        )
    }

    private companion object {
        const val MAX_PENDING_DELIVERIES_PER_SYNC = 20
        /**
         * 24 × 60 × 60 = 86,400 seconds; an expiresIn of zero, a negative value or anything larger
         * is rejected.
         */
        const val MAX_DELIVERY_TTL_SECONDS = 24L * 60L * 60L
        const val MAX_PAYLOAD_BYTES = 131_072
        const val MAX_CARDS = 100
        const val MAX_TITLE_LENGTH = 80
        const val MAX_SIDE_LENGTH = 1_000

        /**
         * Anchored at both ends: 1 to 128 letters, digits, underscores or hyphens, with nothing
         * else allowed.
         */
        private val OPAQUE_ID = Regex("^[A-Za-z0-9_-]{1,128}$")
    }

    @Throws(DeliveryFailure::class)
    private fun validate(envelope: DeliveryEnvelope) {
        requireOpaqueId(envelope.eventId)
        requireOpaqueId(envelope.operationId)
        if (envelope.expiresIn !in 1..MAX_DELIVERY_TTL_SECONDS) invalidDelivery()
        // Rejects an envelope that carries both a stack and a mutation, and one that carries
        // neither.
        if ((envelope.stack == null) == (envelope.mutation == null)) invalidDelivery()
        envelope.stack?.let { stack ->
            requireOpaqueId(stack.stackId)
            requireSafeText(stack.title, MAX_TITLE_LENGTH)
            if (stack.cards.size !in 1..MAX_CARDS) invalidDelivery()
            // Two cards with the same id in one stack make the whole delivery invalid.
            val cardIds = linkedSetOf<String>()
            for (card in stack.cards) {
                requireOpaqueId(card.cardId)
                if (!cardIds.add(card.cardId)) invalidDelivery()
                requireSide(card.front)
                card.back?.let(::requireSide)
            }
            // The size limit applies to the re-encoded UTF-8 JSON, so multi-byte text uses up more
            // of the 131,072 bytes than its character count suggests.
            val encoded = Json.encodeToString(PublishedStack.serializer(), stack).encodeToByteArray()
            if (encoded.size > MAX_PAYLOAD_BYTES) invalidDelivery()
        }
        envelope.mutation?.let(::validateMutation)
    }

    @Throws(DeliveryFailure::class)
    private fun validateMutation(mutation: StackMutation) {
        requireOpaqueId(mutation.stackId)
        // Each type requires its own fields and rejects all others; for example, EDIT_CARD needs a
        // cardId and at least one of front, back or removeBack, but not back together with
        // removeBack.
        when (mutation.type) {
            DeliveryMutationType.EDIT_CARD -> {
                requireOpaqueId(mutation.cardId)
                if (
                    mutation.front == null &&
                    mutation.back == null &&
                    !mutation.removeBack
                ) invalidDelivery()
                if (mutation.back != null && mutation.removeBack) invalidDelivery()
                mutation.front?.let(::requireSide)
                mutation.back?.let(::requireSide)
                if (mutation.title != null) invalidDelivery()
            }
            DeliveryMutationType.DELETE_CARD -> {
                requireOpaqueId(mutation.cardId)
                if (
                    mutation.title != null ||
                    mutation.front != null ||
                    mutation.back != null ||
                    mutation.removeBack
                ) invalidDelivery()
            }
            DeliveryMutationType.RENAME_STACK -> {
                requireSafeText(mutation.title, MAX_TITLE_LENGTH)
                if (
                    mutation.cardId != null ||
                    mutation.front != null ||
                    mutation.back != null ||
                    mutation.removeBack
                ) invalidDelivery()
            }
            // DELETE_STACK accepts only the stackId checked above.
            DeliveryMutationType.DELETE_STACK -> {
                if (
                    mutation.cardId != null ||
                    mutation.title != null ||
                    mutation.front != null ||
                    mutation.back != null ||
                    mutation.removeBack
                ) invalidDelivery()
            }
            else -> invalidDelivery()
        }
    }

    @Throws(DeliveryFailure::class)
    private fun requireOpaqueId(value: String?) {
        // Null counts as invalid, so any optional id passed here becomes mandatory.
        if (value == null || !OPAQUE_ID.matches(value)) invalidDelivery()
    }

    // Rejects blank or overlong text and control characters other than tab, line feed and carriage return.
    @Throws(DeliveryFailure::class)
    private fun requireSafeText(value: String?, maximumLength: Int) {
        if (
            value == null ||
            value.isBlank() ||
            value.length > maximumLength ||
            value.any { it.code in 0..8 || it.code in 11..12 || it.code in 14..31 || it.code == 127 }
        ) invalidDelivery()
    }

    @Throws(DeliveryFailure::class)
    private fun requireSide(side: CardSidePayload) {
        // A side holds one or two text columns, each limited to 1,000 characters.
        if (side.columns.size !in 1..2) invalidDelivery()
        side.columns.forEach { requireSafeText(it, MAX_SIDE_LENGTH) }
    }

    // Returns Nothing, so callers can use it as a bare if-branch; every validation failure throws
    // this one message.
    @Throws(DeliveryFailure::class)
    private fun invalidDelivery(): Nothing =
        throw DeliveryFailure("Телефон получил повреждённый стек. Повторите публикацию в ChatGPT.")
}
