package com.prirerio;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.TextView;

import com.prirerio.ui.AlarmList;
import com.prirerio.ui.ApplyLocale;
import com.prirerio.ui.PurchaseActivity;
import com.prirerio.ui.Setting;
import com.prirerio.ui.WebClient;
import com.prirerio.utils.AppPrefs;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab: summaries, number verification, pages, language, roaming and alarms. */
public class SettingTest extends AppTestBase {
    GcallMain main;
    Setting s;

    void open() throws Exception {
        main = startApp();
        main.getTabHost().setCurrentTab(1);
        s = (Setting) main.getCurrentActivity();
    }

    Preference pref(String key) {
        return s.getPreferenceScreen().findPreference(key);
    }

    static void is(Class<?> c, Intent i) {
        assertEquals(c.getName(), i.getComponent().getClassName());
    }

    Intent click(String key) {
        s.onPreferenceTreeClick(s.getPreferenceScreen(), pref(key));
        return shadowOf(s).getNextStartedActivity();
    }

    String message() {
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    void await(int id) throws Exception {
        waitFor(() -> message().equals(s.getString(id)));
        assertEquals(s.getString(id), message());
    }

    void pick(String key, int item) {
        pref(key).performClick(s.getPreferenceScreen());
        ShadowLooper.idleMainLooper();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    void enter(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.editTextDialogUserInput)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    String askCode(String number) throws Exception {
        click("my_phone_number");
        enter(number);
        waitFor(() -> {
            TextView l = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView1);
            return l != null && l.getText().equals(s.getString(R.string.confirm_number))
                    && String.valueOf(serviceLine("CODE ")).contains(" " + number + " ");
        });
        return serviceLine("CODE ").replaceAll(".* ", "");
    }

    @After
    public void english() {
        ApplyLocale.apply(context, "English");
    }

    @Test
    public void summariesShowVersionNumberAndRoamingCountry() throws Exception {
        open();
        assertTrue(pref("gcall_version").getSummary().toString().endsWith(" (" + AppPrefs.getShortVersion() + ")"));
        assertEquals(s.getString(R.string.need_auth_number), pref("my_phone_number").getSummary());
        assertEquals(s.getString(R.string.KR), pref("roaming_select").getSummary());
        prefs.setPreferenceStringValue("user_phone_number", "01012345678");
        main.getTabHost().setCurrentTab(0);
        main.getTabHost().setCurrentTab(1);
        assertEquals("01012345678", pref("my_phone_number").getSummary());
    }

    @Test
    public void numberIsStoredOnlyWithThePrintedCode() throws Exception {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        open();
        askCode("01077776660");
        assertTrue(serviceLine("CODE ").startsWith("CODE a1b2c3 01077776660 "));
        enter("1");
        await(R.string.apply_number_fail);
        assertEquals("", prefs.getPreferenceStringValue("user_phone_number"));
        enter(askCode("01077776666"));
        await(R.string.apply_number_ok);
        assertEquals("01077776666", prefs.getPreferenceStringValue("user_phone_number"));
        assertEquals("01077776666", pref("my_phone_number").getSummary());
    }

    @Test
    public void chargingAndDirectCallNeedVerifiedNumber() throws Exception {
        open();
        for (String key : new String[] {"billing_select", "directcall"}) {
            assertNull(click(key));
            await(R.string.need_auth_number_desc);
        }
        prefs.setPreferenceStringValue("user_phone_number", "01012345678");
        prefs.setPreferenceStringValue("user_udid", "u1");
        Intent i = click("billing_select");
        is(WebClient.class, i);
        assertTrue(i.getStringExtra("url").endsWith("?cid=01012345678&udid=u1&bill=0"));
        assertEquals(prefs.getPreferenceStringValue("url_directcall") + "?cid=01012345678&udid=u1",
                click("directcall").getStringExtra("url"));
        prefs.setPreferenceStringValue("roaming_select", "us");
        prefs.setPreferenceBooleanValue("oversea", true);
        is(PurchaseActivity.class, click("billing_select"));
    }

    @Test
    public void infoPagesOpenTheirUrlsInWebClient() throws Exception {
        open();
        prefs.setPreferenceStringValue("user_phone_number", "01012345678");
        String[][] pages = {{"gcall_notice", "url_notice", ""}, {"gcall_qna", "url_qna", "&cid=01012345678"},
                {"gcall_faq", "url_faq", ""}, {"gcall_help", "url_howto", ""}, {"gcall_info", "url_gcall_info", ""},
                {"gcall_rate", "url_rate_info", ""}, {"gcall_agreement", "url_terms", ""}};
        for (String[] p : pages) {
            Intent i = click(p[0]);
            is(WebClient.class, i);
            assertEquals(prefs.getPreferenceStringValue(p[1]) + p[2], i.getStringExtra("url"));
            assertEquals(pref(p[0]).getTitle(), i.getStringExtra("title"));
        }
    }

    @Test
    public void languageChoiceAppliesOnResume() throws Exception {
        open();
        String[] names = {"한국어", "English"}, titles = {"언어", "Language"};
        Instrumentation in = new Instrumentation();
        for (int item = 0; item < 2; item++) {
            pick("locale_select", item);
            Intent i = shadowOf(s).getNextStartedActivity();
            is(ApplyLocale.class, i);
            assertEquals(names[item], i.getStringExtra("LOCALE_NAME"));
            in.callActivityOnPause(main);
            Robolectric.buildActivity(ApplyLocale.class, i).setup();
            in.callActivityOnResume(main);
            assertEquals(titles[item], pref("locale_select").getTitle());
            TextView hint = startApp().getCurrentActivity().findViewById(R.id.txt_country);
            assertEquals(item == 0 ? "번호를 입력하거나 국가를 선택하세요" : "Enter a number or choose a country", hint.getText());
        }
    }

    @Test
    public void roamingChoiceRefreshesSummary() throws Exception {
        open();
        pick("roaming_select", 1);
        assertEquals(s.getString(R.string.USA), pref("roaming_select").getSummary());
    }

    @Test
    public void alarmOpensAlarmList() throws Exception {
        open();
        is(AlarmList.class, click("alarm"));
    }
}
