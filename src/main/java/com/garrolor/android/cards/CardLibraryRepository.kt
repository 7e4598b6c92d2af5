/*
 * Maps stored stack and card rows from the DAO into LocalStack and LocalCard objects, and passes
 * card edits back to the DAO.
 */
package com.garrolor.android.cards

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class CardLibraryRepository(private val dao: StackDao) {
    /**
     * Each emission rebuilds all stacks with cards sorted by position; a null backPrimary gives a
     * null back and drops backSecondary.
     */
    val stacks: Flow<List<LocalStack>> = dao.observeLibrary().map { rows ->
        rows.map { row ->
            LocalStack(
                id = row.stack.stackId,
                title = row.stack.title,
                cards = row.cards.sortedBy { it.position }.map { card ->
                    LocalCard(
                        id = card.cardId,
                        front = cardSide(card.frontPrimary, card.frontSecondary),
                        back = card.backPrimary?.let { cardSide(it, card.backSecondary) }
                    )
                }
            )
        }
    }

    suspend fun card(stackId: String, cardId: String): LocalCard? {
        // Null when the DAO has no card for this stack and id pair.
        val card = dao.card(stackId, cardId) ?: return null
        return LocalCard(
            id = card.cardId,
            front = cardSide(card.frontPrimary, card.frontSecondary),
            back = card.backPrimary?.let { cardSide(it, card.backSecondary) }
        )
    }

    /**
     * The timestamp is in whole seconds, e.g. 12345 ms becomes 12.
     */
    suspend fun saveCard(
        stackId: String,
        cardId: String,
        front: CardSide,
        back: CardSide?
    ): Boolean = dao.saveLocalCard(stackId, cardId, front, back, System.currentTimeMillis() / 1000)
}
