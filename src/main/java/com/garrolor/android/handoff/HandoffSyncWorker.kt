/*
 * Fetches pending deliveries after a push and applies them, then syncs the stack catalog and card
 * requests against the stored stacks. doWork runs these two phases in order and returns after the
 * first one if it fails, so the catalog phase only runs once deliveries have synced. Each phase
 * records a start diagnostic and then a success or failure diagnostic through record, which turns
 * the exception into a severity and a result. requestFromPush enqueues every run under one unique
 * work name, so a push that arrives during a sync is queued behind it.
 */
package com.garrolor.android.handoff

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.cards.DeliveryFailure
import com.garrolor.android.diagnostics.DiagnosticComponent
import com.garrolor.android.diagnostics.DiagnosticEventCode
import com.garrolor.android.diagnostics.DiagnosticResult
import com.garrolor.android.diagnostics.DiagnosticSeverity
import com.garrolor.android.pairing.PairingFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first

/**
 * Fetches what ChatGPT published (deliveries), then keeps the stack catalog current and answers
 * ChatGPT's card requests. Runs once per push.
 */
class HandoffSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Unless the trigger string maps to PUSH, the run ends as success without doing any work,
        // so WorkManager does not schedule a retry for it.
        if (HandoffWorkTrigger.from(inputData.getString(TRIGGER_KEY)) != HandoffWorkTrigger.PUSH) {
            return Result.success()
        }
        val app = applicationContext as GarroLorApplication
        // Without a paired session there is nothing to fetch.
        if (app.pairingRepository.snapshot().session == null) return Result.success()
        // runAttemptCount is 0 on the first run, so with MAX_RETRIES at 2 the first two attempts
        // may retry and the third attempt (count 2) ends in failure; both phases use this one
        // decision.
        val shouldRetry = runAttemptCount < MAX_RETRIES

        record(app, DiagnosticComponent.SYNC, DiagnosticEventCode.SYNC_STARTED)
        try {
            app.deliveryRepository.syncPending()
            record(app, DiagnosticComponent.SYNC, DiagnosticEventCode.SYNC_SUCCEEDED)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Returning here skips the catalog phase, so a failed delivery sync never leads to
            // catalog work in the same run.
            record(app, DiagnosticComponent.SYNC, DiagnosticEventCode.SYNC_FAILED, error, shouldRetry)
            return if (shouldRetry) Result.retry() else Result.failure()
        }

        record(app, DiagnosticComponent.HANDOFF, DiagnosticEventCode.CATALOG_STARTED)
        return try {
            // The catalog is built from the first list the library flow emits, which is read after
            // this run's deliveries were applied.
            val result = app.handoffRepository.sync(app.cardLibraryRepository.stacks.first())
            record(app, DiagnosticComponent.HANDOFF, DiagnosticEventCode.CATALOG_SUCCEEDED)
            // These events are recorded only for nonzero counts, and both can be recorded in one
            // run.
            if (result.uploadedHandoffs > 0) {
                record(app, DiagnosticComponent.HANDOFF, DiagnosticEventCode.HANDOFF_SUCCEEDED)
            }
            if (result.missingStacks > 0) {
                record(app, DiagnosticComponent.HANDOFF, DiagnosticEventCode.HANDOFF_MISSING)
            }
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            record(app, DiagnosticComponent.HANDOFF, DiagnosticEventCode.HANDOFF_FAILED, error, shouldRetry)
            // The retry rule here is the same shouldRetry decision that the delivery phase uses.
            if (shouldRetry) Result.retry() else Result.failure()
        }
    }

    // Best effort, like the other workers: a failed diagnostic write never changes the result.
    private suspend fun record(
        app: GarroLorApplication,
        component: DiagnosticComponent,
        eventCode: DiagnosticEventCode,
        error: Exception? = null,
        retrying: Boolean = false,
    ) {
        // Any error is a WARNING while retries remain and an ERROR on the last attempt; for
        // example, an error on attempt count 2 is recorded as ERROR.
        val severity = when {
            error == null -> DiagnosticSeverity.INFO
            retrying -> DiagnosticSeverity.WARNING
            else -> DiagnosticSeverity.ERROR
        }
        // The order of the branches decides the result: a restart-required PairingFailure reads
        // UNAUTHORIZED even when a retry is scheduled, and a HandoffFailure or DeliveryFailure
        // reads INVALID_RESPONSE, so RETRY_SCHEDULED is only for other errors.
        val result = when {
            error == null -> DiagnosticResult.SUCCESS
            error is PairingFailure && error.restartRequired -> DiagnosticResult.UNAUTHORIZED
            error is HandoffFailure || error is DeliveryFailure -> DiagnosticResult.INVALID_RESPONSE
            retrying -> DiagnosticResult.RETRY_SCHEDULED
            else -> DiagnosticResult.UNKNOWN_ERROR
        }
        runCatching { app.diagnosticRepository.record(component, eventCode, severity, result) }
    }

    companion object {
        private const val MAX_RETRIES = 2
        /**
         * All push runs share this unique name, and the APPEND_OR_REPLACE policy chains them under
         * it.
         */
        private const val WORK = "garrolor-handoff-sync"
        /**
         * Only disableLegacyPolling uses this name, and only to cancel the work scheduled under
         * it.
         */
        private const val LEGACY_POLLING_WORK = "garrolor-handoff-polling"
        private const val TRIGGER_KEY = "trigger"

        /**
         * The run waits for a connected network, and the "push" trigger in its input is what lets
         * doWork go past its first check.
         */
        fun requestFromPush(context: Context) {
            val request = OneTimeWorkRequest.Builder(HandoffSyncWorker::class.java)
                .setInputData(workDataOf(TRIGGER_KEY to "push"))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // A push arriving while a sync is queued or running adds one more run after it, so
            // what was published meanwhile is fetched too.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }

        /** Cancels the periodic polling that earlier versions scheduled; pushes replace it. */
        fun disableLegacyPolling(context: Context) {
            // Cancelling a unique name that has no work under it does nothing, so calling this
            // more than once is harmless.
            WorkManager.getInstance(context).cancelUniqueWork(LEGACY_POLLING_WORK)
        }
    }
}
