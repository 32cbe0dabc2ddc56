/*
 * Robolectric tests of the Dialer activity reached by starting GcallMain. They cover the balance
 * and points display and its refresh menu items, typing and deleting on the dial pad with tones
 * and country lookup, and choosing a country through CountryList and keeping it across restarts.
 * They also cover the SMS key, the background picture menu and the one-time notice page. Helpers
 * read a TextView's text, press keys in order, and take the next started intent from the activity
 * or else from the application.
 */
package com.prirerio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.ToneGenerator;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.prirerio.ui.CountryContainer;
import com.prirerio.ui.CountryList;
import com.prirerio.ui.Dialer;
import com.prirerio.ui.WebClient;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dial screen, from the app's start. */
public class DialerTest extends AppTestBase {
    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Dialer startDialer() throws Exception {
        return (Dialer) startApp().getCurrentActivity();
    }

    private void press(Dialer dialer, int... keys) {
        for (int key : keys) dialer.findViewById(key).performClick();
    }

    private Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Some screens are started through the application context, so both queues are checked,
        // the activity's first.
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void balanceAndPointsFollowClicksAndMenu() throws Exception {
        prefs.setPreferenceStringValue("user_phone_number", "01055554444");
        Dialer dialer = startDialer();
        // The balance arrives from the service in the background, so the test polls for the
        // expected text before asserting.
        waitFor(() -> text(dialer, R.id.txt_remain_freecall).equals("$20"));
        assertEquals("$20", text(dialer, R.id.txt_remain_freecall));
        // A long click switches the display to points, and the FREEPAID_REFRESH menu item switches
        // it back to balance.
        dialer.findViewById(R.id.layout_freecall_info).performLongClick();
        waitFor(() -> text(dialer, R.id.txt_remain_freecall).equals("$0"));
        assertEquals(dialer.getString(R.string.point_call), text(dialer, R.id.free_call_titile));
        shadowOf(dialer).clickMenuItem(Dialer.MENU_OPTION_FREEPAID_REFRESH);
        waitFor(() -> text(dialer, R.id.txt_remain_freecall).equals("$20"));
        assertEquals(dialer.getString(R.string.balance_call), text(dialer, R.id.free_call_titile));
        prefs.setPreferenceStringValue("user_phone_number", "01012345678");
        // After the caller number changes, a click fetches the amount again for the new number.
        dialer.findViewById(R.id.layout_freecall_info).performClick();
        waitFor(() -> text(dialer, R.id.txt_remain_freecall).equals("\u20a910000"));
        assertEquals("\u20a910000", text(dialer, R.id.txt_remain_freecall));
        prefs.setPreferenceStringValue("user_phone_number", "01000000000");
        // For this number the service fails, and the field shows fail_info instead of an amount.
        shadowOf(dialer).clickMenuItem(Dialer.MENU_OPTION_POINTCALL_REFRESH);
        waitFor(() -> text(dialer, R.id.txt_remain_freecall).equals(dialer.getString(R.string.fail_info)));
        assertEquals(dialer.getString(R.string.fail_info), text(dialer, R.id.txt_remain_freecall));
    }

