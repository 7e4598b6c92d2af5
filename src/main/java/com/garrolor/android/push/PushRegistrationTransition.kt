package com.garrolor.android.push

/**
 * Only a well-formed installation ID becomes the pending upload target.
 */
internal object PushRegistrationTransition {
    /**
     * Returns null for an invalid ID; otherwise only the pending ID changes and uploaded is kept.
     */
    fun accept(
        installationId: String,
        current: PushRegistrationState,
    ): PushRegistrationState? =
        if (!PushInstallationId.isValid(installationId)) {
            null
        } else {
            current.copy(pendingInstallationId = installationId)
        }
}
