package com.garrolor.android.cards

/** A row of the stacks table. */
data class StackEntity(
    val stackId: String,
    val title: String,
    val updatedAtEpochSeconds: Long,
)
