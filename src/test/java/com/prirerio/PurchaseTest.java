package com.prirerio;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.prirerio.billing.BillingService;
import com.prirerio.ui.PurchaseActivity;
import com.prirerio.ui.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Charging through the app store from the settings of a phone abroad (bill code 3). */
public class PurchaseTest extends AppTestBase {
    private int balance;

    private String buyFirstItem() throws Exception {
        prefs.setPreferenceStringValue("user_phone_number", "01055554444");
        prefs.setPreferenceStringValue("roaming_select", "us");
        prefs.setPreferenceBooleanValue("oversea", true);
        GcallMain main = startApp();
        TextView shown = main.getCurrentActivity().findViewById(R.id.txt_remain_freecall);
        waitFor(() -> shown.getText().toString().startsWith("$"));
        balance = Integer.parseInt(shown.getText().toString().substring(1));
        main.getTabHost().setCurrentTab(1);
        Setting setting = (Setting) main.getCurrentActivity();
        setting.onPreferenceTreeClick(setting.getPreferenceScreen(), setting.findPreference("billing_select"));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), started.getComponent().getClassName());
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, started).setup().get();
        AlertDialog old = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(purchase.getListView()).performItemClick(0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void unpaidPurchaseIsNotMadeAndNothingCharged() throws Exception {
        String before = serviceLine("REQUEST /payment");
        assertEquals(context.getString(R.string.purchase_not_made), buyFirstItem());
        assertEquals(before, serviceLine("REQUEST /payment"));
    }

    @Test
    public void paidPurchaseIsReportedAndNewBalanceShown() throws Exception {
        BillingService.setPaidForTest(true);
        try {
            String message = buyFirstItem();
            assertEquals("REQUEST /payment_req_android.php?cid=01055554444&udid="
                    + prefs.getPreferenceStringValue("user_udid") + "&item=5", serviceLine("REQUEST /payment"));
            assertEquals(context.getString(R.string.purchase_done, "$" + (balance + 5)), message);
        } finally {
            BillingService.setPaidForTest(false);
        }
    }
}
