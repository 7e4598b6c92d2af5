package com.garrolor.android.cards

/** Maximum length of a card content column. */
const val MAX_CARD_COLUMN_LENGTH: Int = 1000

/**
 * Builds the card-side value for [primary] and an optional [secondary] column.
 * The secondary column is omitted when it's null.
 */
fun cardSide(primary: String, secondary: String?): CardSide =
    CardSide(listOfNotNull(primary, secondary))

/** Splits a [CardSide] into its positional column slots. */
fun CardSide.toEntityColumns(): Pair<String, String?> {
    // Slot 0 must exist or this throws; cardSide always puts primary there. Columns beyond the
    // second are dropped.
    return columns[0] to columns.getOrNull(1)
}
