package com.garrolor.android.pairing

/** Supplies the current time in epoch seconds. */
fun interface EpochClock {
    /**
     * Whole seconds, as stamped onto stored stacks and session expiries.
     */
    fun nowSeconds(): Long
}
