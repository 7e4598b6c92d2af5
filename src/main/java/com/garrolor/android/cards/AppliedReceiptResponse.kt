/*
 * Decodes an applied-receipt reply from snake_case JSON keys; a missing operation_result falls
 * back to DeliveryOutcome.APPLIED.
 */
package com.garrolor.android.cards

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppliedReceiptResponse(
    @SerialName("receipt_state") val receiptState: String,
    @SerialName("operation_result") val operationResult: String = DeliveryOutcome.APPLIED
)
