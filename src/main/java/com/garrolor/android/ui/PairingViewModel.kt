/*
 * Runs a phone-pairing flow through the PairingStep values and publishes each stage as an
 * immutable PairingUiState through a StateFlow. On creation it restores from a repository
 * snapshot: a saved session is validated, otherwise the flow starts at WELCOME. User actions call
 * loadCode to obtain a pending code, then startPolling checks the link on a fixed interval until
 * it pairs, fails or the step leaves CODE. Almost every update copies the current state, so fields
 * not named carry over. All work runs in viewModelScope and is cancelled with the model.
 */
package com.garrolor.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.garrolor.android.pairing.ConnectionStatus
import com.garrolor.android.pairing.PairingFailure
import com.garrolor.android.pairing.PairingRepository
import com.garrolor.android.pairing.SessionValidation

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the pairing state used to connect this phone to ChatGPT. */
class PairingViewModel(
    private val repository: PairingRepository,
    private val clock: () -> Long,
    demoMode: Boolean,
    private val onConnected: () -> Unit,
    private val pollIntervalMillis: Long = POLL_INTERVAL_MILLIS,
) : ViewModel() {
    /**
     * Only this flow is ever written; observers get the read-only view in state.
     */
    private val mutableState = MutableStateFlow(PairingUiState(demoMode = demoMode))
    val state: StateFlow<PairingUiState> = mutableState.asStateFlow()
    /**
     * Passed straight through from the repository; this class never writes it.
     */
    val connectionStatus: StateFlow<ConnectionStatus> = repository.connectionStatus

    /**
     * Holds the single polling loop so startPolling and requestNewCode can cancel it before
     * starting another.
     */
    private var pollingJob: Job? = null
    /**
     * Lets checkConnection skip starting a second validation while one is still running.
     */
    private var statusJob: Job? = null

    init {
        // Runs asynchronously, so observers first see the initial state until the snapshot
        // arrives.
        viewModelScope.launch { restore() }
    }

    fun checkConnection() {
        // statusJob?.isActive != true holds both before any check and after one finishes, so only
        // an in-flight check blocks a new one.
        if (mutableState.value.step == PairingStep.CONNECTED && statusJob?.isActive != true) {
            statusJob = viewModelScope.launch { validateSavedSession() }
        }
    }

    fun continueFromWelcome() {
        if (mutableState.value.step != PairingStep.WELCOME) return
        mutableState.value = mutableState.value.copy(
            step = PairingStep.PLUGIN,
            statusMessage = null,
            errorMessage = null,
        )
    }

    fun confirmPluginInstalled() {
        // busy is set while loadCode runs, which blocks double taps; polling starts only when a
        // code is actually shown.
        if (mutableState.value.step != PairingStep.PLUGIN || mutableState.value.busy) return
        viewModelScope.launch {
            if (loadCode()) startPolling()
        }
    }

    fun retryWaiting() {
        // Keeps the current code and only restarts polling, and does nothing while a loop is still
        // active.
        if (mutableState.value.step != PairingStep.CODE || pollingJob?.isActive == true) return
        mutableState.value = mutableState.value.copy(
            statusMessage = "Ждём ChatGPT…",
            errorMessage = null,
        )
        startPolling()
    }

    fun requestNewCode() {
        if (mutableState.value.busy) return
        // The old loop is cancelled first so it cannot keep polling the previous link while a
        // fresh code loads.
        pollingJob?.cancel()
        viewModelScope.launch {
            if (loadCode(forceNew = true)) startPolling()
        }
    }

    fun disconnect() {
        if (mutableState.value.busy) return
        viewModelScope.launch {
            // busy makes disconnect, requestNewCode and confirmPluginInstalled ignore further taps
            // until revoke returns.
            mutableState.value = mutableState.value.copy(busy = true, errorMessage = null)
            try {
                repository.revoke()
                // A new state rather than a copy, so code, timer and every other field reset to
                // their defaults except demoMode.
                mutableState.value = PairingUiState(
                    step = PairingStep.WELCOME,
                    demoMode = mutableState.value.demoMode,
                    statusMessage = "ChatGPT отключён. Карточки остались на телефоне.",
                )
            } catch (failure: PairingFailure) {
                // The step is left unchanged, so the user stays on the connected screen with the
                // error.
                mutableState.value = mutableState.value.copy(
                    busy = false,
                    errorMessage = failure.message,
                )
            }
        }
    }

    private suspend fun restore() {
        try {
            val snapshot = repository.snapshot()
            if (snapshot.session != null) {
                mutableState.value = mutableState.value.copy(
                    step = PairingStep.CONNECTED,
                    busy = false,
                    statusMessage = null,
                    errorMessage = null,
                )
                // May move the step again, for example to code loading when the session was
                // revoked.
                validateSavedSession()
            } else {
                mutableState.value = mutableState.value.copy(
                    step = PairingStep.WELCOME,
                    code = "",
                    secondsRemaining = 0L,
                    busy = false,
                    statusMessage = null,
                    errorMessage = null,
                )
            }
        } catch (failure: PairingFailure) {
            // Unlike the no-session branch, code and secondsRemaining are left as they were.
            mutableState.value = mutableState.value.copy(
                step = PairingStep.WELCOME,
                busy = false,
                errorMessage = failure.message,
            )
        }
    }

    /**
     * Returns true only when a pending code is on screen and polling should begin; false means
     * already connected or failed.
     */
    private suspend fun loadCode(forceNew: Boolean = false): Boolean {
        // Without forceNew the previous code and countdown stay visible while the request runs.
        mutableState.value = mutableState.value.copy(
            step = PairingStep.PREPARING_CODE,
            code = if (forceNew) "" else mutableState.value.code,
            secondsRemaining = if (forceNew) 0L else mutableState.value.secondsRemaining,
            busy = true,
            errorMessage = null,
        )
        return try {
            val pending = repository.ensureDeviceLink(forceNew)
            // A null pending link is treated as already paired, so no code is shown and
            // onConnected fires.
            if (pending == null) {
                mutableState.value = mutableState.value.copy(
                    step = PairingStep.CONNECTED,
                    code = "",
                    secondsRemaining = 0L,
                    busy = false,
                    statusMessage = null,
                )
                onConnected()
                false
            } else {
                // clock returns epoch seconds, so expiry 1000 at clock 940 gives 60 seconds, and
                // any past expiry clamps to 0.
                mutableState.value = mutableState.value.copy(
                    step = PairingStep.CODE,
                    code = pending.code,
                    secondsRemaining = (pending.expiresAtEpochSeconds - clock()).coerceAtLeast(0L),
                    busy = false,
                    statusMessage = "Ждём ChatGPT…",
                    errorMessage = null,
                )
                true
            }
        } catch (failure: PairingFailure) {
            // Failure still lands on CODE with an empty code, which lets retryWaiting or
            // requestNewCode recover.
            mutableState.value = mutableState.value.copy(
                step = PairingStep.CODE,
                code = "",
                secondsRemaining = 0L,
                busy = false,
                statusMessage = null,
                errorMessage = failure.message,
            )
            false
        }
    }

    private fun startPolling() {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // loadCode can switch the step to CONNECTED, which ends the loop at the next check.
            while (
                isActive &&
                mutableState.value.step == PairingStep.CODE
            ) {
                // The wait comes first, so the first poll happens one interval (1.5 s by default)
                // after starting.
                delay(pollIntervalMillis)
                val pending = try {
                    repository.snapshot().pendingLink
                } catch (failure: PairingFailure) {
                    showPollingFailure(failure)
                    break
                }
                // No pending link in the snapshot triggers a fresh code; the loop stops if that
                // fails or reports already connected.
                if (pending == null) {
                    if (!loadCode(forceNew = true)) break
                    continue
                }

                // The countdown is recomputed from the stored expiry on each tick instead of being
                // decremented.
                mutableState.value = mutableState.value.copy(
                    secondsRemaining = (pending.expiresAtEpochSeconds - clock()).coerceAtLeast(0L),
                )
                try {
                    val paired = repository.pollDeviceLink()
                    if (paired) {
                        mutableState.value = mutableState.value.copy(
                            step = PairingStep.CONNECTED,
                            code = "",
                            secondsRemaining = 0L,
                            busy = false,
                            statusMessage = "ChatGPT подключён",
                            errorMessage = null,
                        )
                        onConnected()
                        repository.validateSession()
                        break
                    }
                } catch (failure: PairingFailure) {
                    // restartRequired failures fetch a new code and keep the loop going; other
                    // failures show the error and stop, leaving retryWaiting to resume.
                    if (failure.restartRequired) {
                        if (!loadCode(forceNew = true)) break
                    } else {
                        showPollingFailure(failure)
                        break
                    }
                }
            }
        }
    }

    private suspend fun validateSavedSession() {
        try {
            // Every branch clears busy and sets a step, replacing any earlier status text.
            when (repository.validateSession()) {
                SessionValidation.Valid ->
                    mutableState.value = mutableState.value.copy(
                        step = PairingStep.CONNECTED,
                        busy = false,
                        statusMessage = null,
                        errorMessage = null,
                    )
                // onConnected also fires here so the caller can finish delivery setup.
                SessionValidation.DeliverySetupRequired -> {
                    mutableState.value = mutableState.value.copy(
                        step = PairingStep.CONNECTED,
                        busy = false,
                        statusMessage = "ChatGPT подключён. Настраиваем доставку…",
                        errorMessage = null,
                    )
                    onConnected()
                }
                // Being offline keeps the connected screen with a message instead of an error.
                SessionValidation.Offline ->
                    mutableState.value = mutableState.value.copy(
                        step = PairingStep.CONNECTED,
                        busy = false,
                        statusMessage = "Карточки доступны. Связь проверим, когда появится сеть.",
                        errorMessage = null,
                    )
                // A revoked session moves to LOADING, then requests a code without forcing a new
                // one and polls if one is shown.
                SessionValidation.Revoked -> {
                    mutableState.value = mutableState.value.copy(
                        step = PairingStep.LOADING,
                        busy = false,
                        statusMessage = null,
                        errorMessage = null,
                    )
                    if (loadCode()) startPolling()
                }
            }
        } catch (failure: PairingFailure) {
            // Errors keep the CONNECTED step, so the user is not sent back into pairing.
            mutableState.value = mutableState.value.copy(
                step = PairingStep.CONNECTED,
                busy = false,
                errorMessage = failure.message,
            )
        }
    }

    /**
     * Clears busy and shows the error on the current step; callers stop polling right after
     * calling it.
     */
    private fun showPollingFailure(error: PairingFailure) {
        // Keep the remaining time unless the failure requires a new code.
        mutableState.value = mutableState.value.copy(
            secondsRemaining = if (error.restartRequired) 0L else mutableState.value.secondsRemaining,
            busy = false,
            statusMessage = null,
            errorMessage = error.message,
        )
    }

    companion object {
        /**
         * Time between polling ticks, in milliseconds.
         */
        private const val POLL_INTERVAL_MILLIS = 1_500L

        fun factory(
            repository: PairingRepository,
            demoMode: Boolean,
            onConnected: () -> Unit,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // Ignores modelClass and always builds PairingViewModel; the clock divides
            // milliseconds by 1000, so 12_345 ms becomes 12 seconds.
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                @Suppress("UNCHECKED_CAST")
                return PairingViewModel(
                    repository = repository,
                    clock = { System.currentTimeMillis() / 1_000L },
                    demoMode = demoMode,
                    onConnected = onConnected,
                ) as T
            }
        }
    }
}
