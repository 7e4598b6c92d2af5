/*
 * Stores stacks (rows of the decks table) and their cards through Room, and applies incoming
 * delivery envelopes at most once per event id. Each call to apply runs in one transaction that
 * does three things: it checks applied_deliveries for the event, then either rewrites a whole
 * stack from a snapshot or runs one mutation, and finally records the event with its outcome.
 * Local edits go through saveLocalCard, which rewrites a card's sides and bumps the stack's
 * updatedAt without recording any delivery. Stack lists are ordered by title, and card lists by
 * the sortOrder column.
 */
package com.garrolor.android.cards

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
abstract class StackDao {
    /**
     * Room runs the parent query and its relation loads in one transaction, so each emitted stack
     * matches its cards.
     */
    @Transaction
    @Query("SELECT * FROM decks ORDER BY title ASC")
    abstract fun observeLibrary(): Flow<List<StackWithCards>>

    @Query("SELECT * FROM decks ORDER BY title ASC")
    abstract fun observeStacks(): Flow<List<StackEntity>>

    /**
     * Returns null when no deck has this id.
     */
    @Query("SELECT * FROM decks WHERE deckId = :stackId")
    abstract suspend fun stack(stackId: String): StackEntity?

    @Query("SELECT * FROM cards WHERE deckId = :stackId ORDER BY sortOrder ASC")
    abstract fun observeCards(stackId: String): Flow<List<CardEntity>>

    @Query("SELECT * FROM cards WHERE deckId = :stackId ORDER BY sortOrder ASC")
    abstract suspend fun cards(stackId: String): List<CardEntity>

    @Transaction
    open suspend fun apply(envelope: DeliveryEnvelope, appliedAtEpochSeconds: Long): StackApplyResult {
        // A snapshot's id takes precedence; without a snapshot, requireMutation throws if the
        // envelope also has no mutation.
        val stackId = envelope.stack?.stackId ?: envelope.requireMutation().stackId
        val eventId = envelope.eventId
        // A replayed event is answered from its recorded outcome without touching the stack again.
        appliedEvent(eventId)?.let { existing ->
            return StackApplyResult(existing.stackId, cardCount(existing.stackId), false, existing.outcome)
        }
        // When a snapshot is present, any mutation in the envelope is ignored.
        val outcome = envelope.stack?.let { snapshot ->
            upsertStack(StackEntity(snapshot.stackId, snapshot.title, appliedAtEpochSeconds))
            // Cards are cleared before reinserting, so cards missing from the snapshot disappear
            // and the plain insert does not clash with existing keys. Each snapshot card needs at
            // least one front column, and only the first two columns of each side are kept. A
            // snapshot with cards [a, b] gets positions 0 and 1.
            deleteCards(snapshot.stackId)
            insertCards(
                snapshot.cards.mapIndexed { position, card ->
                    CardEntity(
                        stackId = snapshot.stackId,
                        cardId = card.cardId,
                        frontPrimary = card.front.columns[0],
                        frontSecondary = card.front.columns.getOrNull(1),
                        backPrimary = card.back?.columns?.get(0),
                        backSecondary = card.back?.columns?.getOrNull(1),
                        position = position,
                    )
                },
            )
            DeliveryOutcome.APPLIED
        } ?: applyMutation(envelope.requireMutation(), appliedAtEpochSeconds)
        // This runs inside the same transaction, so a failure in recording also rolls back the
        // stack changes.
        recordApplied(
            AppliedDeliveryEntity(
                eventId = eventId,
                operationId = envelope.operationId,
                stackId = stackId,
                appliedAtEpochSeconds = appliedAtEpochSeconds,
                outcome = outcome,
            ),
        )
        // The count is read after the changes, and the true flag marks the event as newly applied
        // rather than replayed.
        return StackApplyResult(stackId, cardCount(stackId), true, outcome)
    }

    /**
     * Returns false and changes nothing when the card does not exist in this stack.
     */
    @Transaction
    open suspend fun saveLocalCard(
        stackId: String,
        cardId: String,
        front: CardSide,
        back: CardSide?,
        updatedAt: Long,
    ): Boolean {
        val current = card(stackId, cardId) ?: return false
        val (frontPrimary, frontSecondary) = front.toEntityColumns()
        val backColumns = back?.toEntityColumns()
        // Copying the existing row keeps its ids and position, and replaces only the side columns.
        updateCard(
            current.copy(
                frontPrimary = frontPrimary,
                frontSecondary = frontSecondary,
                backPrimary = backColumns?.first,
                backSecondary = backColumns?.second,
            ),
        )
        // The stack timestamp moves only after a successful update.
        touchStack(stackId, updatedAt)
        return true
    }

    /**
     * Any envelope is forwarded, not only snapshots. The result is false for a replayed event.
     */
    open suspend fun applySnapshot(envelope: DeliveryEnvelope, appliedAtEpochSeconds: Long): Boolean =
        apply(envelope, appliedAtEpochSeconds).appliedNow

