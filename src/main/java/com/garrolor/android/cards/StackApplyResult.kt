package com.garrolor.android.cards

/** appliedNow is false when the event had already been applied; outcome is a DeliveryOutcome value. */
data class StackApplyResult(
    val stackId: String,
    val cardCount: Int,
    val appliedNow: Boolean,
    val outcome: String,
)
