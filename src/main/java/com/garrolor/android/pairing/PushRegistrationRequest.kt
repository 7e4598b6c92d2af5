/*
 * Serializable request body holding one installation ID, encoded under the installation_id key.
 */
package com.garrolor.android.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushRegistrationRequest(
    @SerialName("installation_id")
    val installationId: String,
)
