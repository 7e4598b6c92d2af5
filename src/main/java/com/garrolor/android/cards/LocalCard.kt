/*
 * Card with a required front and an optional back; the string constructor wraps each text as a
 * one-item side.
 */
package com.garrolor.android.cards

data class LocalCard(
  val id: String,
  val front: CardSide,
  val back: CardSide?,
) {
  constructor(id: String, front: String, back: String) : this(
    id = id,
    front = CardSide(listOf(front)),
    back = CardSide(listOf(back)),
  )
}
