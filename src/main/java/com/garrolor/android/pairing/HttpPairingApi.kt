/*
 * Implements the server calls with a Retrofit interface built on OkHttp and a kotlinx JSON
 * converter. Each public method puts its token into a Bearer Authorization header or its arguments
 * into a request body, then forwards to the matching Service method and returns the decoded
 * response. Because the constructor is private, create is the only way to get an instance; it sets
 * a 30-second limit for each whole call and uses the lenient JSON settings.
 */
package com.garrolor.android.pairing

import com.garrolor.android.cards.AppliedReceiptRequest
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
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import java.util.concurrent.TimeUnit

/**
 * [PairingApi] over HTTPS with Retrofit. Device calls carry the access token as a Bearer token;
 * the link status call carries the poll token the same way.
 */
class HttpPairingApi private constructor(private val service: Service) : PairingApi {
    /**
     * Creating a link and refreshing send no Authorization header; the nonce and the refresh token
     * go in the request body instead.
     */
    override suspend fun createDeviceLink(installationNonce: String) =
        service.createDeviceLink(DeviceLinkRequest(installationNonce))

    /**
     * Here the poll token from link creation is sent as the Bearer credential, not an access
     * token.
     */
    override suspend fun deviceLinkStatus(intentId: String, pollToken: String) =
        service.deviceLinkStatus(bearer(pollToken), intentId)

    /**
     * Every device call from here on puts the access token into the same Bearer header.
     */
    override suspend fun status(accessToken: String) = service.status(bearer(accessToken))

    override suspend fun refresh(refreshToken: String) = service.refresh(RefreshRequest(refreshToken))

    override suspend fun revoke(accessToken: String) = service.revoke(bearer(accessToken))

    override suspend fun registerPush(accessToken: String, installationId: String) =
        service.registerPush(bearer(accessToken), PushRegistrationRequest(installationId))

    override suspend fun deliveries(accessToken: String) = service.deliveries(bearer(accessToken))

    // A snapshot has no operation result of its own; it is reported as applied.
    override suspend fun acknowledgeApplied(accessToken: String, eventId: String, outcome: String?) =
        service.acknowledgeApplied(bearer(accessToken), eventId, AppliedReceiptRequest(outcome ?: DeliveryOutcome.APPLIED))

    /**
     * The catalog state is a GET and the replacement is a PUT to the same path, with the whole
     * request as the body.
     */
    override suspend fun stackCatalogState(accessToken: String) = service.stackCatalogState(bearer(accessToken))

    override suspend fun replaceStackCatalog(accessToken: String, request: StackCatalogRequest) =
        service.replaceStackCatalog(bearer(accessToken), request)

    override suspend fun cardRequests(accessToken: String) = service.cardRequests(bearer(accessToken))

    /**
     * The requestId goes into the answer's path: an upload PUTs a package body, and marking a
     * stack missing POSTs with no body.
     */
    override suspend fun uploadHandoff(accessToken: String, requestId: String, request: HandoffUploadRequest) =
        service.uploadHandoff(bearer(accessToken), requestId, request)

    override suspend fun markStackMissing(accessToken: String, requestId: String) =
        service.markStackMissing(bearer(accessToken), requestId)

    /**
     * For the token "abc" this gives "Bearer abc"; the format is the same for access tokens and
     * poll tokens.
     */
    private fun bearer(token: String) = "Bearer $token"

    /**
     * Retrofit implements this interface at runtime; the paths are relative to the base URL given
     * to create, so that URL must end with a slash for the two to join.
     */
    private interface Service {
        @POST("v1/device-links")
        suspend fun createDeviceLink(@Body request: DeviceLinkRequest): DeviceLinkResponse

        @GET("v1/device-links/{intentId}")
        suspend fun deviceLinkStatus(@Header(AUTHORIZATION) pollToken: String, @Path("intentId") intentId: String): DeviceLinkStatusResponse

        @GET("v1/device/status")
        suspend fun status(@Header(AUTHORIZATION) accessToken: String): PairingStatusResponse

        @POST("v1/device/session/refresh")
        suspend fun refresh(@Body request: RefreshRequest): SessionResponse

        /**
         * revoke declares no result, so any response body is not decoded.
         */
        @POST("v1/device/revoke")
        suspend fun revoke(@Header(AUTHORIZATION) accessToken: String)

        @PUT("v1/device/push-registration")
        suspend fun registerPush(@Header(AUTHORIZATION) accessToken: String, @Body request: PushRegistrationRequest): PushRegistrationResponse

        @GET("v1/device/deliveries/next")
        suspend fun deliveries(@Header(AUTHORIZATION) accessToken: String): DeliveryResponse

        /**
         * The receipt goes to a path built from eventId, and its body carries the outcome that
         * acknowledgeApplied resolved.
         */
        @POST("v1/device/deliveries/{eventId}/receipt")
        suspend fun acknowledgeApplied(@Header(AUTHORIZATION) accessToken: String, @Path("eventId") eventId: String, @Body request: AppliedReceiptRequest): AppliedReceiptResponse

        @GET("v1/device/stack-catalog")
        suspend fun stackCatalogState(@Header(AUTHORIZATION) accessToken: String): StackCatalogStateResponse

        @PUT("v1/device/stack-catalog")
        suspend fun replaceStackCatalog(@Header(AUTHORIZATION) accessToken: String, @Body request: StackCatalogRequest): StackCatalogResponse

        @GET("v1/device/card-requests/next")
        suspend fun cardRequests(@Header(AUTHORIZATION) accessToken: String): HandoffRequestResponse

        @PUT("v1/device/card-requests/{requestId}/package")
        suspend fun uploadHandoff(@Header(AUTHORIZATION) accessToken: String, @Path("requestId") requestId: String, @Body request: HandoffUploadRequest): HandoffPackageResponse

        @POST("v1/device/card-requests/{requestId}/missing")
        suspend fun markStackMissing(@Header(AUTHORIZATION) accessToken: String, @Path("requestId") requestId: String): HandoffTerminalResponse
    }

    companion object {
        /**
         * Every authorized Service method uses this header name.
         */
        private const val AUTHORIZATION = "Authorization"

        // Unknown keys are ignored so the server can add fields; absent optional ones decode to
        // their defaults.
        private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }

        /**
         * Retrofit rejects a baseUrl that does not end with a slash when build runs, so a bad URL
         * fails here and not on the first call.
         */
        fun create(baseUrl: String): HttpPairingApi {
            // callTimeout limits the whole call, from connecting to reading the body, to 30
            // seconds; OkHttp's other timeouts keep their defaults.
            val client = OkHttpClient.Builder()
                .callTimeout(30, TimeUnit.SECONDS)
                .build()
            val retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                .build()
            return HttpPairingApi(retrofit.create(Service::class.java))
        }
    }
}
