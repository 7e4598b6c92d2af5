package com.garrolor.android

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText

fun ComposeTestRule.onAllNodesWithTextExists(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/** Every text on screen, top to bottom, one per line. */
fun ComposeTestRule.screenText(): String =
    onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        fun walk(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::walk)
        walk(root)
    }.joinToString("\n")

/**
 * Lets the app run until [condition] holds: background work (HTTP, database) runs on real
 * threads, and the main looper's clock is moved on in small steps so posted and delayed work on
 * the main thread (view-model polling, Glance sessions) runs too.
 */
fun ComposeTestRule.awaitScreen(timeoutMillis: Long = 15_000, condition: (String) -> Boolean): String =
    awaitValue(timeoutMillis, { "Screen never matched; it shows:\n${screenText()}" }) { screenText().takeIf(condition) }
