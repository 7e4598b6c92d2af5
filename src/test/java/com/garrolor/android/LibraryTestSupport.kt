package com.garrolor.android

import com.garrolor.android.cards.CardSidePayload
import com.garrolor.android.cards.DeliveryEnvelope
import com.garrolor.android.cards.PublishedCard
import com.garrolor.android.cards.PublishedStack
import com.garrolor.android.cards.StackMutation
import kotlinx.coroutines.runBlocking

fun card(id: String, front: List<String>, back: List<String>? = null) =
    PublishedCard(id, CardSidePayload(front), back?.let(::CardSidePayload))

/** Stores a stack through the DAO's own delivery path. */
fun storeStack(app: GarroLorApplication, id: String, title: String, vararg cards: PublishedCard) {
    apply(app, DeliveryEnvelope("e-$id", "o-$id", stack = PublishedStack(id, title, cards.toList()), expiresIn = 3600))
}

fun applyMutation(app: GarroLorApplication, mutation: StackMutation) =
    apply(app, DeliveryEnvelope("e-${mutation.type}", "o-${mutation.type}", mutation = mutation, expiresIn = 3600))

private fun apply(app: GarroLorApplication, envelope: DeliveryEnvelope) = runBlocking {
    app.database.stackDao().apply(envelope, System.currentTimeMillis() / 1000)
}

/** Runs the main looper in small steps until [condition] holds. */
fun awaitMain(what: String, timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    awaitValue(timeoutMillis, { "Never happened: $what" }) { Unit.takeIf { condition() } }
}
