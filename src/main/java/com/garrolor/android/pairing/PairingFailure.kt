package com.garrolor.android.pairing

/**
 * A pairing error with a message for the user; restartRequired means the code or session is gone
 * and pairing has to start again.
 */
class PairingFailure(message: String, val restartRequired: Boolean = false) : Exception(message)
