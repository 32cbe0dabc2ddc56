/*
 * Keeps call alarms in a SQLite table and schedules each with AlarmManager. List row 0 is the add
 * item, and row n shows the alarm whose id is mIds[n-1]. Adding goes dialog, addAlarm (validate,
 * look up the country), insert, setAlarm, loadAlarms. Deleting cancels the PendingIntent built
 * with the same request code (the row id) and then removes the row. loadAlarms rebuilds mIds
 * together with the list rows, so the two stay aligned.
 */
package com.prirerio.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.prirerio.utils.AppPrefs;
import com.prirerio.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Call alarms: the first row adds one, a long press deletes one. The hour and minute are the time
 * in the callee's country; the alarm goes off at the matching phone time.
 */
public class AlarmList extends ListActivity {
	private static final String TABLE = "alarm";

	private SQLiteDatabase mDb;
	/**
	 * Row ids in list order after the add row; a list position maps to index position - 1.
	 */
	private ArrayList<Long> mIds = new ArrayList<Long>();

	/**
	 * Schema version 1; onUpgrade does nothing.
	 */
	private static class AlarmDb extends SQLiteOpenHelper {
		AlarmDb(Context context) {
			super(context, "alarm.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ AppPrefs.ALARM_PHONE_NUMBER + " TEXT, " + AppPrefs.ALARM_TO_NAME + " TEXT, "
					+ AppPrefs.ALARM_AREA + " TEXT, " + AppPrefs.ALARM_AREA_GMT + " TEXT, "
					+ AppPrefs.ALARM_HOUR + " INTEGER, " + AppPrefs.ALARM_MINUTE + " INTEGER, "
					+ AppPrefs.ALARM_REPEAT + " INTEGER, " + AppPrefs.ALARM_SOUND + " INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.alarm);
		mDb = new AlarmDb(this).getWritableDatabase();
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The add row does not react to a long press; returning false leaves the event
				// unconsumed.
				if (position == 0)
					return false;
				confirmDelete(mIds.get(position - 1));
				return true;
			}
		});
		loadAlarms();
	}

	@Override
	protected void onDestroy() {
		mDb.close();
		super.onDestroy();
	}

	/**
	 * The query is ordered by _id so that mIds and the rows match one to one. Each row reads "name
	 * number", a line break, then "area HH:MM", plus the daily label when repeating. Hour 7 and
	 * minute 5 show as "07:05".
	 */
	private void loadAlarms() {
		ArrayList<String> rows = new ArrayList<String>();
		rows.add(getString(R.string.alarm_add));
		mIds.clear();
		Cursor c = mDb.query(TABLE, null, null, null, null, null, "_id");
		while (c.moveToNext()) {
			mIds.add(c.getLong(c.getColumnIndex("_id")));
			String row = c.getString(c.getColumnIndex(AppPrefs.ALARM_TO_NAME)) + " "
					+ c.getString(c.getColumnIndex(AppPrefs.ALARM_PHONE_NUMBER)) + "\n"
					+ c.getString(c.getColumnIndex(AppPrefs.ALARM_AREA)) + " "
					+ String.format("%02d:%02d", c.getInt(c.getColumnIndex(AppPrefs.ALARM_HOUR)),
							c.getInt(c.getColumnIndex(AppPrefs.ALARM_MINUTE)));
			if (c.getInt(c.getColumnIndex(AppPrefs.ALARM_REPEAT)) != 0)
				row += " " + getString(R.string.alarm_daily);
			rows.add(row);
		}
		c.close();
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Only the add row reacts to a plain tap.
		if (position == 0)
			showAddDialog();
	}

	private void showAddDialog() {
		final View view = LayoutInflater.from(this).inflate(R.layout.alarm_add, null);
		new AlertDialog.Builder(this)
				.setTitle(R.string.alarm_add)
				.setView(view)
				.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addAlarm(view);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.show();
	}

	/**
	 * A non-numeric hour or minute becomes -1, so the single range check below rejects it too. An
	 * empty number or an hour of "24" shows the invalid toast, and nothing is saved.
	 */
	private void addAlarm(View view) {
		String number = ((EditText) view.findViewById(R.id.alarm_number)).getText().toString().trim();
		int hour, minute;
		try {
			hour = Integer.parseInt(((EditText) view.findViewById(R.id.alarm_hour)).getText().toString());
			minute = Integer.parseInt(((EditText) view.findViewById(R.id.alarm_minute)).getText().toString());
		} catch (NumberFormatException e) {
			hour = -1;
			minute = -1;
		}
		if (number.length() == 0 || hour < 0 || hour > 23 || minute < 0 || minute > 59) {
			Toast.makeText(this, R.string.alarm_invalid, Toast.LENGTH_LONG).show();
			return;
		}
		String area = "";
		String gmt = "";
		// Takes the country with the longest code prefix of the number. With no match, or no
		// country list loaded yet, area and GMT stay empty and setAlarm falls back to the phone's
		// time zone.
		CountryItem item = CountryContainer.getCountryItem(number,
				new AppPrefs(this).getPreferenceStringValue(AppPrefs.LOCALE));
		if (item != null) {
			area = item.getName();
			gmt = item.Gmt;
		}
		ContentValues values = new ContentValues();
		values.put(AppPrefs.ALARM_PHONE_NUMBER, number);
		values.put(AppPrefs.ALARM_TO_NAME, ((EditText) view.findViewById(R.id.alarm_name)).getText().toString());
		values.put(AppPrefs.ALARM_AREA, area);
		values.put(AppPrefs.ALARM_AREA_GMT, gmt);
		values.put(AppPrefs.ALARM_HOUR, hour);
		values.put(AppPrefs.ALARM_MINUTE, minute);
		values.put(AppPrefs.ALARM_REPEAT, ((CheckBox) view.findViewById(R.id.alarm_repeat)).isChecked() ? 1 : 0);
		values.put(AppPrefs.ALARM_SOUND, ((CheckBox) view.findViewById(R.id.alarm_sound)).isChecked() ? 1 : 0);
		long id = mDb.insert(TABLE, null, values);
		setAlarm(id, values);
		loadAlarms();
	}

	/**
	 * The request code is the row id cast to int, so cancel can rebuild a matching PendingIntent
	 * from the id alone. Extras do not count when PendingIntents are matched, which is why values
	 * may be null there. FLAG_UPDATE_CURRENT replaces the extras of an existing match.
	 */
	private PendingIntent alarmIntent(long id, ContentValues values) {
		Intent intent = new Intent(this, AlarmReceiver.class);
		if (values != null) {
			intent.putExtra(AppPrefs.ALARM_PHONE_NUMBER, values.getAsString(AppPrefs.ALARM_PHONE_NUMBER));
			intent.putExtra(AppPrefs.ALARM_TO_NAME, values.getAsString(AppPrefs.ALARM_TO_NAME));
			intent.putExtra(AppPrefs.ALARM_SOUND, values.getAsInteger(AppPrefs.ALARM_SOUND) != 0);
		}
		return PendingIntent.getBroadcast(this, (int) id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * A 5-character offset such as "+0900" becomes the zone "GMT+09:00"; any other length uses the
	 * device zone. Today's hour:minute in that zone is the first trigger, moved one day ahead if
	 * it is already due. For example, at 23:00 in that zone an 08:00 alarm first fires at 08:00
	 * the next day. A repeating alarm then recurs every INTERVAL_DAY.
	 */
	private void setAlarm(long id, ContentValues values) {
		String gmt = values.getAsString(AppPrefs.ALARM_AREA_GMT);
		TimeZone zone = TimeZone.getDefault();
		if (gmt.length() == 5)
			zone = TimeZone.getTimeZone("GMT" + gmt.substring(0, 3) + ":" + gmt.substring(3));
		Calendar cal = Calendar.getInstance(zone);
		cal.set(Calendar.HOUR_OF_DAY, values.getAsInteger(AppPrefs.ALARM_HOUR));
		cal.set(Calendar.MINUTE, values.getAsInteger(AppPrefs.ALARM_MINUTE));
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// "<=" sends an alarm set for the current minute to the next day as well.
		if (cal.getTimeInMillis() <= System.currentTimeMillis())
			cal.add(Calendar.DAY_OF_MONTH, 1);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		if (values.getAsInteger(AppPrefs.ALARM_REPEAT) != 0)
			am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					alarmIntent(id, values));
		else
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), alarmIntent(id, values));
	}

	private void confirmDelete(final long id) {
		new AlertDialog.Builder(this)
				.setMessage(R.string.alarm_delete)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent(id, null));
						mDb.delete(TABLE, "_id = ?", new String[] { String.valueOf(id) });
						loadAlarms();
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
	}
}
