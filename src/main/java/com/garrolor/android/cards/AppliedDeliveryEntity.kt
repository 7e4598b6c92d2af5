/*
 * Records one applied delivery: its event, operation, stack, epoch-second time and outcome.
 */
package com.garrolor.android.cards

data class AppliedDeliveryEntity(
    val eventId: String,
    val operationId: String,
    val stackId: String,
    val appliedAtEpochSeconds: Long,
    val outcome: String
)
