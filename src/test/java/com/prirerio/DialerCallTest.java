/*
 * Robolectric tests of placing calls from the Dialer tab against the local web service. start()
 * stores a caller number, clears the collected service output and opens the app; dial() types a
 * number and presses the call key. Results are read from three places: the latest alert dialog,
 * the next activity the application started, and the REQUEST lines the service printed.
 * FakeContacts serves the com.android.contacts authority from one in-memory SQLite table, so
 * picking and looking up contacts needs no device data.
 */
package com.prirerio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.prirerio.ui.Contacts;
import com.prirerio.ui.Dialer;
import com.prirerio.ui.PurchaseActivity;
import com.prirerio.ui.Setting;
import com.prirerio.ui.WebClient;

import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Placing calls from the dial screen: checks, the service's answers, offline, contacts, the dial broadcast. */
public class DialerCallTest extends AppTestBase {
    /**
     * MIME type of the phone number rows that FakeContacts holds.
     */
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private GcallMain main;
    private Dialer dialer;

    private void start(String cid) throws Exception {
        // The caller number the app sends; the first test shows that an empty value makes the call
        // key ask for verification.
        prefs.setPreferenceStringValue("user_phone_number", cid);
        // Cleared so that serviceLine only sees requests made during this test.
        synchronized (serviceLines) {
            serviceLines.clear();
        }
        main = startApp();
        dialer = (Dialer) main.getCurrentActivity();
        // Drops dialogs shown during startup, so dialog() waits for one raised by the test itself.
        ShadowAlertDialog.reset();
    }

    private void dial(String number) {
        // A long press on 0 resets the field to a lone +, then each remaining character is pressed
        // by its dial_<char> view id. For +12135551234 the keys are 1, 2, 1, 3, 5, 5, 5, 1, 2, 3,
        // 4.
        dialer.findViewById(R.id.dial_0).performLongClick();
        for (char c : number.substring(1).toCharArray()) {
            dialer.findViewById(dialer.getResources().getIdentifier("dial_" + c, "id", "com.prirerio")).performClick();
        }
        dialer.findViewById(R.id.dial_dial).performClick();
    }

    private String text(int id) {
        return ((TextView) dialer.findViewById(id)).getText().toString();
    }

    private AlertDialog dialog() throws Exception {
        // After it waits for a dialog, the shadow is reset, so the next call waits for a newer
        // dialog instead of returning this one again.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return d;
    }

    private String message() throws Exception {
        return shadowOf(dialog()).getMessage().toString();
    }

