/*
 * Draws the card-stack home-screen widget with Glance and holds helpers that its action callbacks
 * share. GarroLorWidget.provideGlance reads preferences and stacks from the application
 * repositories and keeps them as observed state. WidgetSnapshotFactory turns that state into a
 * WidgetSnapshot, which WidgetContent draws. Taps either start an activity or run MoveCardAction,
 * SelectCardAction or FlipCardAction, passing the ActionParameters keys declared here. Those
 * callbacks change stored state and call GarroLorWidget().update to redraw. updateCardPosition
 * wraps such a change with timing and diagnostic events for the save stage and the render stage.
 */
package com.garrolor.android.widget

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Button
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.action.Action
import androidx.glance.action.ActionParameters
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.semantics.contentDescription
import androidx.glance.semantics.semantics
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.garrolor.android.BuildConfig
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.MainActivity
import com.garrolor.android.R
import com.garrolor.android.cards.CardEditorActivity
import com.garrolor.android.cards.CardNavigation
import com.garrolor.android.cards.CardSide
import com.garrolor.android.debug.OwnerDebugAccess
import com.garrolor.android.debug.WidgetDebugPalette
import com.garrolor.android.diagnostics.DiagnosticEventCode
import com.garrolor.android.diagnostics.DiagnosticEventInput
import com.garrolor.android.diagnostics.DiagnosticResult
import com.garrolor.android.diagnostics.DiagnosticSeverity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Keys written by the click actions built in this file and read by the callbacks; each key is
 * typed, so a reader must use the same value type it was written with.
 */
internal val DirectionKey = ActionParameters.Key<Int>("direction")
internal val StackIdKey = ActionParameters.Key<String>("stack_id")
internal val CardCountKey = ActionParameters.Key<Int>("card_count")
internal val PositionKey = ActionParameters.Key<Int>("position")

private val WidgetSurfaceColor = Color(0xFFF8F7FF)
/**
 * Width of the left and right touch columns; WidgetArrowVisualWidth is the narrower box that
 * centers each 24 dp icon.
 */
private val WidgetEdgeHitWidth = 48.dp
private val WidgetArrowVisualWidth = 36.dp
/**
 * Horizontal inset for card text. The bottom inset reuses WidgetIndicatorHeight so the text stays
 * clear of the indicator row, which the touch layer places at the bottom of the same area.
 */
private val WidgetTextHorizontalPadding = 34.dp
private val WidgetIndicatorHeight = 24.dp

// Applies the mutation, re-renders the widget and records timing diagnostics for both stages.
internal suspend fun updateCardPosition(
    context: Context,
    glanceId: GlanceId,
    actionName: String,
    mutation: suspend (GarroLorApplication) -> Unit,
) {
    // The cast requires the application object to be GarroLorApplication; any other type throws
    // ClassCastException before timing starts.
    val app = context.applicationContext as GarroLorApplication
    val actionStarted = SystemClock.elapsedRealtime()
    var stageStarted = actionStarted
    // activeStage names the stage in progress so the failure branch can charge an error to the
    // save or the render step; it switches to WIDGET_RENDERED just before update runs.
    var activeStage = DiagnosticEventCode.WIDGET_POSITION_SAVED
    try {
        mutation(app)
        // Example: if the mutation takes 30 ms and the update 120 ms, positionSaveMillis is 30 and
        // widgetUpdateMillis is 120. The total is measured from actionStarted after both, so it is
        // at least 150.
        val positionSaveMillis = elapsedSince(stageStarted)
        stageStarted = SystemClock.elapsedRealtime()
        activeStage = DiagnosticEventCode.WIDGET_RENDERED
        GarroLorWidget().update(context, glanceId)
        val widgetUpdateMillis = elapsedSince(stageStarted)
        recordWidgetDiagnostics(
            app,
            WidgetActionTimings(positionSaveMillis, widgetUpdateMillis, elapsedSince(actionStarted)).diagnosticSteps(),
        )
        logWidgetTiming(actionName, positionSaveMillis, widgetUpdateMillis, elapsedSince(actionStarted))
    } catch (error: CancellationException) {
        // Cancellation is rethrown before the generic catch, so a cancelled coroutine is not
        // recorded as an error diagnostic.
        throw error
    } catch (error: Throwable) {
        // Any other failure records two ERROR events, then rethrows so the caller still sees the
        // failure. One event is for the stage that was running, with its own duration bucket; the
        // other is for the whole action, with the total.
        recordWidgetDiagnostics(
            app,
            listOf(
                widgetDiagnosticEvent(
                    activeStage,
                    widgetLatencyBucket(elapsedSince(stageStarted)),
                    DiagnosticSeverity.ERROR,
                    DiagnosticResult.UNKNOWN_ERROR,
                ),
                widgetDiagnosticEvent(
                    DiagnosticEventCode.WIDGET_ACTION,
                    widgetLatencyBucket(elapsedSince(actionStarted)),
                    DiagnosticSeverity.ERROR,
                    DiagnosticResult.UNKNOWN_ERROR,
                ),
            ),
        )
        throw error
    }
}

