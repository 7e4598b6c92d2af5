/*
 * Accepts only payloads with exactly the kind and version keys at these values.
 */
package com.garrolor.android.push

object PushSignal {
    fun isSupported(data: Map<String, String>): Boolean =
        data.size == 2 && data["kind"] == "sync" && data["version"] == "1"
}
