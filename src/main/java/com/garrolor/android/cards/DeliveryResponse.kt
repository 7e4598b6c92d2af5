/*
 * Serializable wrapper whose delivery envelope decodes as null when the field is absent.
 */
package com.garrolor.android.cards

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryResponse(
    val delivery: DeliveryEnvelope? = null,
)
