/*
 * Robolectric tests that drive the alarm screen reached from the settings tab. addDaily0930 starts
 * the app, clicks the alarm entry and builds AlarmList from the intent this fired. It then adds
 * one repeating alarm through the add dialog and returns the alarm ShadowAlarmManager has queued
 * next. The tests check the list row, that it survives activity recreation, and that it is deleted
 * together with its alarm. They also check what fired alarms notify and open, and that the trigger
 * time is 09:30 in the callee's zone rather than the phone's.
 */
package com.prirerio;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.prirerio.ui.AlarmList;
import com.prirerio.ui.Dialer;
import com.prirerio.ui.Setting;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Call alarms: added from the settings, set at the callee's time, going off into the dialer. */
public class AlarmTest extends AppTestBase {
    private ActivityController<AlarmList> screen;
    private ShadowAlarmManager alarms;

    private ScheduledAlarm addDaily0930() throws Exception {
        GcallMain main = startApp();
        // Tab index 1 holds the Setting activity; the cast fails if the tab order changes.
        main.getTabHost().setCurrentTab(1);
        Setting setting = (Setting) main.getCurrentActivity();
        // The click starts AlarmList through the application, so the intent is read from the
        // application's shadow.
        setting.onPreferenceTreeClick(setting.getPreferenceScreen(), setting.findPreference("alarm"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmList.class.getName(), started.getComponent().getClassName());
        // setup() runs the activity through create, start, resume and visible, so its list can be
        // clicked at once.
        screen = Robolectric.buildActivity(AlarmList.class, started).setup();
        add("+821012345678", "Kim");
        // Fetched after add(), so it sees the alarm just scheduled; later calls in the same test
        // reuse this field.
        alarms = shadowOf(context.getSystemService(AlarmManager.class));
        return alarms.peekNextScheduledAlarm();
    }

    private void add(String number, String name) {
        // List position 0 opens the add dialog, and stored alarms follow from position 1, which
        // row() reads.
        shadowOf(screen.get().getListView()).performItemClick(0);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        String[] typed = {number, name, "9", "30"};
        int[] ids = {R.id.alarm_number, R.id.alarm_name, R.id.alarm_hour, R.id.alarm_minute};
        // Types number, name, hour 9 and minute 30 into the fields, in the same order as ids.
        for (int i = 0; i < 4; i++) ((EditText) add.findViewById(ids[i])).setText(typed[i]);
        // Turns on repeating; the first test expects this to give a one-day interval.
        add.findViewById(R.id.alarm_repeat).performClick();
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work posted to the main thread, so the list and the scheduled alarm reflect the
        // saved entry.
        ShadowLooper.idleMainLooper();
    }

    private String row() {
        return screen.get().getListAdapter().getItem(1).toString();
    }

    @Test
    public void alarmAddedFromSettingsIsListedScheduledKeptAndDeleted() throws Exception {
        assertEquals(AlarmManager.INTERVAL_DAY, addDaily0930().interval);
        assertTrue(row(), row().startsWith("Kim +821012345678"));
        // recreate() builds a new activity instance, so reading the row again shows the alarm
        // outlives the old one.
        ListView list = screen.recreate().get().getListView();
        assertTrue(row(), row().startsWith("Kim +821012345678"));
        // Long-clicking row 1 asks for deletion. Confirming leaves only the add row, a count of 1,
        // and removes the scheduled alarm.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void alarmsGoOffTellWhomToCallAndTheOpenedOneFillsTheDialer() throws Exception {
        ScheduledAlarm first = addDaily0930();
        add("+821098765432", "Lee");
        alarms.fireAlarm(first);
        // Fires every other scheduled alarm, matched by its PendingIntent, so each stored alarm
        // goes off once.
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) if (!alarm.operation.equals(first.operation)) alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        // The notification id is the number's hashCode, so each callee's number gets its own
        // notification.
        Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getNotification("+821012345678".hashCode());
        assertEquals(context.getString(R.string.alarm_notify, "Kim", "+821012345678"), shadowOf(n).getContentText().toString());
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GcallMain.class.getName(), opened.getComponent().getClassName());
        // Opening the notification's intent must put the stored number into the dialer's digits
        // field.
        Dialer dialer = (Dialer) startApp(opened).getCurrentActivity();
        assertEquals("+821012345678", ((TextView) dialer.findViewById(R.id.digitsText)).getText().toString());
    }

    @Test
    public void alarmTimeIsTheCalleesCountryTime() throws Exception {
        TimeZone phone = TimeZone.getDefault();
        // With the phone at GMT-05:00, an alarm at 09:30 phone time would read 23:30 in GMT+09:00,
        // so the check below tells the two zones apart.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            Calendar there = Calendar.getInstance(TimeZone.getTimeZone("GMT+09:00"));
            there.setTimeInMillis(addDaily0930().triggerAtTime);
            assertEquals("09:30", String.format("%tR", there));
            // The first trigger must lie within the coming day, that is, the next 09:30 there, not
            // a past one or one a day later.
            long ahead = there.getTimeInMillis() - System.currentTimeMillis();
            assertTrue(ahead > 0 && ahead <= AlarmManager.INTERVAL_DAY);
        } finally {
            // Restores the default zone so later tests in the same JVM run in the phone's zone
            // again.
            TimeZone.setDefault(phone);
        }
    }
}
