/*
 * Declares suspending calls for checking and replacing a fingerprinted stack catalog and for
 * handling handoff requests, each marked as able to throw PairingFailure.
 */
package com.garrolor.android.handoff

import com.garrolor.android.pairing.PairingFailure

interface HandoffGateway {
    @Throws(PairingFailure::class)
    suspend fun isStackCatalogCurrent(fingerprint: String): Boolean
    @Throws(PairingFailure::class)
    suspend fun replaceStackCatalog(stacks: List<StackCatalogEntry>, fingerprint: String): Int
    /**
     * The nullable return type means callers must handle getting no envelope back.
     */
    @Throws(PairingFailure::class)
    suspend fun pendingHandoff(): HandoffRequestEnvelope?
    @Throws(PairingFailure::class)
    suspend fun markStackMissing(requestId: String): String
    @Throws(PairingFailure::class)
    suspend fun uploadHandoff(requestId: String, stack: HandoffUploadStack): String
}
