/*
 * The home-screen widget. Every update, and every WidgetStore write or clear through refreshAll,
 * renders the stored model with WidgetModel.render into the vallavo_widget layout; a tap opens
 * the app.
 */
package com.vallavo.clinic;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Locale;

public class VallavoWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        update(context, manager, ids);
    }

    /** Redraws every placed widget from the stored model. */
    static void refreshAll(Context c) {
        AppWidgetManager manager = AppWidgetManager.getInstance(c);
        if (manager == null) return;
        update(c, manager, manager.getAppWidgetIds(new ComponentName(c, VallavoWidgetProvider.class)));
    }

    private static void update(Context c, AppWidgetManager manager, int[] ids) {
        if (ids == null || ids.length == 0) return;
        RemoteViews views = views(c, WidgetModel.render(
                WidgetStore.read(c), System.currentTimeMillis(), Locale.getDefault().getLanguage()));
        manager.updateAppWidget(ids, views);
    }

    static RemoteViews views(Context c, WidgetModel.View v) {
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.vallavo_widget);
        rv.setInt(R.id.widget_root, "setLayoutDirection",
                v.rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        rv.setTextViewText(R.id.widget_title, v.title);
        rv.setTextViewText(R.id.widget_today_label, v.todayLabel);
        rv.setTextViewText(R.id.widget_today_value, v.todayValue);
        rv.setTextViewText(R.id.widget_next_label, v.nextLabel);
        rv.setTextViewText(R.id.widget_next_value, v.nextValue);
        rv.setTextViewText(R.id.widget_pending_value, v.pendingValue);
        rv.setTextViewText(R.id.widget_pending_label, v.pendingLabel);
        rv.setViewVisibility(R.id.widget_pending_row, v.showPending ? View.VISIBLE : View.GONE);
        rv.setTextViewText(R.id.widget_footer, v.footer);
        Intent open = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rv.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(
                c, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return rv;
    }
}
