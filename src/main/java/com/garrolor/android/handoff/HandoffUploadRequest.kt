package com.garrolor.android.handoff

import kotlinx.serialization.Serializable

/** Body of a stack upload answering a ChatGPT card request. */
@Serializable
data class HandoffUploadRequest(
    val stack: HandoffUploadStack,
)
