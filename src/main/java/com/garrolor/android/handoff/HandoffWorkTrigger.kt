/*
 * Exactly "push" gives PUSH; any other string, including null or "PUSH", gives NONE.
 */
package com.garrolor.android.handoff

internal enum class HandoffWorkTrigger {
    PUSH,
    NONE,
    ;

    companion object {
        fun from(value: String?): HandoffWorkTrigger {
            return if (value == "push") PUSH else NONE
        }
    }
}
