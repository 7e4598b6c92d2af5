/*
 * String codes passed as the outcome when acknowledging an applied delivery.
 */
package com.garrolor.android.cards

object DeliveryOutcome {
    const val APPLIED = "applied"
    const val TARGET_NOT_FOUND = "target_not_found"
    const val WOULD_EMPTY_STACK = "would_empty_stack"
    const val ALREADY_ABSENT = "already_absent"
}
