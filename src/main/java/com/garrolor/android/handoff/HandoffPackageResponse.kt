/*
 * Serializable body whose JSON key package_state is read into packageState.
 */
package com.garrolor.android.handoff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class HandoffPackageResponse(
    @SerialName("package_state") val packageState: String,
)
