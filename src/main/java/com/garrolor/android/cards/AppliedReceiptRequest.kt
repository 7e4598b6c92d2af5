/*
 * Serializable request body that sends only an applied receipt's outcome string.
 */
package com.garrolor.android.cards

import kotlinx.serialization.Serializable

@Serializable
data class AppliedReceiptRequest(
    val outcome: String
)
