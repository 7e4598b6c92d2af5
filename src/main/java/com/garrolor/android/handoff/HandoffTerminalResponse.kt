/*
 * Carries a request state read from the request_state JSON key, kept as a plain string.
 */
package com.garrolor.android.handoff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HandoffTerminalResponse(
    @SerialName("request_state")
    val requestState: String,
)
