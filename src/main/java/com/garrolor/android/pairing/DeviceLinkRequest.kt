/*
 * Serializable request body that sends the nonce under the JSON key installation_nonce.
 */
package com.garrolor.android.pairing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceLinkRequest(
    @SerialName("installation_nonce") val installationNonce: String,
)
