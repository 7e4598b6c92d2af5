package com.garrolor.android

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.garrolor.android.push.GarroLorMessagingService
import com.garrolor.stub.StandInServer
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

val app: GarroLorApplication get() = ApplicationProvider.getApplicationContext()

/** Pairs the phone through the app's own PairingRepository, with the code confirmed at [server]. */
fun pairWith(server: StandInServer) = runBlocking {
    val link = checkNotNull(app.pairingRepository.ensureDeviceLink(false))
    check(server.confirmCode(link.code))
    check(app.pairingRepository.pollDeviceLink())
}

/** Firebase initialised as the platform would, and the messaging service as the system creates it. */
fun messagingService(): GarroLorMessagingService {
    if (FirebaseApp.getApps(app).isEmpty()) {
        FirebaseApp.initializeApp(
            app,
            FirebaseOptions.Builder().setApplicationId("1:1234567890:android:0123456789abcdef")
                .setProjectId("garrolor-test").setApiKey("AIzaSyDummyDummyDummyDummyDummyDummyDum")
                .setGcmSenderId("1234567890").build(),
        )
    }
    return Robolectric.buildService(GarroLorMessagingService::class.java).create().get()
}

fun push(data: Map<String, String> = mapOf("kind" to "sync", "version" to "1")): RemoteMessage =
    RemoteMessage.Builder("1@fcm.googleapis.com").setData(data).build()

fun uniqueWork(name: String): List<WorkInfo> = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

/** The network comes up for the enqueued work named [name]; returns its state once it has finished. */
fun runQueuedWork(name: String): WorkInfo.State {
    val id = uniqueWork(name).first { it.state == WorkInfo.State.ENQUEUED }.id
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
    return awaitValue { WorkManager.getInstance(app).getWorkInfoById(id).get()?.state?.takeIf { it.isFinished } }
}

/** Idles the main looper in small steps, while work runs on real threads, until [probe] gives a value. */
fun <T : Any> awaitValue(timeoutMillis: Long = 15_000, failure: () -> String = { "timed out" }, probe: () -> T?): T {
    val deadline = System.currentTimeMillis() + timeoutMillis
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        probe()?.let { return it }
        check(System.currentTimeMillis() < deadline, failure)
        Thread.sleep(10)
    }
}
