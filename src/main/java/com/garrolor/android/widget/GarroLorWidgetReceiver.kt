package com.garrolor.android.widget

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class GarroLorWidgetReceiver : GlanceAppWidgetReceiver() {
    /**
     * Binds this app-widget broadcast receiver to GarroLorWidget, which renders its content.
     */
    override val glanceAppWidget: GlanceAppWidget = GarroLorWidget()
}
