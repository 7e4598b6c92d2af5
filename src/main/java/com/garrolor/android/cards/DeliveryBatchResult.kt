/*
 * Holds a count of operations alongside a count of cards.
 */
package com.garrolor.android.cards

data class DeliveryBatchResult(
    val operationCount: Int,
    val cardCount: Int,
)
