/*
 * Plain JUnit tests of the widget's pure rules. They cover how WidgetSnapshotFactory picks a
 * stack, card and side from stored preferences, and where widgetLatencyBucket draws its
 * millisecond boundaries.
 */
package com.garrolor.android.widget

import com.garrolor.android.cards.CardSide
import com.garrolor.android.cards.LocalCard
import com.garrolor.android.cards.LocalStack
import com.garrolor.android.diagnostics.DiagnosticLatencyBucket.FROM_1_TO_5_S
import com.garrolor.android.diagnostics.DiagnosticLatencyBucket.FROM_250_TO_1000_MS
import com.garrolor.android.diagnostics.DiagnosticLatencyBucket.OVER_5_S
import com.garrolor.android.diagnostics.DiagnosticLatencyBucket.UNDER_250_MS
import com.garrolor.android.preferences.UserPreferences
import org.junit.Assert.assertEquals
import org.junit.Test

class WidgetRulesTest {
    @Test
    fun snapshotShowsAnExistingSideAtANormalisedPosition() {
        // With no stacks the result is the default snapshot, whatever the preferences say.
        assertEquals(WidgetSnapshot(), WidgetSnapshotFactory.create(emptyList(), UserPreferences("s", 1, true)))
        val stack = LocalStack(
            "s", "Стек",
            listOf(
                LocalCard("a", CardSide(listOf("A")), null),
                LocalCard("b", CardSide(listOf("B")), CardSide(listOf("Bb", "Bc"))),
            ),
        )
        // An unknown active id falls back to the first stack. Position 2 with 2 cards wraps to 0.
        // showBack is dropped because card a has no back.
        val noBack = WidgetSnapshotFactory.create(listOf(stack), UserPreferences("other", cardPosition = 2, showBack = true))
        assertEquals(
            WidgetSnapshot("s", "Стек", "a", CardSide(listOf("A")), hasBack = false, showBack = false, position = 0, cardCount = 2),
            noBack,
        )
        // Position -1 wraps to 1, which is card b. Card b has a back, so showBack is kept and its
        // two columns are visible.
        val back = WidgetSnapshotFactory.create(listOf(stack), UserPreferences("s", cardPosition = -1, showBack = true))
        assertEquals(listOf("Bb", "Bc"), back.visibleSide?.columns)
        assertEquals(1, back.position)
        assertEquals(true, back.showBack)
    }

    @Test
    fun latencyBucketBoundaries() {
        // Each boundary value belongs to the higher bucket: 250, 1000 and 5000 ms each start a new
        // bucket, while one millisecond less stays in the bucket below.
        assertEquals(
            listOf(UNDER_250_MS, FROM_250_TO_1000_MS, FROM_250_TO_1000_MS, FROM_1_TO_5_S, FROM_1_TO_5_S, OVER_5_S),
            listOf(249L, 250L, 999L, 1000L, 4999L, 5000L).map(::widgetLatencyBucket),
        )
    }
}
