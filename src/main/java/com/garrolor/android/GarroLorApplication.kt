/*
 * Builds the app-wide object graph once at process start and exposes it through read-only
 * properties. It checks the API base URL from the build config first, then creates the pairing
 * repository and Room database, the repositories that sit on them, and a delivery repository that
 * uses pairing as its gateway and Room as its store. When delivery changes local state, a callback
 * resets the card side preference and redraws widgets. Diagnostic events go out on a long-lived IO
 * scope, one batch at a time, and are written in list order. Startup ends by logging an app-start
 * event and handing off to the two workers.
 */
package com.garrolor.android

import android.app.Application
import androidx.glance.appwidget.updateAll
import com.garrolor.android.cards.CardLibraryRepository
import com.garrolor.android.cards.CardSidePayload
import com.garrolor.android.cards.DeliveryEnvelope
import com.garrolor.android.cards.DeliveryRepository
import com.garrolor.android.cards.GarroLorDatabase
import com.garrolor.android.cards.PublishedCard
import com.garrolor.android.cards.PublishedStack
import com.garrolor.android.cards.RoomStackStore
import com.garrolor.android.diagnostics.DiagnosticComponent
import com.garrolor.android.diagnostics.DiagnosticEventCode
import com.garrolor.android.diagnostics.DiagnosticEventInput
import com.garrolor.android.diagnostics.DiagnosticRepository
import com.garrolor.android.diagnostics.DiagnosticResult
import com.garrolor.android.diagnostics.DiagnosticSeverity
import com.garrolor.android.handoff.HandoffRepository
import com.garrolor.android.handoff.HandoffSyncWorker
import com.garrolor.android.pairing.HttpPairingApi
import com.garrolor.android.pairing.PairingRepository
import com.garrolor.android.pairing.SecurePairingStore
import com.garrolor.android.preferences.UserPreferencesRepository
import com.garrolor.android.push.PushRegistrationStore
import com.garrolor.android.push.PushRegistrationWorker
import com.garrolor.android.widget.GarroLorWidget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

open class GarroLorApplication : Application() {
    /**
     * All these properties are assigned only in onCreate, and other classes can only read them.
     * Reading one before onCreate has run throws UninitializedPropertyAccessException.
     */
    lateinit var pairingRepository: PairingRepository
        private set
    lateinit var database: GarroLorDatabase
        private set
    lateinit var cardLibraryRepository: CardLibraryRepository
        private set
    lateinit var diagnosticRepository: DiagnosticRepository
        private set
    lateinit var userPreferencesRepository: UserPreferencesRepository
        private set
    lateinit var pushRegistrationStore: PushRegistrationStore
        private set
    lateinit var deliveryRepository: DeliveryRepository
        private set
    lateinit var handoffRepository: HandoffRepository
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later diagnostic writes
     * and demo seeding can still run after an error.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serialises diagnostic batches so that two concurrent calls to recordDiagnosticsAsync never
     * mix their writes.
     */
    private val diagnosticWriteMutex = Mutex()

    override fun onCreate() {
        super.onCreate()
        // takeIf turns a blank URL into null, so the elvis branch throws IllegalStateException and
        // startup stops before anything is built.
        val baseUrl = BuildConfig.GARROLOR_API_BASE_URL.takeIf { it.isNotBlank() }
            ?: error("Live GPT Cards build requires GARROLOR_API_BASE_URL.")
        // The clock lambda returns whole epoch seconds by integer division, so 12,999 ms becomes
        // 12.
        pairingRepository = PairingRepository(
            api = HttpPairingApi.create(baseUrl),
            store = SecurePairingStore(this),
            { System.currentTimeMillis() / 1000 },
        )
        // The database has to exist before the next lines, because they take its DAOs.
        database = GarroLorDatabase.create(this)
        cardLibraryRepository = CardLibraryRepository(database.stackDao())
        diagnosticRepository = DiagnosticRepository(database.diagnosticDao())
        userPreferencesRepository = UserPreferencesRepository(this)
        pushRegistrationStore = PushRegistrationStore(this)
        // Placed after pairingRepository and userPreferencesRepository, since it uses the first as
        // its gateway and its callback uses the second.
        deliveryRepository = DeliveryRepository(
            gateway = pairingRepository,
            store = RoomStackStore(database.stackDao(), { System.currentTimeMillis() / 1000 }),
            onLocalStateChanged = {
                // A new stack starts on its front side; refresh every widget instance.
                userPreferencesRepository.setShowBack(false)
                GarroLorWidget().updateAll(this)
            },
        )
        handoffRepository = HandoffRepository(pairingRepository)
        recordDiagnosticsAsync(
            listOf(
                DiagnosticEventInput(
                    component = DiagnosticComponent.APP,
                    eventCode = DiagnosticEventCode.APP_STARTED,
                    severity = DiagnosticSeverity.INFO,
                    result = DiagnosticResult.SUCCESS,
                ),
            ),
        )
        HandoffSyncWorker.disableLegacyPolling(this)
        PushRegistrationWorker.request(this)
    }

    fun recordDiagnosticsAsync(events: List<DiagnosticEventInput>) {
        applicationScope.launch {
            // Diagnostics are best-effort; a failed write is ignored.
            runCatching {
                // runCatching wraps the whole locked loop, so if one event throws, the rest of
                // that batch is dropped too. The lock is still released because withLock releases
                // it in a finally block.
                diagnosticWriteMutex.withLock {
                    // Events are recorded one by one in list order; an empty list takes the lock
                    // and writes nothing.
                    events.forEach { event ->
                        diagnosticRepository.record(
                            component = event.component,
                            eventCode = event.eventCode,
                            severity = event.severity,
                            result = event.result,
                            latencyBucket = event.latencyBucket,
                        )
                    }
                }
            }
        }
    }

    /**
     * Writes a fixed two-card stack straight through the DAO, bypassing DeliveryRepository, so the
     * onLocalStateChanged callback (front-side reset and widget refresh) does not run.
     */
    private fun seedDemoStack() {
        applicationScope.launch {
            val dao = database.stackDao()
            // Calls the DAO's applySnapshot directly with the envelope and the current time in
            // seconds. With expiresIn of 24 * 60 * 60 = 86,400 seconds, the stack is given a
            // one-day lifetime counted from that moment.
            dao.applySnapshot(
                DeliveryEnvelope(
                    eventId = "local-demo-widget-event-v1",
                    operationId = "local-demo-widget-operation-v1",
                    stack = PublishedStack(
                        stackId = "demo-estonian-paint",
                        title = "Эстонский: покупка краски",
                        cards = listOf(
                            PublishedCard(
                                cardId = "demo-widget-card-1",
                                front = CardSidePayload(listOf("Мне нужна синяя краска")),
                                back = CardSidePayload(listOf("Mul on vaja sinist värvi")),
                            ),
                            PublishedCard(
                                cardId = "demo-widget-card-2",
                                front = CardSidePayload(listOf("Сколько это стоит?")),
                                back = CardSidePayload(listOf("Kui palju see maksab?")),
                            ),
                        ),
                    ),
                    expiresIn = 24 * 60 * 60L,
                ),
                System.currentTimeMillis() / 1000,
            )
        }
    }
}