    private Intent started() throws Exception {
        Intent[] got = {null};
        // getNextStartedActivity removes the intent from the queue, so the array keeps the intent
        // the lambda took.
        waitFor(() -> (got[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return got[0];
    }

    private String called() throws Exception {
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Returns the number after the URI scheme, which is what the app asks the phone to dial.
        return call.getData().getSchemeSpecificPart();
    }

    private boolean sent(String path, String has) throws Exception {
        // String.valueOf turns a missing line into the text null, so the wait keeps polling until
        // the request appears. The second check gives the result after a timeout.
        waitFor(() -> String.valueOf(serviceLine("REQUEST " + path)).contains(has));
        return String.valueOf(serviceLine("REQUEST " + path)).contains(has);
    }

    @Test
    public void callKeyNeedsVerifiedNumberAndFullNumber() throws Exception {
        start("");
        dial("+12135551234");
        assertEquals(dialer.getString(R.string.need_auth_number_desc), message());
        prefs.setPreferenceStringValue("user_phone_number", "01012345678");
        // Both +82 and +821 draw the send_sms_warning dialog instead of a call.
        dial("+82");
        assertEquals(dialer.getString(R.string.send_sms_warning), message());
        dial("+821");
        assertEquals(dialer.getString(R.string.send_sms_warning), message());
    }

    @Test
    public void freeDestinationDialsConnectNumberAtOnce() throws Exception {
        start("01012345678");
        dial("+12135551234");
        assertEquals("0234501001", called());
        // The request carries the caller number and the destination without its plus sign.
        assertTrue(sent("/get_call_info.php", "?caller_id=01012345678&called_num=12135551234&"));
    }

    @Test
    public void billedDestinationAsksWithRateAndTalkTimeThenDials() throws Exception {
        start("01012345678");
        dial("+81355551234");
        AlertDialog ask = dialog();
        // msg_billed_call1 is formatted with a rate and a # marker in place of the talk time.
        // Quoting the whole text and reopening the quote around # turns only that marker into a
        // pattern for a positive integer with no leading zero: \Q..#..\E becomes
        // \Q..\E[1-9]\d*\Q..\E.
        String rate = Pattern.quote(dialer.getString(R.string.msg_billed_call1, "\u20a9120", "#"));
        assertTrue(shadowOf(ask).getMessage().toString().matches(rate.replace("#", "\\E[1-9]\\d*\\Q")));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("0234501081", called());
    }

    @Test
    public void noTalkTimeOffersPaymentPageOrPurchase() throws Exception {
        // A caller number for which the service reports no talk time, so the dialog offers to pay.
        start("01099998888");
        dial("+81355551234");
        AlertDialog charge = dialog();
        assertEquals(dialer.getString(R.string.msg_billed_call0, "\u20a9120"), shadowOf(charge).getMessage());
        charge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent page = started();
        assertEquals(WebClient.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("url").contains("/payment.php"));
        // Roaming in us with oversea on makes the same dialog's positive button open
        // PurchaseActivity instead of the payment page.
        prefs.setPreferenceStringValue("roaming_select", "us");
        prefs.setPreferenceBooleanValue("oversea", true);
        dial("+81355551234");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(PurchaseActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void serverErrorShowsFailureWithItsReason() throws Exception {
        start("01012345678");
        dial("+99123456");
        // The dialog adds the service's reason in parentheses on a new line.
        assertEquals(dialer.getString(R.string.fail_to_make_call) + "\n(unknown destination)", message());
    }

    @Test
    public void offlineDialsRoamingConnectNumberWithCalledNumber() throws Exception {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        // Mobile and Wi-Fi are both reported as disconnected before the app starts, so the call is
        // placed offline.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        start("01012345678");
        dial("+12135551234");
        // Offline, the app dials kr's roaming connect number, then a comma pause, the number
        // without its plus, and #.
        assertEquals(GcallMain.mRoamingList.get("kr") + ",12135551234#", called());
    }

    @Test
    public void pickedContactIsCalledAndKeepsItsDirectNumber() throws Exception {
        // Expected direct number: 070 followed by eight digits taken from the hash of
        // caller/callee; floorMod keeps the value non-negative. The second contact row holds this
        // number before the call.
        String direct = String.format("070%08d", Math.floorMod("01012345678/821022223333".hashCode(), 100000000));
        Robolectric.setupContentProvider(FakeContacts.class, "com.android.contacts");
        FakeContacts.db.execSQL("INSERT INTO data (raw_contact_id, display_name, mimetype, data1) VALUES (1, ?, ?, ?),"
                + " (2, ?, ?, ?)", new Object[] {"Kim", PHONE, "010-2222-3333", "Lee", PHONE, direct});
        start("01012345678");
        dialer.findViewById(R.id.dial_contact).performClick();
        Intent pick = started();
        // main is paused before the picker runs and resumed after the result is delivered; after
        // resume the dialer shows the picked contact.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
        Contacts contacts = Robolectric.buildActivity(Contacts.class, pick).setup().get();
        contacts.getListView().performItemClick(null, 0, 0);
        // Hands the picker's result to the dialer, the way the platform returns it from Contacts.
        shadowOf(dialer).receiveResult(pick, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
        // The picked number sets the country before resume; after resume the digits field shows
        // the contact's name instead of the number.
        assertEquals("+82 Korea", text(R.id.txt_country));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        assertEquals("Kim", text(R.id.digitsText));
        dialer.findViewById(R.id.dial_dial).performClick();
        // A picked contact is called through get_call_info_dc, with 010-2222-3333 sent in
        // international form as 821022223333.
        assertTrue(sent("/get_call_info_dc.php", "called_num=821022223333&"));
        dialog();
        // Only the called contact now matches the direct number. The other row that held it has
        // been removed, and a row has been added under raw contact 1, whose display_name insert()
        // copies.
        assertEquals("Kim", FakeContacts.namesOf(direct));
    }

    @Test
    public void switchesAndRoamingChangeWhatACallSends() throws Exception {
        // Set before start, so the app sees a kr SIM from launch.
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimCountryIso("kr");
        start("01012345678");
        // Tab 1 is the settings screen. Clicking the two switches turns recording and prepaid on,
        // which shows up as rec_stat=1 and prepaid=1.
        main.getTabHost().setCurrentTab(1);
        PreferenceScreen screen = ((Setting) main.getCurrentActivity()).getPreferenceScreen();
        screen.findPreference("recording").performClick(screen);
        screen.findPreference("prepaid").performClick(screen);
        main.getTabHost().setCurrentTab(0);
        dial("+12135551234");
        // A home call sends bill=0. With roaming country us the request goes to
        // get_call_info_roaming with bill=2, and with oversea on as well it sends bill=3.
        assertTrue(sent("/get_call_info.php", "&rec_stat=1&prepaid=1&bill=0&"));
        prefs.setPreferenceStringValue("roaming_select", "us");
        dial("+12135551234");
        assertTrue(sent("/get_call_info_roaming.php", "&bill=2&"));
        prefs.setPreferenceBooleanValue("oversea", true);
        dial("+12135551234");
        assertTrue(sent("/get_call_info_roaming.php", "&bill=3&"));
    }

    @Test
    public void dialBroadcastSetsNumberAndCountryAndCalls() throws Exception {
        start("01012345678");
        // The broadcast carries the number without a plus; the dialer adds +, derives the country
        // and places the call.
        context.sendBroadcast(new Intent(Dialer.ACTION_GCALL_DIAL).putExtra("dial", "DIAL")
                .putExtra("call_number", "12135551234"));
        assertEquals("0234501001", called());
        assertEquals("+12135551234", text(R.id.digitsText));
        assertEquals("+1 USA", text(R.id.txt_country));
    }

    /**
     * Content provider registered under the contacts authority. Its one table, data, is read both
     * by the app's queries and by the test's checks.
     */
    public static class FakeContacts extends ContentProvider {
        /**
         * Static so the test can insert and check rows directly; each onCreate replaces it with a
         * new empty database.
         */
        static SQLiteDatabase db;

        static String namesOf(String number) {
            String names = "";
            Cursor c = db.rawQuery("SELECT display_name, data1 FROM data", null);
            while (c.moveToNext()) if (PhoneNumberUtils.compare(number, c.getString(1))) names += c.getString(0);
            c.close();
            return names;
        }

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, display_name TEXT,"
                    + " mimetype TEXT, data1 TEXT, data2 INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every path other than phone_lookup goes straight to the table, with the caller's
            // projection, selection and sort.
            if (!uri.getPath().startsWith("/phone_lookup/")) {
                return db.query("data", projection, selection, args, null, null, sort);
            }
            // Phone lookup: the last path segment is the number, and the cursor gets one row with
            // the joined names, or none. addRow needs the projection to have exactly one column.
            MatrixCursor m = new MatrixCursor(projection);
            String name = namesOf(uri.getLastPathSegment());
            if (!name.isEmpty()) m.addRow(new Object[] {name});
            return m;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies display_name from an existing row with the same raw_contact_id.
            // stringForQuery throws if no such row exists.
            values.put("display_name", DatabaseUtils.stringForQuery(db, "SELECT display_name FROM data WHERE"
                    + " raw_contact_id=?", new String[] {values.getAsString("raw_contact_id")}));
            return ContentUris.withAppendedId(uri, db.insert("data", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes by the id at the end of the URI and ignores the selection.
            return db.delete("data", "_id=?", new String[] {uri.getLastPathSegment()});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
