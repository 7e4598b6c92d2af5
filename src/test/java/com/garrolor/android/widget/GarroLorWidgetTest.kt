/*
 * Robolectric tests for the home screen widget. place() imitates a launcher: it binds widget 7 and
 * broadcasts APPWIDGET_UPDATE. The tests then read the view tree that the shadow AppWidgetManager
 * holds for that id. Helpers flatten that tree to collect texts, wait until the wanted texts
 * appear, and click either the nearest clickable ancestor of a described element or a clickable
 * view that holds a text. The tests cover the empty state's open-app action and, for a three-card
 * stack, moving, flipping, the exact counts of widget diagnostics, and the intents for the editor
 * and the stack picker.
 */
package com.garrolor.android.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkManager
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.MainActivity
import com.garrolor.android.awaitMain
import com.garrolor.android.card
import com.garrolor.android.cards.CardEditorActivity
import com.garrolor.android.storeStack
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class GarroLorWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<GarroLorApplication>()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * place binds this id, and every helper reads the views for it.
     */
    private val widgetId = 7

    @After
    fun stopSessions() {
        // Cancels any work still queued when a test ends, so it cannot run into the next test.
        WorkManager.getInstance(app).cancelAllWork()
    }

    /** What the launcher does when the widget is placed: bind it and send APPWIDGET_UPDATE. */
    private fun place() {
        val provider = ComponentName(app, GarroLorWidgetReceiver::class.java)
        // Makes the shadow build fresh views on every update, so the views read here always come
        // from the latest render.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        // The provider is registered as installed before the id is bound to it.
        widgets.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        widgets.bindAppWidgetId(widgetId, provider)
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(widgetId)),
        )
    }

    /**
     * Lists the view and all its descendants depth-first, each parent before its children; a null
     * view gives an empty list.
     */
    private fun views(view: View?): List<View> =
        if (view == null) emptyList() else listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun texts() = views(widgets.getViewFor(widgetId)).mapNotNull { (it as? TextView)?.text?.toString() }

    /**
     * Waits through awaitMain, with a limit of 20_000, until each wanted string is contained in at
     * least one shown text.
     */
    private fun awaitText(vararg wanted: String) = awaitMain("widget shows ${wanted.toList()}", 20_000) {
        texts().let { shown -> wanted.all { w -> shown.any { w in it } } }
    }

    /** Clicks the clickable frame Glance puts around the element with this description. */
    private fun click(description: String) {
        // single fails unless exactly one view has this description.
        var view = views(widgets.getViewFor(widgetId)).single { it.contentDescription == description }
        // Walks up the parents to the nearest view that has a click listener.
        while (!view.hasOnClickListeners()) view = view.parent as View
        view.performClick()
    }

    /**
     * Picks the one clickable view whose subtree contains a TextView with exactly this text.
     */
    private fun clickText(text: String) = views(widgets.getViewFor(widgetId))
        .single { v -> v.hasOnClickListeners() && views(v).any { (it as? TextView)?.text?.toString() == text } }.performClick()

    /**
     * Counts widget diagnostic records by event code among the 50 latest records.
     */
    private fun widgetEvents() = runBlocking { app.database.diagnosticDao().latestSince(0, 50) }
        .filter { it.component == "widget" }.groupingBy { it.eventCode }.eachCount()

    @Test
    fun emptyWidgetOffersToOpenTheApp() {
        place()
        awaitText("Карточек пока нет", "Открыть приложение")
        clickText("Открыть приложение")
        // The open-app action starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun widgetMovesFlipsAndOpensTheEditorAndPicker() {
        // Only c1 has a back side; c2 and c3 have a front only.
        storeStack(
            app, "s1", "Глаголы",
            card("c1", listOf("идти"), listOf("go")), card("c2", listOf("есть")), card("c3", listOf("спать")),
        )
        // Selecting s1 before placing the widget makes it the stack that is rendered first.
        runBlocking { app.userPreferencesRepository.selectStack("s1") }
        place()
        awaitText("Глаголы", "идти")
        // The four placeholder icons: previous, edit, next, stack.
        assertTrue(views(widgets.getViewFor(widgetId)).count { it is ImageView && it.drawable != null } >= 4)

        // Next from card 1 shows card 2.
        click("Следующая карточка")
        awaitText("есть")
        // The indicator for card 1 jumps back to the first card.
        click("Карточка 1 из 3")
        awaitText("идти")
        click("Показать обратную сторону")
        awaitText("go")
        // Previous from the first card wraps around to the last one.
        click("Предыдущая карточка")
        awaitText("спать")
        // The counts are compared exactly, so an extra or missing record of any widget event fails
        // the test.
        val expected = mapOf("widget_position_saved" to 3, "widget_rendered" to 3, "widget_action" to 3)
        awaitMain("widget diagnostics ${widgetEvents()}") { widgetEvents() == expected }

        click("Редактировать карточку")
        val editor = shadowOf(app).nextStartedActivity
        assertEquals(CardEditorActivity::class.java.name, editor.component?.className)
        // The editor opens on the card that is showing, c3, reached by wrapping backwards.
        assertEquals(listOf("s1", "c3"), listOf(editor.getStringExtra("stack_id"), editor.getStringExtra("card_id")))
        click("Выбрать стек")
        // The stack button starts the picker.
        assertEquals(StackPickerActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
