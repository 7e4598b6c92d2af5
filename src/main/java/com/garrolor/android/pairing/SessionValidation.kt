/*
 * The possible results of checking the stored session: usable, needs delivery setup, unreachable,
 * or revoked.
 */
package com.garrolor.android.pairing

sealed interface SessionValidation {
    data object Valid : SessionValidation
    data object DeliverySetupRequired : SessionValidation
    data object Offline : SessionValidation
    data object Revoked : SessionValidation
}
