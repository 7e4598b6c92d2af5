/*
 * Result of a delivery sync: nothing pending, or an applied delivery with its stack, card count
 * and outcome.
 */
package com.garrolor.android.cards

sealed interface DeliverySyncResult {
    data object NothingPending : DeliverySyncResult

    data class Applied(
        val stackId: String,
        val cardCount: Int,
        val duplicate: Boolean,
        val operationResult: String,
    ) : DeliverySyncResult
}
