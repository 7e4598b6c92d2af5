package com.garrolor.android.pairing

/** A server answer with an HTTP-like status code, thrown by APIs that do not use HTTP. */
class PairingRemoteException(val statusCode: Int, message: String) : Exception(message)
