/*
 * An in-memory PairingApi that imitates the pairing server without a network. createDeviceLink
 * hands out one cached link. deviceLinkStatus accepts only that link's intent id and poll token,
 * and answers with fresh random session tokens. revoke turns the session off and drops the link,
 * so every guarded call then fails with 401 until a new link is polled. The uploaded catalog
 * fingerprint is kept between calls and read back by stackCatalogState. Only the link, status,
 * refresh and revoke calls wait DEMO_DELAY_MILLIS. The push, delivery, catalog and handoff calls
 * answer at once with fixed values.
 */
package com.garrolor.android.pairing

import com.garrolor.android.cards.AppliedReceiptResponse
import com.garrolor.android.cards.DeliveryOutcome
import com.garrolor.android.cards.DeliveryResponse
import com.garrolor.android.handoff.HandoffPackageResponse
import com.garrolor.android.handoff.HandoffRequestResponse
import com.garrolor.android.handoff.HandoffTerminalResponse
import com.garrolor.android.handoff.HandoffUploadRequest
import com.garrolor.android.handoff.StackCatalogRequest
import com.garrolor.android.handoff.StackCatalogResponse
import com.garrolor.android.handoff.StackCatalogStateResponse

import java.security.SecureRandom
import java.util.Base64

import kotlinx.coroutines.delay

class DemoPairingApi : PairingApi {
    /**
     * One generator is reused for every token that token() builds.
     */
    private val secureRandom = SecureRandom()
    /**
     * The only link handed out. It is reused by repeated createDeviceLink calls until revoke
     * clears it.
     */
    private var createdLink: DeviceLinkResponse? = null
    /**
     * Starts true. revoke sets it false and a successful deviceLinkStatus sets it back to true.
     */
    private var active: Boolean = true
    /**
     * Stays null until a final catalog page arrives, so stackCatalogState reports
     * waiting_for_phone until then.
     */
    private var catalogFingerprint: String? = null

    override suspend fun createDeviceLink(installationNonce: String): DeviceLinkResponse {
        delay(DEMO_DELAY_MILLIS)
        // A cached link is returned unchanged, so the code and tokens stay the same across calls.
        // installationNonce is ignored.
        return createdLink ?: DeviceLinkResponse(
            intentId = token("link"),
            code = "CARD2Z6X",
            pollToken = token("poll"),
            expiresIn = 600L,
        ).also { createdLink = it }
    }

    override suspend fun deviceLinkStatus(
        intentId: String,
        pollToken: String,
    ): DeviceLinkStatusResponse {
        delay(DEMO_DELAY_MILLIS)
        val link = createdLink
        // After revoke the link is null, so polling fails until createDeviceLink makes a new one.
        if (link == null || link.intentId != intentId || link.pollToken != pollToken)
            throw PairingRemoteException(401, "Код недоступен.")
        // Turns the session back on, so a link created after revoke yields tokens that work.
        active = true
        return DeviceLinkStatusResponse(
            status = "connected",
            tokenType = "Bearer",
            accessToken = token("access"),
            refreshToken = token("refresh"),
            expiresIn = 900L,
        )
    }

    override suspend fun status(accessToken: String): PairingStatusResponse {
        delay(DEMO_DELAY_MILLIS)
        requireActive(accessToken)
        return PairingStatusResponse(connected = true, pushRegistered = true)
    }

    override suspend fun refresh(refreshToken: String): SessionResponse {
        delay(DEMO_DELAY_MILLIS)
        requireActive(refreshToken)
        return SessionResponse(
            tokenType = "Bearer",
            accessToken = token("access"),
            refreshToken = token("refresh"),
            expiresIn = 900L,
        )
    }

    override suspend fun revoke(accessToken: String) {
        delay(DEMO_DELAY_MILLIS)
        requireActive(accessToken)
        // Clearing both values makes further calls and polling of the old link fail with 401.
        active = false
        createdLink = null
    }

    override suspend fun registerPush(
        accessToken: String,
        installationId: String,
    ): PushRegistrationResponse {
        requireActive(accessToken)
        return PushRegistrationResponse(registered = true)
    }

    override suspend fun deliveries(accessToken: String): DeliveryResponse {
        requireActive(accessToken)
        return DeliveryResponse(delivery = null)
    }

    override suspend fun acknowledgeApplied(
        accessToken: String,
        eventId: String,
        outcome: String?,
    ): AppliedReceiptResponse {
        requireActive(accessToken)
        // A null outcome defaults to DeliveryOutcome.APPLIED.
        return AppliedReceiptResponse(receiptState = "applied", operationResult = outcome ?: DeliveryOutcome.APPLIED)
    }

    override suspend fun stackCatalogState(accessToken: String): StackCatalogStateResponse {
        requireActive(accessToken)
        return StackCatalogStateResponse(
            catalogState = if (catalogFingerprint == null) "waiting_for_phone" else "ready",
            catalogFingerprint = catalogFingerprint,
        )
    }

    override suspend fun replaceStackCatalog(
        accessToken: String,
        request: StackCatalogRequest,
    ): StackCatalogResponse {
        requireActive(accessToken)
        // A missing isLast counts as the final page.
        if (request.isLast != false) catalogFingerprint = request.catalogFingerprint
        return StackCatalogResponse(
            catalogState = if (request.isLast == false) "uploading" else "ready",
            stackCount = (request.pageIndex ?: 0) * 100 + request.stacks.size,
        )
    }

    override suspend fun cardRequests(accessToken: String): HandoffRequestResponse {
        requireActive(accessToken)
        return HandoffRequestResponse(request = null)
    }

    override suspend fun uploadHandoff(
        accessToken: String,
        requestId: String,
        request: HandoffUploadRequest,
    ): HandoffPackageResponse {
        requireActive(accessToken)
        return HandoffPackageResponse(packageState = "ready")
    }

    override suspend fun markStackMissing(
        accessToken: String,
        requestId: String,
    ): HandoffTerminalResponse {
        requireActive(accessToken)
        return HandoffTerminalResponse(requestState = "missing")
    }

    private fun requireActive(value: String) {
        // Only the active flag and a length of at least 20 are checked. Generated tokens are
        // longer, e.g. "access_" plus 43 characters is 50.
        if (!active || value.length < 20)
            // Revoked sessions and short tokens get the same 401 and message.
            throw PairingRemoteException(401, "Связь отозвана.")
    }

    private fun token(purpose: String): String {
        // The bytes are encoded with the URL-safe alphabet and no padding, so the token has no
        // '+', '/' or '='.
        val bytes = ByteArray(32)
        secureRandom.nextBytes(bytes)
        return purpose + "_" +
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    private companion object {
        /**
         * Applied only by createDeviceLink, deviceLinkStatus, status, refresh and revoke.
         */
        const val DEMO_DELAY_MILLIS = 250L
    }
}
