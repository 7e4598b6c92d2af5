package com.garrolor.android.cards

/** Where delivered stacks and mutations are applied on the phone. */
interface StackStore {
    /**
     * An event that was already applied comes back with appliedNow false, not as an error.
     */
    suspend fun apply(envelope: DeliveryEnvelope): StackApplyResult
}
