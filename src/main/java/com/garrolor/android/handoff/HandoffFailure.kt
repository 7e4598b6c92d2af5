/*
 * Declares an exception for handoff errors that carries only a message.
 */
package com.garrolor.android.handoff

class HandoffFailure(message: String) : Exception(message)
