package com.jalnotec.careflowopd;

import static com.jalnotec.careflowopd.BackupAlarmReceiver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.DocumentsContract;

import documents.FolderDocumentsProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class CareFlowTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final Context context = RuntimeEnvironment.getApplication();
    final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // The tree URI that the folder picker hands back for dir.
    static Uri pickedTree(File dir) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "documents.folder"; info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        return DocumentsContract.buildTreeDocumentUri(info.authority, dir.getPath());
    }

    static long at(int days, int hour) { Calendar c = Calendar.getInstance(); c.add(Calendar.DAY_OF_YEAR, days); c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); return c.getTimeInMillis(); }
    static String due(int days) { return String.format(Locale.US, "%tF", at(days, 0)); }
    static long nextBackup() { return at(0, 21) > System.currentTimeMillis() ? at(0, 21) : at(1, 21); }

    List<Long> alarms() { return shadowOf(am).getScheduledAlarms().stream().map(ScheduledAlarm::getTriggerAtMs).sorted().collect(Collectors.toList()); }

    // Takes the next alarm off and fires it, as AlarmManager does.
    void fireNext() throws Exception { shadowOf(am).getNextScheduledAlarm().operation.send(); shadowOf(Looper.getMainLooper()).idle(); }

    void store(String key, String value) { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, value).commit(); }

    @Test public void bootRegistersBackupAndReminderAlarms() {
        store(FOLLOWUPS, "[{'id':'a','date':'" + due(30) + "'}]");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(nextBackup(), at(27, 9)), alarms());
    }

    @Test public void backupAlarmWritesSnapshotIntoFolderAndSetsNextAlarm() throws Exception {
        File dir = tmp.newFolder();
        store(BACKUP_URI, DocumentsContract.buildDocumentUriUsingTree(pickedTree(dir), dir.getPath()).toString());
        schedule(context);
        fireNext();
        assertEquals(0, dir.list().length);
        assertEquals(List.of(nextBackup()), alarms());
        store(SNAPSHOT, "{\"patients\":[]}");
        fireNext();
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("CareFlow_OPD_Backup_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.json"));
        assertEquals("{\"patients\":[]}", Files.readString(files[0].toPath()));
        assertEquals(List.of(nextBackup()), alarms());
    }

    @Test public void remindersSetForValidFutureDatesOnlyAndOldListCancelled() {
        String first = "[{'id':'a','date':'" + due(10) + "'},{'id':'b','date':'" + due(-5) + "'},{'id':'c','date':''},{'id':'d','date':'2027-0x-01'},{'id':'e','date':'" + due(20) + "'}]";
        scheduleFollowupReminders(context, first);
        assertEquals(List.of(at(7, 9), at(17, 9)), alarms());
        store(FOLLOWUPS, first);
        scheduleFollowupReminders(context, "[{'id':'f','date':'" + due(40) + "'}]");
        assertEquals(List.of(at(37, 9)), alarms());
    }

    @Test public void reminderAlarmPostsNotificationAndRegistersStoredListAgain() throws Exception {
        scheduleFollowupReminders(context, "[{'id':'a','name':'Asha','date':'" + due(10) + "','phone':'98450'}]");
        // The records screen has since stored a list with a second entry.
        store(FOLLOWUPS, "[{'id':'a','date':'" + due(10) + "'},{'id':'b','date':'" + due(20) + "'}]");
        fireNext();
        List<Notification> posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        Bundle shown = posted.get(0).extras;
        String body = "Asha • Follow-up is scheduled for " + due(10) + ". This is your 3-day reminder.";
        assertEquals("CareFlow OPD • Follow-up Reminder", shown.getString(Notification.EXTRA_TITLE));
        assertEquals(body, shown.getString(Notification.EXTRA_TEXT));
        assertEquals(body + "\nPhone: 98450", shown.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(List.of(at(7, 9), at(17, 9)), alarms());
    }

    @Test public void launchSetsAlarmAndStoresPickedFolderOnce() throws Exception {
        File dir = tmp.newFolder(); Uri tree = pickedTree(dir);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of(nextBackup()), alarms());
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        String stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(BACKUP_URI, null);
        assertEquals(DocumentsContract.buildDocumentUriUsingTree(tree, dir.getPath()).toString(), stored);
        assertTrue(writeBackup(context, Uri.parse(stored), "{}"));
        assertEquals(1, dir.list().length);
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getNextStartedActivityForResult());
    }
}
