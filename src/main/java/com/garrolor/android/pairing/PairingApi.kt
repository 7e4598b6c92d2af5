/*
 * Declares every server call the phone makes: device linking, session status, refresh and revoke,
 * push registration, deliveries with receipts, and the stack catalog with answers to card
 * requests. Calls that take an accessToken need the current session's token, while
 * createDeviceLink, deviceLinkStatus and refresh each take their own credential.
 */
package com.garrolor.android.pairing

import com.garrolor.android.cards.AppliedReceiptResponse
import com.garrolor.android.cards.DeliveryResponse
import com.garrolor.android.handoff.HandoffPackageResponse
import com.garrolor.android.handoff.HandoffRequestResponse
import com.garrolor.android.handoff.HandoffTerminalResponse
import com.garrolor.android.handoff.HandoffUploadRequest
import com.garrolor.android.handoff.StackCatalogRequest
import com.garrolor.android.handoff.StackCatalogResponse
import com.garrolor.android.handoff.StackCatalogStateResponse

/**
 * The server calls the phone makes. Errors surface as exceptions: an IOException when the server
 * cannot be reached, an HTTP error carrying its status code otherwise.
 */
interface PairingApi {
    suspend fun createDeviceLink(installationNonce: String): DeviceLinkResponse

    /**
     * pollToken comes from the createDeviceLink response, not from a session.
     */
    suspend fun deviceLinkStatus(intentId: String, pollToken: String): DeviceLinkStatusResponse

    suspend fun status(accessToken: String): PairingStatusResponse

    suspend fun refresh(refreshToken: String): SessionResponse

    suspend fun revoke(accessToken: String)

    suspend fun registerPush(accessToken: String, installationId: String): PushRegistrationResponse

    suspend fun deliveries(accessToken: String): DeliveryResponse

    /**
     * A null outcome is allowed; HttpPairingApi sends it as applied.
     */
    suspend fun acknowledgeApplied(accessToken: String, eventId: String, outcome: String?): AppliedReceiptResponse

    suspend fun stackCatalogState(accessToken: String): StackCatalogStateResponse

    suspend fun replaceStackCatalog(accessToken: String, request: StackCatalogRequest): StackCatalogResponse

    suspend fun cardRequests(accessToken: String): HandoffRequestResponse

    suspend fun uploadHandoff(accessToken: String, requestId: String, request: HandoffUploadRequest): HandoffPackageResponse

    suspend fun markStackMissing(accessToken: String, requestId: String): HandoffTerminalResponse
}
