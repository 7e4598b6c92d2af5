/*
 * Serializable request holding stack catalog entries plus optional upload id, page index, last
 * flag and fingerprint, keyed in snake_case.
 */
package com.garrolor.android.handoff

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only stacks is required when decoding; missing fields default to null.
 */
@Serializable
data class StackCatalogRequest(
    val stacks: List<StackCatalogEntry>,
    @SerialName("upload_id") val uploadId: String? = null,
    @SerialName("page_index") val pageIndex: Int? = null,
    @SerialName("is_last") val isLast: Boolean? = null,
    @SerialName("catalog_fingerprint") val catalogFingerprint: String? = null
)
