/*
 * Uploads a pending push installation ID to the pairing backend in the background, but only when a
 * paired session exists and Firebase has been initialized; otherwise the run ends as a success
 * with nothing done. If no ID is pending, it asks FirebaseMessaging to register and stops without
 * uploading. Each diagnostics write is wrapped so that a failure to record never changes the
 * outcome. Any error is retried up to a fixed attempt count and then reported as a failure. The
 * companion `request` queues the worker as unique work that needs a network connection.
 */
package com.garrolor.android.push

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.diagnostics.DiagnosticComponent
import com.garrolor.android.diagnostics.DiagnosticEventCode
import com.garrolor.android.diagnostics.DiagnosticResult
import com.garrolor.android.diagnostics.DiagnosticSeverity
import com.garrolor.android.pairing.PairingFailure
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class PushRegistrationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as GarroLorApplication
        val snapshot = app.pairingRepository.snapshot()
        // Returning success here rather than retry stops WorkManager from rescheduling the work
        // while there is no session or Firebase.
        if (snapshot.session == null || FirebaseApp.getApps(applicationContext).isEmpty()) {
            return Result.success()
        }
        return try {
            val installationId = app.pushRegistrationStore.pending()
            if (installationId == null) {
                // No installation ID is waiting for upload yet; only trigger its creation.
                Tasks.await(
                    FirebaseMessaging.getInstance().register(),
                    20,
                    TimeUnit.SECONDS,
                )
                return Result.success()
            }
            // A diagnostics failure is swallowed here, so the upload still runs.
            runCatching {
                app.diagnosticRepository.record(
                    DiagnosticComponent.NETWORK,
                    DiagnosticEventCode.PUSH_REGISTRATION_STARTED,
                    DiagnosticSeverity.INFO,
                    DiagnosticResult.SUCCESS,
                )
            }
            app.pairingRepository.registerPush(installationId)
            // Marked uploaded only after registerPush returns, so a failed upload leaves the
            // installation ID pending for the next run.
            app.pushRegistrationStore.markUploaded(installationId)
            runCatching {
                app.diagnosticRepository.record(
                    DiagnosticComponent.NETWORK,
                    DiagnosticEventCode.PUSH_REGISTRATION_SUCCEEDED,
                    DiagnosticSeverity.INFO,
                    DiagnosticResult.SUCCESS,
                )
            }
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // runAttemptCount starts at 0, so attempts 0 and 1 retry and attempt 2 fails: at most
            // three runs per request.
            val shouldRetry = runAttemptCount < MAX_RETRIES
            runCatching {
                app.diagnosticRepository.record(
                    DiagnosticComponent.NETWORK,
                    DiagnosticEventCode.PUSH_REGISTRATION_FAILED,
                    if (shouldRetry) DiagnosticSeverity.WARNING else DiagnosticSeverity.ERROR,
                    when {
                        // A restart-required pairing failure is labelled UNAUTHORIZED, but
                        // severity and the retry decision still follow shouldRetry.
                        error is PairingFailure && error.restartRequired ->
                            DiagnosticResult.UNAUTHORIZED
                        shouldRetry -> DiagnosticResult.RETRY_SCHEDULED
                        else -> DiagnosticResult.UNKNOWN_ERROR
                    },
                )
            }
            if (shouldRetry) Result.retry() else Result.failure()
        }
    }

    companion object {
        private const val MAX_RETRIES = 2
        private const val WORK = "garrolor-push-registration"

        fun request(context: Context) {
            val request = OneTimeWorkRequest.Builder(PushRegistrationWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .build()
            // APPEND_OR_REPLACE chains the new request after unfinished work with the same name,
            // or replaces that chain if it has failed or been cancelled, so an earlier failure
            // does not block later requests.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }
    }
}
