/*
 * Sync outcome: whether the catalog uploaded, with counts of uploaded handoffs, cards and missing
 * stacks.
 */
package com.garrolor.android.handoff

data class HandoffSyncResult(
    val catalogUploaded: Boolean,
    val uploadedHandoffs: Int,
    val uploadedCards: Int,
    val missingStacks: Int,
)
