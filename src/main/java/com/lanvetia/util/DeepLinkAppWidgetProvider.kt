/*
 * A home-screen widget provider that, on every update, builds one RemoteViews from the
 * deep_link_appwidget layout and attaches a navigation deep link to its deep_link_button. The
 * pending intent opens MainActivity at the item_dest destination of nav_graph with a fixed
 * video_id argument. The same views are applied to every widget id passed in.
 */
package com.lanvetia.util

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle
import android.widget.RemoteViews

import androidx.navigation.NavDeepLinkBuilder

import com.lanvetia.R
import com.lanvetia.ui.main.MainActivity

/**
 * Implementation of App Widget functionality.
 */
class DeepLinkAppWidgetProvider : AppWidgetProvider() {


    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {

        val views = RemoteViews(context.packageName, R.layout.deep_link_appwidget)
        val args = Bundle()
        args.putString("video_id", "19133")
        val pendingIntent: PendingIntent = NavDeepLinkBuilder(context)
            .setGraph(R.navigation.nav_graph)
            .setComponentName(MainActivity::class.java)
            .setDestination(R.id.item_dest)
            .setArguments(args)
            .createPendingIntent()

        views.setOnClickPendingIntent(R.id.deep_link_button, pendingIntent)

        appWidgetManager.updateAppWidget(appWidgetIds, views)
    }
}
