package com.garrolor.android.cards

import com.garrolor.android.pairing.EpochClock

/** Applies deliveries to the Room database, stamped with the clock's current second. */
class RoomStackStore(
    private val dao: StackDao,
    private val clock: EpochClock,
) : StackStore {
    /**
     * The clock is read once per delivery, and that one second is handed to the DAO with the
     * envelope.
     */
    override suspend fun apply(envelope: DeliveryEnvelope): StackApplyResult =
        dao.apply(envelope, clock.nowSeconds())
}
