package com.garrolor.android

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

/**
 * GarroLorApplication started the way a device starts it. On a device androidx.startup's provider
 * (declared in the manifest) initialises WorkManager before Application.onCreate; Robolectric does
 * not run manifest providers first (robolectric#8461), so this does that step, with WorkManager's
 * test driver in place of the system's job scheduler. Named in robolectric.properties.
 */
class HostApplication : GarroLorApplication() {
    override fun onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(
            this,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        super.onCreate()
    }
}
