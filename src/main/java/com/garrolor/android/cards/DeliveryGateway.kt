package com.garrolor.android.cards

import com.garrolor.android.pairing.PairingFailure

/**
 * A null delivery means nothing is waiting; outcome takes a DeliveryOutcome value, or null for
 * a snapshot.
 */
interface DeliveryGateway {
    @Throws(PairingFailure::class)
    suspend fun nextDelivery(): DeliveryEnvelope?

    @Throws(PairingFailure::class)
    suspend fun acknowledgeApplied(eventId: String, outcome: String?): AppliedReceiptResponse
}
