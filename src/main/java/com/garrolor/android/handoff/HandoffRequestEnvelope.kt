/*
 * Holds a handoff request's identifiers and expiry, mapped to snake_case JSON keys through
 * kotlinx.serialization.
 */
package com.garrolor.android.handoff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HandoffRequestEnvelope(
    @SerialName("request_id")
    val requestId: String,
    @SerialName("stack_id")
    val stackId: String,
    @SerialName("expires_in")
    val expiresIn: Long,
)
