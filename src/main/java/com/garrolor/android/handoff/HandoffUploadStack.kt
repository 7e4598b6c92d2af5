/*
 * The stack inside an upload body; the cards are sent in list order.
 */
package com.garrolor.android.handoff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HandoffUploadStack(
    @SerialName("stack_id") val stackId: String,
    val title: String,
    val cards: List<HandoffUploadCard>,
)
