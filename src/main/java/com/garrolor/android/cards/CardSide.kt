package com.garrolor.android.cards

data class CardSide(val columns: List<String>) {
    init {
        // A side holds one or two columns; anything else throws IllegalArgumentException.
        require(columns.size in 1..2)
        require(columns.all { it.isValidColumn() })
    }

    // Tab, line feed and carriage return are allowed; all other control characters are not.
    private fun String.isValidColumn(): Boolean = isNotBlank() && length <= MAX_CARD_COLUMN_LENGTH && all { character ->
        character.code !in 0..8 && character.code !in 0x0B..0x0C && character.code !in 0x0E..0x1F && character.code != 0x7F
    }
}