private fun logWidgetTiming(actionName: String, mutationMillis: Long, updateMillis: Long, totalMillis: Long) {
    // Release builds return here, so only debug builds format the message and write it to logcat
    // under the GarroLorWidgetPerf tag.
    if (!BuildConfig.DEBUG) return
    Log.d(
        "GarroLorWidgetPerf",
        "action=$actionName mutation_ms=$mutationMillis update_ms=$updateMillis total_ms=$totalMillis",
    )
}

private fun elapsedSince(startedAtMillis: Long): Long =
    (SystemClock.elapsedRealtime() - startedAtMillis).coerceAtLeast(0)

private fun recordWidgetDiagnostics(app: GarroLorApplication, steps: List<DiagnosticEventInput>) {
    // Both the success and failure paths of updateCardPosition send their diagnostic steps through
    // this one call.
    app.recordDiagnosticsAsync(steps)
}

/**
 * Three nested layers: an outer rounded surface, a 10 dp padded box, and an inner rounded surface.
 * The padded box shows the padding debug color only when the overlay is on. A snapshot with no
 * visible side draws the empty state; any other snapshot draws the card.
 */
@Composable
internal fun WidgetContent(snapshot: WidgetSnapshot) {
    Box(
        modifier = GlanceModifier
            .fillMaxSize()
            .background(ColorProvider(WidgetSurfaceColor))
            .cornerRadius(22.dp),
    ) {
        Box(
            modifier = GlanceModifier
                .fillMaxSize()
                .debugBackground(snapshot.debugOverlayEnabled, WidgetDebugPalette.padding)
                .cornerRadius(22.dp)
                .padding(10.dp),
        ) {
            Column(
                modifier = GlanceModifier
                    .fillMaxSize()
                    .background(ColorProvider(WidgetSurfaceColor))
                    .cornerRadius(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (snapshot.visibleSide == null) {
                    EmptyWidget()
                } else {
                    CardWidget(snapshot)
                }
            }
        }
    }
}

/**
 * Empty state: needs no snapshot data and offers a button that opens MainActivity.
 */
@Composable
private fun EmptyWidget() {
    val context = LocalContext.current
    Text(
        "Карточек пока нет",
        style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold),
    )
    Spacer(GlanceModifier.height(8.dp))
    Text("Откройте GPT Cards и подключите ChatGPT.")
    Spacer(GlanceModifier.height(12.dp))
    Button(
        text = "Открыть приложение",
        onClick = actionStartActivity(Intent(context, MainActivity::class.java)),
    )
}

/**
 * Called only when visibleSide is non-null; stackId and cardId must then also be set, or
 * requireNotNull throws IllegalArgumentException. Both arrow actions carry the stack id and card
 * count, differing only in a direction of -1 or 1.
 */
