/*
 * Runs two kinds of one-shot alarms, both delivered back to this receiver: a daily 21:00 backup
 * that writes the stored JSON snapshot into a user-chosen document folder, and follow-up reminders
 * that post a notification three days before each follow-up date. onReceive tells them apart by
 * action. Boot or package replacement re-arms both kinds, the follow-up action shows its
 * notification and re-arms reminders, and any other action runs the backup and then schedules the
 * next one. The shared state is the private preferences file PREFS, which holds the backup folder
 * URI, the latest snapshot and the follow-up JSON array.
 */
package com.jalnotec.careflowopd;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.core.app.NotificationCompat;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupAlarmReceiver extends BroadcastReceiver {
    static final String PREFS = "careflow_android_storage";
    static final String BACKUP_URI = "backup_tree_uri";
    static final String SNAPSHOT = "latest_snapshot";
    static final String FOLLOWUP_ACTION = "com.jalnotec.careflowopd.FOLLOWUP_REMINDER";
    /**
     * Request codes for reminders run from 12000 to 1011999, so they never equal 7001, the backup
     * alarm's code.
     */
    static final int FOLLOWUP_BASE = 12000;
    static final String FOLLOWUPS = "followup_reminders";
    @Override public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        // Alarms do not survive a reboot, so both kinds are re-armed here from the stored state.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) { schedule(context); scheduleFollowupReminders(context, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(FOLLOWUPS, "[]")); return; }
        if (FOLLOWUP_ACTION.equals(action)) { showFollowupNotification(context, intent); scheduleFollowupReminders(context, context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(FOLLOWUPS, "[]")); return; }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uri = prefs.getString(BACKUP_URI, null); String snap = prefs.getString(SNAPSHOT, null);
        // The next backup alarm is scheduled even when no folder or snapshot is stored or the
        // write fails, so the daily chain keeps going.
        if (uri != null && snap != null) writeBackup(context, Uri.parse(uri), snap); schedule(context);
    }
    static void scheduleFollowupReminders(Context context, String followupJson) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Any parse error in the JSON ends the method at the catch, and the remaining entries are
        // not scheduled.
        try {
            JSONArray old = new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(FOLLOWUPS, "[]"));
            // The cancel must rebuild the same class, action and request code as the scheduled
            // intent, but not its extras. The code comes from the entry's id, or from its index
            // when the id is absent.
            for (int i=0;i<old.length();i++) am.cancel(PendingIntent.getBroadcast(context, FOLLOWUP_BASE + Math.abs(old.getJSONObject(i).optString("id", String.valueOf(i)).hashCode()%1000000), new Intent(context, BackupAlarmReceiver.class).setAction(FOLLOWUP_ACTION), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            JSONArray arr = new JSONArray(followupJson == null ? "[]" : followupJson);
            for (int i=0;i<arr.length();i++) {
                // Entries with no date, or a date that does not split into three parts on '-', are
                // skipped.
                JSONObject f=arr.getJSONObject(i); String due=f.optString("date",""); if(due.isEmpty()) continue;
                Calendar t=Calendar.getInstance(); String[] p=due.split("-"); if(p.length!=3) continue;
                // Fires at 09:00 local time three days before a "yyyy-MM-dd" due date. An entry
                // with a non-numeric part is skipped like the other malformed ones.
                try { t.set(Integer.parseInt(p[0]), Integer.parseInt(p[1])-1, Integer.parseInt(p[2]), 9,0,0); } catch (NumberFormatException e) { continue; } t.set(Calendar.MILLISECOND,0); t.add(Calendar.DAY_OF_YEAR, -3);
                // A due date on the 10th gives an alarm at 09:00 on the 7th. If that moment has
                // already passed, no alarm is set.
                if (t.getTimeInMillis() <= System.currentTimeMillis()) continue;
                // Example: an id hash of -1234567 gives -234567 after %, then 234567 after abs, so
                // the request code is 246567. FLAG_UPDATE_CURRENT replaces the extras of an
                // existing alarm with the same code.
                PendingIntent pi=PendingIntent.getBroadcast(context, FOLLOWUP_BASE + Math.abs(f.optString("id", String.valueOf(i)).hashCode()%1000000), new Intent(context, BackupAlarmReceiver.class).setAction(FOLLOWUP_ACTION).putExtra("patient",f.optString("name","Patient")).putExtra("date",due).putExtra("phone",f.optString("phone","")), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Fires even in Doze, but the exact delivery time is not guaranteed.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t.getTimeInMillis(), pi);
            }
        } catch(Exception ignored){}
    }
    static void showFollowupNotification(Context context, Intent intent) {
        NotificationManager nm=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel="careflow_followups";
        // Creating a channel that already exists does nothing new, so repeating this call on every
        // reminder is harmless.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) nm.createNotificationChannel(new NotificationChannel(channel,"CareFlow Follow-up Reminders",NotificationManager.IMPORTANCE_DEFAULT));
        String patient=intent.getStringExtra("patient"); String date=intent.getStringExtra("date"); String phone=intent.getStringExtra("phone");
        String body="Follow-up is scheduled for "+date+". This is your 3-day reminder.";
        NotificationCompat.Builder b=new NotificationCompat.Builder(context,channel).setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("CareFlow OPD • Follow-up Reminder").setContentText(patient+" • "+body).setStyle(new NotificationCompat.BigTextStyle().bigText(patient+" • "+body+(phone!=null&&!phone.isEmpty()?"\nPhone: "+phone:""))).setAutoCancel(true).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // The id is built from patient and date, so a second reminder for the same pair replaces
        // the shown one.
        nm.notify((patient+date).hashCode(), b.build());
    }
    static void schedule(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Having one fixed code with FLAG_UPDATE_CURRENT means each call replaces the pending
        // backup alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 7001, new Intent(context, BackupAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar c = Calendar.getInstance(); c.set(Calendar.HOUR_OF_DAY,21); c.set(Calendar.MINUTE,0); c.set(Calendar.SECOND,0); c.set(Calendar.MILLISECOND,0);
        // Called at 21:30, or at exactly 21:00, the alarm moves to 21:00 the next day.
        if (c.getTimeInMillis() <= System.currentTimeMillis()) c.add(Calendar.DAY_OF_YEAR,1);
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
    }
    /**
     * Creates a new, seconds-stamped file on every run and returns false if creation fails, the
     * stream is null or anything throws. Locale.US keeps the digits in the timestamp ASCII.
     */
    static boolean writeBackup(Context context, Uri folder, String json) {
        try { String ts=new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()); Uri file=DocumentsContract.createDocument(context.getContentResolver(), folder, "application/json", "CareFlow_OPD_Backup_"+ts+".json"); if(file==null) return false; try(OutputStream out=context.getContentResolver().openOutputStream(file)){ if(out==null) return false; out.write(json.getBytes("UTF-8")); out.flush(); } return true; } catch(Exception e){ return false; }
    }
}