    @Test
    public void dialPadTypesDeletesAndFindsTheCountry() throws Exception {
        Dialer dialer = startDialer();
        Thread.sleep(1000);
        // A 0 as the first key is rejected with the wrong_phone_number dialog.
        press(dialer, R.id.dial_0);
        assertEquals(dialer.getString(R.string.wrong_phone_number),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        press(dialer, R.id.dial_8, R.id.dial_1, R.id.dial_3);
        assertEquals("+813", text(dialer, R.id.digitsText));
        // Index 3 is the fourth tone played, after 0, 8 and 1, so the rejected 0 still played a
        // tone.
        assertEquals(ToneGenerator.TONE_DTMF_3, ShadowToneGenerator.getPlayedTones().get(3).type());
        // +813 resolves to the +81 entry, and the country time field is filled along with it.
        assertEquals("+81 Japan", text(dialer, R.id.txt_country));
        assertFalse(text(dialer, R.id.txt_country_time).isEmpty());
        // Each delete removes one character. Deleting back to + replaces the country with the
        // dial_msg_1 hint.
        press(dialer, R.id.dial_delete);
        assertEquals("+81", text(dialer, R.id.digitsText));
        press(dialer, R.id.dial_delete);
        assertEquals("+", text(dialer, R.id.digitsText));
        assertEquals(dialer.getString(R.string.dial_msg_1), text(dialer, R.id.txt_country));
        press(dialer, R.id.dial_4, R.id.dial_4, R.id.dial_5);
        // A long press on delete clears everything after the +.
        dialer.findViewById(R.id.dial_delete).performLongClick();
        assertEquals("+", text(dialer, R.id.digitsText));
        press(dialer, R.id.dial_1, R.id.dial_2);
        // A long press on 0 also resets to +, but leaves the country text empty rather than
        // showing the hint.
        dialer.findViewById(R.id.dial_0).performLongClick();
        assertEquals("+", text(dialer, R.id.digitsText));
        assertEquals("", text(dialer, R.id.txt_country));
    }

    @Test
    public void chosenCountrySetsCodeNameAndTimeAndComesBackOnTheNextStart() throws Exception {
        ActivityController<GcallMain> app = Robolectric.buildActivity(GcallMain.class).setup();
        // Waits only for the country list, because this test builds GcallMain itself instead of
        // calling startApp.
        waitFor(CountryContainer::isCompleteLoad);
        Dialer dialer = (Dialer) app.get().getCurrentActivity();
        press(dialer, R.id.select_country);
        Intent open = nextStarted(dialer);
        assertEquals(CountryList.class.getName(), open.getComponent().getClassName());
        CountryList list = Robolectric.buildActivity(CountryList.class, open).setup().get();
        int china = 0;
        while (!list.getListAdapter().getItem(china).toString().contains("China")) china++;
        list.getListView().performItemClick(null, china, china);
        ShadowActivity shadowList = shadowOf(list);
        assertEquals(Activity.RESULT_OK, shadowList.getResultCode());
        // The dialer receives the picker's result as if CountryList had returned to it.
        shadowOf(dialer).receiveResult(open, Activity.RESULT_OK, shadowList.getResultIntent());
        assertEquals("+86 China", text(dialer, R.id.txt_country));
        // The displayed time is the COUNTRY_TIME extra of that result.
        assertEquals(shadowList.getResultIntent().getStringExtra("COUNTRY_TIME"), text(dialer, R.id.txt_country_time));
        // Destroying the app and starting it again shows that both the country and its code come
        // back on the next start.
        app.pause().stop().destroy();
        Dialer again = startDialer();
        assertEquals("+86 China", text(again, R.id.txt_country));
        assertEquals("+86", text(again, R.id.digitsText));
    }

    @Test
    public void smsKeyOpensTheSmsAppFor00766AndTheNumber() throws Exception {
        Dialer dialer = startDialer();
        // Digits typed without a leading + go to the SMS app with 00766 in front, so 63215 becomes
        // 0076663215.
        press(dialer, R.id.dial_6, R.id.dial_3, R.id.dial_2, R.id.dial_1, R.id.dial_5, R.id.dial_sms);
        Intent sms = nextStarted(dialer);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("0076663215", sms.getStringExtra("address"));
    }

    @Test
    public void backgroundMenuSavesAndShowsAPictureAndGoesBackToDefault() throws Exception {
        // External storage is marked as mounted, so the file written below can be read from it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Dialer dialer = startDialer();
        shadowOf(dialer).clickMenuItem(Dialer.MENU_OPTION_BACKGROUND);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 starts a chooser for a picture; item 0 later returns to the default and sets
        // phone_background back to 0.
        shadowOf(options).clickOnItem(1);
        Intent chooser = nextStarted(dialer);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Writes a 4x4 PNG as tempPhoto.png in external storage, where the app reads the chosen
        // picture back.
        android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888).compress(
                android.graphics.Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "tempPhoto.png")));
        // Delivers a successful chooser result. The app stores the picture in the background, so
        // the test polls until phone_background becomes 1 before checking that the copy exists.
        shadowOf(dialer).receiveResult(chooser, Activity.RESULT_OK, new Intent("inline-data").putExtra("data", 1));
        waitFor(() -> "1".equals(prefs.getPreferenceStringValue("phone_background")));
        assertTrue(new File(dialer.getDir("images", 0), "user_background.png").exists());
        shadowOf(dialer).clickMenuItem(Dialer.MENU_OPTION_BACKGROUND);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("0", prefs.getPreferenceStringValue("phone_background"));
    }

    @Test
    public void noticePageOpensOnceOnResume() throws Exception {
        // With show_notice set, starting the dialer opens the notice page at url_notice_info and
        // clears the flag, so the page opens only once.
        prefs.setPreferenceBooleanValue("show_notice", true);
        Dialer dialer = startDialer();
        Intent notice = nextStarted(dialer);
        assertEquals(WebClient.class.getName(), notice.getComponent().getClassName());
        assertEquals(prefs.getPreferenceStringValue("url_notice_info"), notice.getStringExtra("url"));
        assertFalse(prefs.getPreferenceBooleanValue("show_notice"));
    }
}