    @Query("SELECT * FROM cards WHERE deckId = :stackId AND cardId = :cardId")
    abstract suspend fun card(stackId: String, cardId: String): CardEntity?

    private suspend fun applyMutation(mutation: StackMutation, appliedAtEpochSeconds: Long): String = when (mutation.type) {
        // The update count is 0 when no deck has this id. A missing title throws.
        DeliveryMutationType.RENAME_STACK -> if (renameStack(mutation.stackId, requireNotNull(mutation.title), appliedAtEpochSeconds) == 0) {
            DeliveryOutcome.TARGET_NOT_FOUND
        } else {
            DeliveryOutcome.APPLIED
        }
        DeliveryMutationType.EDIT_CARD -> {
            val existing = card(mutation.stackId, requireNotNull(mutation.cardId)) ?: return DeliveryOutcome.TARGET_NOT_FOUND
            // Fields absent from the mutation keep the card's stored values.
            val front = mutation.front?.toDomain() ?: cardSide(existing.frontPrimary, existing.frontSecondary)
            // removeBack beats a supplied back, and a supplied back beats the stored one. A stored
            // back counts only when its primary column is non-null.
            val back = when {
                mutation.removeBack -> null
                mutation.back != null -> mutation.back.toDomain()
                existing.backPrimary != null -> cardSide(existing.backPrimary, existing.backSecondary)
                else -> null
            }
            val (frontPrimary, frontSecondary) = front.toEntityColumns()
            val backColumns = back?.toEntityColumns()
            updateCard(
                existing.copy(
                    frontPrimary = frontPrimary,
                    frontSecondary = frontSecondary,
                    backPrimary = backColumns?.first,
                    backSecondary = backColumns?.second,
                ),
            )
            touchStack(mutation.stackId, appliedAtEpochSeconds)
            DeliveryOutcome.APPLIED
        }
        DeliveryMutationType.DELETE_CARD -> {
            val cardId = requireNotNull(mutation.cardId)
            when {
                // The missing-card check comes first. In a one-card stack, deleting an unknown id
                // gives ALREADY_ABSENT, while deleting the real card gives WOULD_EMPTY_STACK and
                // leaves it in place.
                hasCard(mutation.stackId, cardId) == 0 -> DeliveryOutcome.ALREADY_ABSENT
                cardCount(mutation.stackId) == 1 -> DeliveryOutcome.WOULD_EMPTY_STACK
                else -> {
                    deleteCard(mutation.stackId, cardId)
                    touchStack(mutation.stackId, appliedAtEpochSeconds)
                    DeliveryOutcome.APPLIED
                }
            }
        }
        // A row count of 0 means the deck was already gone.
        DeliveryMutationType.DELETE_STACK -> if (deleteStack(mutation.stackId) == 0) {
            DeliveryOutcome.ALREADY_ABSENT
        } else {
            DeliveryOutcome.APPLIED
        }
        else -> error("Unsupported mutation type")
    }

    @Query("SELECT * FROM applied_deliveries WHERE eventId = :eventId")
    protected abstract suspend fun appliedEvent(eventId: String): AppliedDeliveryEntity?

    @Query("SELECT COUNT(*) FROM cards WHERE deckId = :stackId")
    protected abstract suspend fun cardCount(stackId: String): Int

    /**
     * This is a plain insert, so a repeated eventId would abort; apply checks appliedEvent first.
     */
    @Insert
    protected abstract suspend fun recordApplied(delivery: AppliedDeliveryEntity)

    /**
     * An existing deck with the same key is replaced as a whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertStack(stack: StackEntity)

    @Query("DELETE FROM cards WHERE deckId = :stackId")
    protected abstract suspend fun deleteCards(stackId: String)

    @Insert
    protected abstract suspend fun insertCards(cards: List<CardEntity>)

    @Query("UPDATE decks SET title = :title, updatedAt = :updatedAt WHERE deckId = :stackId")
    protected abstract suspend fun renameStack(stackId: String, title: String, updatedAt: Long): Int

    @Query("UPDATE decks SET updatedAt = :updatedAt WHERE deckId = :stackId")
    protected abstract suspend fun touchStack(stackId: String, updatedAt: Long)

    /**
     * Room matches the row by primary key and returns the number updated.
     */
    @Update
    protected abstract suspend fun updateCard(card: CardEntity): Int

    @Query("SELECT COUNT(*) FROM cards WHERE deckId = :stackId AND cardId = :cardId")
    protected abstract suspend fun hasCard(stackId: String, cardId: String): Int

    @Query("DELETE FROM cards WHERE deckId = :stackId AND cardId = :cardId")
    protected abstract suspend fun deleteCard(stackId: String, cardId: String): Int

    @Query("DELETE FROM decks WHERE deckId = :stackId")
    protected abstract suspend fun deleteStack(stackId: String): Int

    /**
     * Throws IllegalArgumentException when the envelope carries no mutation.
     */
    private fun DeliveryEnvelope.requireMutation(): StackMutation =
        requireNotNull(mutation)
}
