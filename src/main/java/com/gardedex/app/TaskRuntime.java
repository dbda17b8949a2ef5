/*
 * Keeps a per-account task list in shared preferences, turns each open task into a wake-up alarm,
 * and, as a broadcast receiver, answers those alarms and the notification buttons. sync is the
 * write path. It merges an incoming list with stored state, stores it with the current account as
 * owner, cancels the old alarms, reschedules, rewrites the change queue file and refreshes the
 * home-screen widgets. onReceive re-arms alarms after a reboot or clock change, posts a
 * notification when an alarm fires, and records done or snooze presses through sync and
 * queueChange. Both sync and onReceive first clear the stored tasks when the stored owner differs
 * from SurveyAccounts.id.
 */
package com.gardedex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.AtomicFile;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the "alarm", "done" and "snooze" intents built by alarm and action, plus the boot,
 * package-replaced, time and time-zone broadcasts checked in onReceive.
 */
public class TaskRuntime extends BroadcastReceiver {
    /**
     * Preferences file holding the "tasks" JSON array, the "owner" account id and the widget
     * "theme".
     */
    static final String PREF = "setbox-tasks";
    /**
     * Base channel id; channels derives the "-vibrate" and "-silent" variants from it.
     */
    static final String CHANNEL = "setbox-task-reminders";

