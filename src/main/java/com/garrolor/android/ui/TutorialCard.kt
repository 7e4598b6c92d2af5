/*
 * Holds the front and back text of one card, private to this file.
 */
package com.garrolor.android.ui

private data class TutorialCard(val front: String, val back: String)