@Composable
private fun CardWidget(snapshot: WidgetSnapshot) {
    val context = LocalContext.current
    val stackId = requireNotNull(snapshot.stackId)
    val previous = actionRunCallback<MoveCardAction>(
        actionParametersOf(
            DirectionKey to -1,
            StackIdKey to stackId,
            CardCountKey to snapshot.cardCount,
        ),
    )
    val next = actionRunCallback<MoveCardAction>(
        actionParametersOf(
            DirectionKey to 1,
            StackIdKey to stackId,
            CardCountKey to snapshot.cardCount,
        ),
    )
    val flip = actionRunCallback<FlipCardAction>(actionParametersOf())
    val openStackPicker = actionStartActivity(
        Intent(context, StackPickerActivity::class.java).apply {
            // A widget launch has no calling activity, so NEW_TASK is required. CLEAR_TOP clears
            // activities above an existing instance of the target in that task.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        },
    )
    val openEditor = actionStartActivity(
        CardEditorActivity.intent(context, stackId, requireNotNull(snapshot.cardId)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        },
    )

    // Box children stack in order, each drawn over the previous. First come the card text and
    // stack title, then the previous-arrow icon, then the transparent touch layer that takes taps
    // over both.
    Box(modifier = GlanceModifier.fillMaxSize()) {
        Column(modifier = GlanceModifier.fillMaxSize()) {
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .defaultWeight()
                    .debugBackground(snapshot.debugOverlayEnabled, WidgetDebugPalette.textArea),
                contentAlignment = Alignment.Center,
            ) {
                Column(
                    modifier = GlanceModifier
                        .fillMaxSize()
                        .padding(
                            start = WidgetTextHorizontalPadding,
                            end = WidgetTextHorizontalPadding,
                            bottom = WidgetIndicatorHeight,
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SideContent(requireNotNull(snapshot.visibleSide))
                }
            }
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .debugBackground(snapshot.debugOverlayEnabled, WidgetDebugPalette.bottomBar),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "${snapshot.stackTitle.orEmpty()}  ▾",
                    style = TextStyle(
                        color = ColorProvider(Color(0xFF5F5B6B)),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    ),
                    maxLines = 1,
                )
            }
        }

        // The previous arrow is drawn outside the touch layer, under the transparent left hit
        // area. The edit and next icons are drawn inside their own clickable boxes instead.
        Column(modifier = GlanceModifier.fillMaxSize()) {
            WidgetNavigationIcon(R.drawable.ic_widget_previous)
        }

        // Touch targets layered above the card content.
        Column(modifier = GlanceModifier.fillMaxSize()) {
            Row(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .defaultWeight(),
            ) {
                // Left 48 dp column over the whole card area; tapping it moves to the previous
                // card.
                WidgetEdgeHitArea(
                    action = previous,
                    contentDescription = "Предыдущая карточка",
                    debugOverlayEnabled = snapshot.debugOverlayEnabled,
                )
                Column(modifier = GlanceModifier.defaultWeight().fillMaxHeight()) {
                    // The card face takes flip taps only when hasBack is true. Otherwise thenIf
                    // leaves the modifier unchanged and taps there do nothing, which agrees with
                    // FlipCardAction returning early for cards without a back.
                    Box(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .defaultWeight()
                            .thenIf(snapshot.hasBack) {
                                it.clickable(flip)
                                    .semantics {
                                        contentDescription = flipContentDescription(snapshot)
                                    }
                            },
                    ) {}
                    WidgetIndicators(snapshot, stackId)
                }
                // Right column: a 44 dp edit button on top, with the remaining height as the
                // next-card target.
                Column(modifier = GlanceModifier.width(WidgetEdgeHitWidth).fillMaxHeight()) {
                    Box(
                        modifier = GlanceModifier
                            .size(44.dp)
                            .debugBackground(snapshot.debugOverlayEnabled, WidgetDebugPalette.buttons)
                            .clickable(openEditor)
                            .semantics { contentDescription = "Редактировать карточку" },
                        contentAlignment = Alignment.Center,
                    ) {
                        WidgetNavigationIcon(R.drawable.ic_widget_edit)
                    }
                    Box(
                        modifier = GlanceModifier
                            .fillMaxWidth()
                            .defaultWeight()
                            .debugBackground(snapshot.debugOverlayEnabled, WidgetDebugPalette.buttons)
                            .clickable(next)
                            .semantics { contentDescription = "Следующая карточка" },
                    ) {
                        WidgetNavigationIcon(R.drawable.ic_widget_next)
                    }
                }
            }
            // A full-width 44 dp strip over the 44 dp stack-title row, so the tap area for
            // StackPickerActivity lines up with the label drawn beneath it.
            Box(
                modifier = GlanceModifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clickable(openStackPicker)
                    .semantics { contentDescription = "Выбрать стек" },
            ) {
                WidgetNavigationIcon(R.drawable.ic_widget_stack)
            }
        }
    }
}

/**
 * Dot row for jumping straight to a card. It is drawn in the touch layer beneath the flip area, so
 * its taps run SelectCardAction rather than a flip.
 */
@Composable
private fun WidgetIndicators(snapshot: WidgetSnapshot, stackId: String) {
    Row(
        modifier = GlanceModifier.fillMaxWidth().height(WidgetIndicatorHeight),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each slot returned for the current position, the card count and 5 becomes a 40 dp tap
        // target that sends its target position with the stack id.
        CardNavigation.indicatorSlots(snapshot.position, snapshot.cardCount, 5).forEach { slot ->
            val targetPosition = slot.targetPosition
            Box(
                modifier = GlanceModifier
                    .width(40.dp)
                    .fillMaxHeight()
                    .clickable(
                        actionRunCallback<SelectCardAction>(
                            actionParametersOf(
                                StackIdKey to stackId,
                                PositionKey to targetPosition,
                            ),
                        ),
                    )
                    .semantics {
                        // Positions are zero-based but announced one-based: target 0 in a 3-card
                        // stack reads as card 1 of 3.
                        contentDescription = "Карточка ${targetPosition + 1} из ${snapshot.cardCount}"
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (slot.active) "●" else "•",
                    style = TextStyle(
                        color = ColorProvider(Color(if (slot.active) 0xB36750A4 else 0x806750A4)),
                        fontSize = if (slot.active) 10.sp else 8.sp,
                    ),
                )
            }
        }
    }
}

