/*
 * Robolectric tests for task sync, reminder alarms and notifications, and the task widget. Each
 * test starts the activity and loads the archive. Tasks go in through tasksSync, built with
 * task(), and are checked through TaskRuntime's stored list or the shadow AlarmManager,
 * NotificationManager and AppWidgetManager. Dates come from the current clock, so "tomorrow" and
 * "yesterday" are relative to when the test runs.
 */
package com.gardedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** Tasks, reminders and the widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Page.Scripts.class, Page.ServiceWorkers.class})
public class TasksTest {
    // One day in milliseconds, used as a date offset.
    private static final long DAY = 86_400_000L;
    private Page page;
    private AlarmManager alarms;

    @Before public void start() throws Exception {
        page = Page.start();
        page.load();
        alarms = (AlarmManager) page.activity.getSystemService(Context.ALARM_SERVICE);
    }

    // The date offset milliseconds from now, in the default time zone: 0 gives today, DAY
    // tomorrow, -DAY yesterday.
    private static String day(long offset) { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + offset)); }

    private static JSONObject task(String id, String date, String time) throws Exception {
        // Each task gets the name 任务 plus its id, and updatedAt 100 unless a test overrides it;
        // the merge test relies on those timestamps.
        return new JSONObject().put("id", id).put("name", "任务" + id).put("date", date).put("time", time).put("updatedAt", 100);
    }

    private JSONArray sync(JSONObject... tasks) throws Exception {
        // The arkivo theme is why the widget title checked later starts with ARKIVO.
        return page.call("tasksSync", new JSONObject().put("tasks", new JSONArray(tasks)).put("theme", "arkivo")).getJSONArray("tasks");
    }

    private JSONObject stored(int index) throws Exception { return TaskRuntime.tasks(page.activity).getJSONObject(index); }

    @Test
    public void aReminderRingsAndItsDoneAndSnoozeActionsUpdateTheTask() throws Exception {
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        page.call("reminderPermissions", null);
        NotificationManager notifications = (NotificationManager) page.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Asking for reminder permissions creates the silent notification channel.
        assertNotNull(notifications.getNotificationChannel(TaskRuntime.CHANNEL + "-silent"));
        sync(task("t1", day(DAY), "09:00"));
        // peek leaves the alarm in the shadow's list; fireAlarm then delivers it.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        shadowOf(alarms).fireAlarm(alarm);
        Page.idle();
        Notification notice = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("任务t1", notice.extras.getString(Notification.EXTRA_TITLE));

        // Action 1 snoozes: the task gets a future snoozedUntil, and a new alarm is set for
        // exactly that moment.
        notice.actions[1].actionIntent.send();
        Page.idle();
        assertTrue(stored(0).getLong("snoozedUntil") > System.currentTimeMillis());
        assertEquals(stored(0).getLong("snoozedUntil"), shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        // Action 0 marks the task done. This clears the notification, writes task-changes.json in
        // the account root and cancels the remaining alarms.
        notice.actions[0].actionIntent.send();
        Page.idle();
        assertTrue(stored(0).getBoolean("done"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertTrue(new File(SurveyAccounts.root(page.activity), "task-changes.json").isFile());
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        sync(task("t2", day(DAY), "10:00"));
        // getNextScheduledAlarm removes t2's alarm from the shadow list, so the single alarm
        // counted after the boot broadcast must come from rescheduling.
        shadowOf(alarms).getNextScheduledAlarm();
        // setPackage makes the boot broadcast explicit to this app's receivers.
        page.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(page.activity.getPackageName()));
        Page.idle();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void syncKeepsNewerLocalStateAndDropsAnotherOwnersTasks() throws Exception {
        // The stored t1 is done with updatedAt 200, and the stored t2 is done with updatedAt 100.
        sync(task("t1", day(DAY), "09:00").put("done", true).put("updatedAt", 200), task("t2", day(DAY), "09:00").put("done", true));
        // The incoming copies are undone with updatedAt 100. t1 stays done because its local copy
        // is newer, while t2 at an equal timestamp takes the incoming state.
        JSONArray merged = sync(task("t1", day(DAY), "09:00"), task("t2", day(DAY), "09:00"));
        assertTrue(merged.getJSONObject(0).getBoolean("done"));
        assertFalse(merged.getJSONObject(1).optBoolean("done"));
        // Switching the signed-in user makes the stored tasks another owner's; the next sync drops
        // them, and t1 comes back undone.
        SurveyAccounts.prefs(page.activity).edit().putString("userId", "00000000-0000-0000-0000-000000000001").commit();
        assertFalse(sync(task("t1", day(DAY), "09:00")).getJSONObject(0).optBoolean("done"));
    }

    @Test
    public void alarmsFallRemindMinutesBeforeTheirTimeAndSkipPastOrInvalidTimes() throws Exception {
        String tomorrow = day(DAY);
        // Only "ok" gets an alarm. "late" falls in the past, "bad" has no valid hour, and "done"
        // is finished.
        sync(task("late", day(-DAY), "09:00"), task("bad", tomorrow, "25:00"), task("done", tomorrow, "09:00").put("done", true),
                task("ok", tomorrow, "09:00").put("remindMinutes", 90));
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // 09:00 less remindMinutes 90 is 07:30 tomorrow, in local time.
        long expected = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(tomorrow + " 07:30").getTime();
        assertEquals(expected, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void theWidgetListsTodaysAndOverdueOpenTasksOnly() throws Exception {
        // Only task 1, overdue and open, and task 5, open today, qualify. Task 2 is tomorrow, task
        // 3 is done and task 4 is deleted.
        sync(task("1", day(-DAY), "08:00"), task("2", day(DAY), "09:00"), task("3", day(0), "10:00").put("done", true),
                task("4", day(0), "11:00").put("deletedAt", 5), task("5", day(0), "12:00"));
        // Creating the widget renders it, so its view already holds the task rows.
        int widget = shadowOf(AppWidgetManager.getInstance(page.activity)).createWidget(TaskWidget.class, R.layout.task_widget);
        View view = shadowOf(AppWidgetManager.getInstance(page.activity)).getViewFor(widget);
        assertEquals("08:00 任务1", ((TextView) view.findViewById(R.id.widget_task1)).getText().toString());
        assertEquals("12:00 任务5", ((TextView) view.findViewById(R.id.widget_task2)).getText().toString());
        // With only two rows filled, the third is empty and its done button is hidden.
        assertEquals("", ((TextView) view.findViewById(R.id.widget_task3)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.widget_done3).getVisibility());
        assertTrue(((TextView) view.findViewById(R.id.widget_title)).getText().toString().startsWith("ARKIVO"));

        // An empty sync leaves no open tasks, so the first row shows 今天暂无待办.
        sync();
        view = shadowOf(AppWidgetManager.getInstance(page.activity)).getViewFor(widget);
        assertEquals("今天暂无待办", ((TextView) view.findViewById(R.id.widget_task1)).getText().toString());
        shadowOf(AppWidgetManager.getInstance(page.activity)).setRequestPinAppWidgetSupported(true);
        assertTrue(page.call("pinTaskWidget", null).getBoolean("supported"));
    }
}
