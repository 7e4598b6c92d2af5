/*
 * One delivery read from snake_case JSON keys; stack and mutation are optional and become null
 * when absent.
 */
package com.garrolor.android.cards

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeliveryEnvelope(
    @SerialName("event_id") val eventId: String,
    @SerialName("operation_id") val operationId: String,
    val stack: PublishedStack? = null,
    val mutation: StackMutation? = null,
    @SerialName("expires_in") val expiresIn: Long,
)