/**
 * The image has a null content description because the surrounding touch targets carry the spoken
 * labels.
 */
@Composable
internal fun WidgetNavigationIcon(@DrawableRes icon: Int) {
    Box(
        modifier = GlanceModifier.width(WidgetArrowVisualWidth).fillMaxHeight(),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            provider = ImageProvider(icon),
            contentDescription = null,
            modifier = GlanceModifier.size(24.dp),
        )
    }
}

/**
 * An empty box with no visible content; it shows only the buttons debug color when the overlay is
 * on.
 */
@Composable
private fun WidgetEdgeHitArea(
    action: Action,
    contentDescription: String,
    debugOverlayEnabled: Boolean,
) {
    Box(
        modifier = GlanceModifier
            .width(WidgetEdgeHitWidth)
            .fillMaxHeight()
            .debugBackground(debugOverlayEnabled, WidgetDebugPalette.buttons)
            .clickable(action)
            .semantics { this.contentDescription = contentDescription },
    ) {}
}

private fun flipContentDescription(snapshot: WidgetSnapshot): String {
    // Describes what the tap will show next: while the back is visible it offers the front, and
    // the reverse.
    return if (snapshot.showBack) "Показать лицевую сторону" else "Показать обратную сторону"
}

/**
 * One column is drawn as a single 18 sp block. Any other count is drawn as two 16 sp halves from
 * indices 0 and 1 with a divider, so a side needs at least one column and a third column is not
 * shown.
 */
@Composable
private fun SideContent(side: CardSide) {
    if (side.columns.size == 1) {
        Text(
            side.columns[0],
            modifier = GlanceModifier.fillMaxWidth(),
            style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold),
            maxLines = 7,
        )
    } else {
        Row(
            modifier = GlanceModifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                side.columns[0],
                modifier = GlanceModifier.defaultWeight().padding(end = 5.dp),
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                maxLines = 7,
            )
            // A 1 dp divider line that spans the row height between the two halves.
            Spacer(
                GlanceModifier
                    .width(1.dp)
                    .fillMaxHeight()
                    .background(ColorProvider(Color(0x245F5B6B))),
            )
            Text(
                side.columns[1],
                modifier = GlanceModifier.defaultWeight().padding(start = 5.dp),
                style = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Bold),
                maxLines = 7,
            )
        }
    }
}

/**
 * Applies block only when condition holds, keeping optional modifiers inside one chained
 * expression.
 */
private inline fun GlanceModifier.thenIf(
    condition: Boolean,
    block: (GlanceModifier) -> GlanceModifier,
): GlanceModifier = if (condition) block(this) else this

/**
 * When the overlay is off, returns the receiver unchanged, so normal rendering adds no debug
 * backgrounds.
 */
private fun GlanceModifier.debugBackground(enabled: Boolean, color: Color): GlanceModifier =
    if (enabled) background(ColorProvider(color)) else this

class GarroLorWidget : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val app = context.applicationContext as GarroLorApplication
        val preferencesFlow = app.userPreferencesRepository.preferences
        val stacksFlow = app.cardLibraryRepository.stacks
        // Checked once per session and passed on to the snapshot factory for every recomposition.
        val ownerDebugAllowed = OwnerDebugAccess.isAllowed(context)

        // Without owner debug access, a stored debug overlay flag is cleared
        // both in the repository and in the initial state.
        var initialPreferences = preferencesFlow.first()
        // The flag is cleared in storage and in the local copy. The first frame then shows no
        // overlay without waiting for the flow to emit the updated preferences.
        if (!ownerDebugAllowed && initialPreferences.widgetDebugOverlayEnabled) {
            app.userPreferencesRepository.setWidgetDebugOverlayEnabled(false)
            initialPreferences = initialPreferences.copy(widgetDebugOverlayEnabled = false)
        }
        // Reading first values before provideContent gives the first composition real data instead
        // of empty defaults.
        val initialStacks = stacksFlow.first()

        provideContent {
            // collectAsState recomposes whenever either flow emits, so preference or stack changes
            // redraw the widget while the session is active.
            val preferences by preferencesFlow.collectAsState(initialPreferences)
            val stacks by stacksFlow.collectAsState(initialStacks)

            WidgetContent(
                snapshot = WidgetSnapshotFactory.create(
                    stacks = stacks,
                    preferences = preferences,
                    ownerDebugAllowed = ownerDebugAllowed,
                ),
            )
        }
    }
}