    /**
     * Parses the stored list on every call, so each caller gets its own array; a missing key
     * yields "[]", and unparsable JSON yields an empty array rather than an exception.
     */
    static JSONArray tasks(Context context) {
        try { return new JSONArray(context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("tasks", "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }

    /**
     * The request code is id.hashCode() and the action is "alarm", so scheduling and cancelling
     * the same task id resolve to the same PendingIntent.
     */
    static PendingIntent alarm(Context context, String id) {
        Intent intent = new Intent(context, TaskRuntime.class).setAction("alarm").putExtra("id", id);
        return PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Cancels every stored task's alarm before emptying the list, since the alarms would otherwise
     * outlive the data; the owner key is left as it is.
     */
    static void clear(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        JSONArray old = tasks(context);
        for (int index = 0; index < old.length(); index++) manager.cancel(alarm(context, old.optJSONObject(index).optString("id")));
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("tasks", "[]").commit();
        widgets(context);
    }

    static JSONArray sync(Context context, JSONArray incoming) throws Exception {
        // 本地更新时间更晚的任务，其状态字段覆盖传入数据。
        JSONArray existing = tasks(context);
        String owner = SurveyAccounts.id(context); SharedPreferences taskPrefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // After a clear, existing is empty, so no local state survives into the merge and no old
        // alarms are cancelled below.
        if (!owner.equals(taskPrefs.getString("owner", ""))) { clear(context); existing = new JSONArray(); }
        for (int item = 0; item < incoming.length(); item++) {
            JSONObject payload = incoming.getJSONObject(item);
            for (int stored = 0; stored < existing.length(); stored++) {
                JSONObject current = existing.getJSONObject(stored);
                // Example: stored updatedAt 200 against incoming 150 copies the stored done,
                // status, timestamps and snooze into the incoming object; at equal times the
                // incoming values win. payload is changed in place, so the returned array carries
                // the merge.
                if (payload.optString("id").equals(current.optString("id")) && current.optLong("updatedAt") > payload.optLong("updatedAt")) {
                    for (String field : new String[] {"done", "status", "updatedAt", "completedAt", "snoozedUntil"}) if (current.has(field)) payload.put(field, current.get(field));
                }
            }
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The previous list's alarms are cancelled before storing, so a task dropped from incoming
        // stops firing; schedule then re-arms only what the new list needs.
        for (int index = 0; index < existing.length(); index++) alarmManager.cancel(alarm(context, existing.getJSONObject(index).optString("id")));
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString("owner", owner).putString("tasks", incoming.toString()).commit();
        // writeQueue replaces the change queue file with the whole synced list.
        schedule(context, incoming); writeQueue(context, incoming); widgets(context); return incoming;
    }

    /**
     * Records one changed task in the queue file and asks SurveySyncJob to run; any read, parse or
     * write error is swallowed, and the change is then simply not queued.
     */
    static void queueChange(Context context, JSONObject payload) {
        try {
            File file = new File(SurveyAccounts.root(context), "task-changes.json");
            JSONArray changes = file.isFile() ? new JSONArray(SurveySyncJob.read(file)) : new JSONArray(); boolean replaced = false;
            // 同 id 的变更覆盖原条目，否则追加到末尾
            for (int index = 0; index < changes.length() && !replaced; index++) if (changes.getJSONObject(index).optString("id").equals(payload.optString("id"))) { changes.put(index, payload); replaced = true; }
            if (!replaced) changes.put(payload); writeQueue(context, changes);
            SurveySyncJob.schedule(context);
        } catch (Exception ignored) { }
    }

    /**
     * AtomicFile swaps the new content in only on finishWrite, so an interrupted write leaves the
     * previous queue; on failure, failWrite discards the partial file and the error is rethrown.
     */
    static void writeQueue(Context context, JSONArray changes) throws Exception {
        AtomicFile file = new AtomicFile(new File(SurveyAccounts.root(context), "task-changes.json")); FileOutputStream output = null;
        try { output = file.startWrite(); output.write(changes.toString().getBytes(StandardCharsets.UTF_8)); file.finishWrite(output); SurveySyncJob.schedule(context); }
        catch (Exception error) { if (output != null) file.failWrite(output); throw error; }
    }

    /**
     * Folds queued task changes into the account's legacy snapshot under "mdt.v3.tasks" and hands
     * the result to SurveySyncJob.pending; legacy comes from pending if present, otherwise from
     * account preferences under "legacy-" plus the account id.
     */
    static void applyQueued(Context context, JSONObject pending) throws Exception {
        File file = new File(SurveyAccounts.root(context), "task-changes.json");
        if (!file.isFile()) return; JSONArray queued = new JSONArray(SurveySyncJob.read(file));
        JSONObject legacy = pending.optJSONObject("legacy"); if (legacy == null) legacy = new JSONObject(SurveyAccounts.prefs(context).getString("legacy-" + SurveyAccounts.id(context), "{}"));
        JSONArray tasks = new JSONArray(legacy.optString("mdt.v3.tasks", "[]")); boolean changed = false; long maximumClock = 0;
        for (int item = 0; item < queued.length(); item++) {
            JSONObject event = queued.getJSONObject(item); boolean found = false;
            for (int index = 0; index < tasks.length(); index++) {
                JSONObject current = tasks.getJSONObject(index); if (!current.optString("id").equals(event.optString("id"))) continue;
                // The newer updatedAt wins: a stored task at 100 is replaced by a queued event at
                // 150 but kept against one at 90; ids not yet in the snapshot are appended below.
                if (event.optLong("updatedAt") > current.optLong("updatedAt")) { tasks.put(index, event); changed = true; } found = true; break;
            } if (!found) { tasks.put(event); changed = true; } maximumClock = Math.max(maximumClock, event.optLong("updatedAt"));
        } if (!changed) return;
        // Reached only when something changed, so an unchanged snapshot leaves pending and the
        // preferences untouched.
        legacy.put("mdt.v3.tasks", tasks.toString()); JSONObject clocks = pending.optJSONObject("legacyClocks"); if (clocks == null) clocks = new JSONObject();
        // The clock never moves backwards: it takes the larger of the stored clock and the newest
        // queued updatedAt, even when that event lost the comparison.
        clocks.put("mdt.v3.tasks", Math.max(maximumClock, clocks.optLong("mdt.v3.tasks"))); pending.put("legacy", legacy).put("legacyClocks", clocks);
        SurveyAccounts.prefs(context).edit().putString("legacy-" + SurveyAccounts.id(context), legacy.toString()).commit(); SurveySyncJob.pending(context, pending.toString());
    }

    static void schedule(Context context, JSONArray tasks) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int index = 0; index < tasks.length(); index++) {
            // Skips null, done, deleted and time-less tasks, and tasks whose reminder is false (it
            // defaults to true).
            JSONObject task = tasks.optJSONObject(index); if (task == null || task.optBoolean("done") || task.optLong("deletedAt", 0) > 0 || task.optString("time").isEmpty() || !task.optBoolean("reminder", true)) continue;
            try {
                // Strict parsing makes out-of-range fields throw, and the catch below turns that
                // into no alarm.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US); format.setLenient(false);
                // A nonzero snoozedUntil takes priority over the computed due time.
                long trigger = task.optLong("snoozedUntil", 0);
                // Example: time 09:00 with no remindMinutes uses the default of 30 and fires at
                // 08:30 on that date; the 60000L keeps the product in long.
                if (trigger == 0) trigger = format.parse(task.getString("date") + " " + task.getString("time")).getTime() - task.optInt("remindMinutes", 30) * 60000L;
                // Past triggers, including an expired snooze, get no alarm.
                if (trigger <= System.currentTimeMillis()) continue;
                PendingIntent pending = alarm(context, task.getString("id"));
                // From API 31, exact alarms need permission; without it, an inexact alarm that may
                // still fire in idle is used instead.
                if (Build.VERSION.SDK_INT >= 31 && !manager.canScheduleExactAlarms()) manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
                else manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending);
            } catch (Exception ignored) { /* 非法历史时间不安排提醒 */ }
        }
    }

    /**
     * On API 26 and later, creates a main channel with alarm sound and vibration, a
     * high-importance vibrate-only channel, and a default-importance channel with neither.
     */
    static void channels(Context context) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "工作安排提醒", NotificationManager.IMPORTANCE_HIGH);
        channel.enableVibration(true);
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
        manager.createNotificationChannel(channel);
        NotificationChannel vibrate = new NotificationChannel(CHANNEL + "-vibrate", "工作提醒 · 仅震动", NotificationManager.IMPORTANCE_HIGH);
        vibrate.enableVibration(true); vibrate.setSound(null, null); manager.createNotificationChannel(vibrate);
        NotificationChannel silent = new NotificationChannel(CHANNEL + "-silent", "工作提醒 · 静音", NotificationManager.IMPORTANCE_DEFAULT);
        silent.enableVibration(false); silent.setSound(null, null); manager.createNotificationChannel(silent);
    }

    static Notification.Builder notificationBuilder(Context context, JSONObject task) {
        String mode = task.optString("alertMode");
        // alertMode picks the matching channel on API 26+, or the matching defaults on older
        // versions; any other or missing value gets sound and vibration.
        if (Build.VERSION.SDK_INT >= 26) return new Notification.Builder(context, "仅震动".equals(mode) ? CHANNEL + "-vibrate" : "静音通知".equals(mode) ? CHANNEL + "-silent" : CHANNEL);
        return new Notification.Builder(context).setDefaults("静音通知".equals(mode) ? 0 : "仅震动".equals(mode) ? Notification.DEFAULT_VIBRATE : Notification.DEFAULT_ALL);
    }

    /**
     * Button intents use the action name and (id + action).hashCode() as request code, so done and
     * snooze for one task stay distinct from each other and from its alarm intent.
     */
    static PendingIntent action(Context context, String id, String action) {
        Intent intent = new Intent(context, TaskRuntime.class).setAction(action).putExtra("id", id);
        return PendingIntent.getBroadcast(context, (id + action).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        JSONArray tasks = tasks(context);
        String owner = SurveyAccounts.id(context); SharedPreferences taskPrefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A broadcast arriving after an account switch wipes the previous account's tasks and
        // alarms and is otherwise ignored.
        if (!owner.equals(taskPrefs.getString("owner", ""))) { clear(context); return; }
        // Alarms are lost on reboot and are set as absolute times, so these system events re-arm
        // every task from stored data.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) { schedule(context, tasks); widgets(context); return; }
        String id = intent.getStringExtra("id");
        for (int index = 0; index < tasks.length(); index++) {
            // Only the first live task with the extra's id is handled.
            JSONObject task = tasks.optJSONObject(index); if (task == null || !task.optString("id").equals(id) || task.optLong("deletedAt", 0) > 0) continue;
            try {
                if ("done".equals(action)) {
                    // The notification is cancelled by id.hashCode(), the same id the alarm branch
                    // posts it under.
                    task.put("done", true).put("status", "done").put("completedAt", System.currentTimeMillis()).put("updatedAt", System.currentTimeMillis());
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id.hashCode());
                } else if ("snooze".equals(action)) {
                    // Snoozes for 600000 ms, ten minutes; schedule later reads snoozedUntil in
                    // place of the due time.
                    task.put("snoozedUntil", System.currentTimeMillis() + 10 * 60000L).put("updatedAt", System.currentTimeMillis());
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id.hashCode());
                } else if ("alarm".equals(action) && !task.optBoolean("done")) {
                    // Ensures the channel exists before posting, since on API 26+ the builder's
                    // channel id must already be created.
                    channels(context);
                    PendingIntent open = PendingIntent.getActivity(context, id.hashCode(), new Intent(context, MainActivity.class).putExtra("taskId", id), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    Notification notice = notificationBuilder(context, task).setSmallIcon(android.R.drawable.ic_popup_reminder)
                            .setContentTitle(task.optString("name", "工作安排")).setContentText(task.optString("date") + " " + task.optString("time")).setContentIntent(open).setAutoCancel(true).setCategory(Notification.CATEGORY_REMINDER)
                            .addAction(android.R.drawable.checkbox_on_background, "完成", action(context, id, "done"))
                            .addAction(android.R.drawable.ic_popup_reminder, "10分钟后", action(context, id, "snooze")).build();
                    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id.hashCode(), notice);
                    // Posting changes no task data, so nothing is synced or queued; an alarm for a
                    // done task, or any other action, falls to the bare return below.
                    return;
                } else return;
                // sync stores the edited list and re-arms alarms (none for a done task, one at
                // snoozedUntil after a snooze), then the single task is queued.
                sync(context, tasks); queueChange(context, task);
            } catch (Exception ignored) { }
            return;
        }
    }

