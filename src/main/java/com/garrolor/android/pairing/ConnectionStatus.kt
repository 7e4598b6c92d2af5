/*
 * Lists five connection states, from an in-progress check through to unavailable.
 */
package com.garrolor.android.pairing

enum class ConnectionStatus {
    CHECKING,
    CONNECTED,
    DELIVERY_SETUP_REQUIRED,
    NOT_CONNECTED,
    UNAVAILABLE
}
