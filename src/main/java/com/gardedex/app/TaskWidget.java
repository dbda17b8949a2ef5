/*
 * Redraws all task widgets through TaskRuntime.widgets whenever the system requests an update.
 */
package com.gardedex.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

public class TaskWidget extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        TaskRuntime.widgets(context);
    }
}
