package com.garrolor.android

import com.garrolor.stub.StandInServer
import java.net.URI

/** The stand-in server (stubs/) on the port of the configured GARROLOR_API_BASE_URL, one per test JVM. */
object StandIn {
    val server: StandInServer by lazy {
        StandInServer(URI(BuildConfig.GARROLOR_API_BASE_URL).port).also { it.start() }
    }

    /** A fresh server state for a test. */
    fun fresh(): StandInServer = server.also { it.reset() }
}