    /**
     * Redraws every placed TaskWidget from stored data; called after each change to the task list.
     */
    static void widgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context); int[] widgets = manager.getAppWidgetIds(new ComponentName(context, TaskWidget.class));
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        for (int id : widgets) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.task_widget);
            // The "theme" preference picks background, task-text and accent colors (the accent for
            // the title and done buttons); unknown values fall back to the default palette.
            String[] palette = switch (context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("theme", "glacier")) {
                case "arkivo" -> new String[] {"#f7f6f2", "#171c1a", "#315243"};
                case "precision" -> new String[] {"#f5f7fc", "#202c46", "#325ee8"};
                case "vermilion" -> new String[] {"#fcfaf6", "#3b302b", "#b44836"};
                case "violet" -> new String[] {"#f4f3f8", "#383248", "#746493"};
                case "brass" -> new String[] {"#f5f3ee", "#39352d", "#866c32"};
                case "black" -> new String[] {"#171c1a", "#f4f5f2", "#b3cebd"};
                default -> new String[] {"#eff5f5", "#284447", "#187985"};
            };
            views.setInt(R.id.widget_root, "setBackgroundColor", Color.parseColor(palette[0]));
            views.setTextColor(R.id.widget_title, Color.parseColor(palette[2])); views.setTextViewText(R.id.widget_title, "ARKIVO  ·  " + new SimpleDateFormat("M月d日 E", Locale.CHINA).format(new Date()));
            views.setOnClickPendingIntent(R.id.widget_title, PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            int[] textIds = {R.id.widget_task1, R.id.widget_task2, R.id.widget_task3}; int[] doneIds = {R.id.widget_done1, R.id.widget_done2, R.id.widget_done3};
            for (int index = 0; index < textIds.length; index++) views.setTextColor(textIds[index], Color.parseColor(palette[1]));
            for (int index = 0; index < doneIds.length; index++) views.setTextColor(doneIds[index], Color.parseColor(palette[2]));
            JSONArray tasks = tasks(context); int shown = 0;
            for (int index = 0; index < tasks.length() && shown < textIds.length; index++) {
                // Zero-padded yyyy-MM-dd strings compare in date order, so this keeps tasks due
                // today or overdue, at most three, in stored order.
                JSONObject task = tasks.optJSONObject(index); if (task == null || task.optBoolean("done") || task.optLong("deletedAt", 0) > 0 || task.optString("date").isEmpty() || task.optString("date").compareTo(today) > 0) continue;
                views.setTextViewText(textIds[shown], task.optString("time") + " " + task.optString("name"));
                views.setViewVisibility(doneIds[shown], View.VISIBLE);
                // Uses the same intent as the notification's done button, handled in onReceive.
                views.setOnClickPendingIntent(doneIds[shown], action(context, task.optString("id"), "done"));
                shown++;
            }
            // Blanks the unused slots and hides their done buttons; only slot 0 shows the
            // nothing-today text, when no task qualified.
            for (; shown < textIds.length; shown++) { views.setTextViewText(textIds[shown], shown == 0 ? "今天暂无待办" : ""); views.setViewVisibility(doneIds[shown], View.GONE); }
            manager.updateAppWidget(id, views);
        }
    }
}
