/*
 * Handles Firebase messaging callbacks. A supported push payload schedules a handoff sync. A newly
 * registered installation ID is queued for upload only if the store accepts it as pending. An
 * unregistered ID is cleared from the store wherever it is still recorded.
 */
package com.garrolor.android.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.garrolor.android.GarroLorApplication
import com.garrolor.android.handoff.HandoffSyncWorker

public class GarroLorMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        if (PushSignal.isSupported(message.data)) {
            HandoffSyncWorker.requestFromPush(applicationContext)
        }
    }

    override fun onRegistered(installationId: String) {
        val application = application as GarroLorApplication
        if (application.pushRegistrationStore.acceptFromFirebase(installationId)) {
            PushRegistrationWorker.request(applicationContext)
        }
    }

    override fun onUnregistered(installationId: String) {
        (application as GarroLorApplication).pushRegistrationStore.removeIfCurrent(installationId)
    }
}
