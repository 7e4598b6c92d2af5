/*
 * An exception type for delivery errors that carries only a message.
 */
package com.garrolor.android.cards

class DeliveryFailure(message: String) : Exception(message)
