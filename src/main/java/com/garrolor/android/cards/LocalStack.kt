/*
 * Groups an id, a title and an ordered list of cards.
 */
package com.garrolor.android.cards

data class LocalStack(
  val id: String,
  val title: String,
  val cards: List<LocalCard>,
)
