/*
 * Pair of installation IDs: the one awaiting upload and the last uploaded.
 */
package com.garrolor.android.push

internal data class PushRegistrationState(
    val pendingInstallationId: String?,
    val uploadedInstallationId: String?,
)
