package com.garrolor.android.ui

/** The pages of the app after pairing. */
enum class AppPage { LIBRARY, SETTINGS, WIDGET_GUIDE, DEBUG }
