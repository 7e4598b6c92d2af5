package com.garrolor.android.handoff

data class HandoffSyncResult(
    val catalogUploaded: Boolean,
    val uploadedStackCount: Int,
    val uploadedCardCount: Int,
    val missingStackCount: Int,
)
