/*
 * acceptFromFirebase records a valid new ID as pending, pending() returns it for upload, and
 * markUploaded promotes it to uploaded. requireUploadForNewBinding puts the current ID back in the
 * queue, and removeIfCurrent forgets an ID that is still stored. Every method is synchronized on
 * the store and writes with commit. A write that fails to persist throws IllegalStateException.
 */
package com.garrolor.android.push

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists the pending and uploaded Firebase installation IDs in shared preferences.
 */
class PushRegistrationStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun acceptFromFirebase(installationId: String): Boolean {
        val current = PushRegistrationState(
            pendingInstallationId = preferences.getString(PENDING_KEY, null),
            uploadedInstallationId = preferences.getString(UPLOADED_KEY, null),
        )
        // Invalid IDs are rejected without touching storage; only the pending value is written, so
        // the uploaded ID is kept.
        val next = PushRegistrationTransition.accept(installationId, current) ?: return false
        check(
            preferences.edit()
                .putString(PENDING_KEY, next.pendingInstallationId)
                .commit(),
        )
        return true
    }

    @Synchronized
    fun pending(): String? =
        preferences.getString(PENDING_KEY, null)?.takeIf(PushInstallationId::isValid)

    @Synchronized
    fun markUploaded(installationId: String) {
        // Does nothing if pending has changed since the upload began, so a newer ID is not
        // dropped.
        if (preferences.getString(PENDING_KEY, null) != installationId) return
        check(
            preferences.edit()
                .putString(UPLOADED_KEY, installationId)
                .remove(PENDING_KEY)
                .commit(),
        )
    }

    /**
     * Marks the current installation ID as pending again so that it is uploaded for a new binding.
     */
    @Synchronized
    public fun requireUploadForNewBinding() {
        // Prefers the pending ID and falls back to the uploaded one; with neither, there is
        // nothing to queue again.
        val current = preferences.getString(PENDING_KEY, null)
            ?: preferences.getString(UPLOADED_KEY, null)
            ?: return
        if (!PushInstallationId.isValid(current)) return
        check(
            preferences.edit()
                .putString(PENDING_KEY, current)
                .commit(),
        )
    }

    @Synchronized
    fun removeIfCurrent(installationId: String) {
        val edit = preferences.edit()
        if (preferences.getString(PENDING_KEY, null) == installationId) edit.remove(PENDING_KEY)
        if (preferences.getString(UPLOADED_KEY, null) == installationId) edit.remove(UPLOADED_KEY)
        check(edit.commit())
    }

    private companion object {
        const val PREFERENCES_NAME = "push_registration_state"
        const val PENDING_KEY = "pending_installation_id"
        const val UPLOADED_KEY = "uploaded_installation_id"
    }
}
