/*
 * Wraps an optional handoff request; a missing request key decodes to null.
 */
package com.garrolor.android.handoff

import kotlinx.serialization.Serializable

@Serializable
data class HandoffRequestResponse(
    val request: HandoffRequestEnvelope? = null,
)
