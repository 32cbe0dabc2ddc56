/*
 * Starts the app and builds its two tabs: dialer and settings. Before the tabs are built it stores
 * the device id once, keeps any phone number handed in by the alarm notification and applies the
 * chosen language. It then listens for the broadcast command that closes the activity and loads
 * the roaming table into a static map on a background thread. The receiver registered in onCreate
 * is unregistered in onDestroy, so the two calls must stay paired.
 */
package com.prirerio;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.TabHost;

import com.prirerio.ui.ApplyLocale;
import com.prirerio.ui.Dialer;
import com.prirerio.ui.Setting;
import com.prirerio.utils.AppPrefs;
import com.prirerio.utils.HttpsClient;
import com.prirerio.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Launcher: the dialer and the settings as tabs, the roaming connect numbers, and the quit command.
 */
public class GcallMain extends TabActivity {
    private static final String THIS_FILE = "GcallMain";

    /* country ISO code -> roaming connect number */
    public static HashMap<String, String> mRoamingList;

    private AppPrefs mPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = new AppPrefs(this);
        String udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Only written while the stored id is empty, so the first id saved is kept on later
        // starts.
        if (mPrefs.getPreferenceStringValue(AppPrefs.USER_UDID_NUMBER).length() == 0 && udid != null)
            mPrefs.setPreferenceStringValue(AppPrefs.USER_UDID_NUMBER, udid);
        // AlarmReceiver puts the alarm's number in this extra; saving it under the same preference
        // key makes it the stored number.
        String alarmNumber = getIntent().getStringExtra(AppPrefs.SAVE_PHONE_NUMBER);
        if (alarmNumber != null)
            mPrefs.setPreferenceStringValue(AppPrefs.SAVE_PHONE_NUMBER, alarmNumber);
        // Runs before the tabs are built so that the getString labels below come from the chosen
        // language.
        ApplyLocale.apply(this, mPrefs.getPreferenceStringValue("locale_select"));

        TabHost tabHost = getTabHost();
        Intent dialer = new Intent(this, Dialer.class);
        // The last chosen country, kept in preferences, goes to the dialer tab as extras.
        dialer.putExtra("LastCountryCode", mPrefs.getPreferenceStringValue("last_country_code"));
        dialer.putExtra("LastCountryName", mPrefs.getPreferenceStringValue("last_country_name"));
        dialer.putExtra("LastCountryGmt", mPrefs.getPreferenceStringValue("last_country_gmt"));
        tabHost.addTab(tabHost.newTabSpec("dialer").setIndicator(getString(R.string.tab_dialer)).setContent(dialer));
        tabHost.addTab(tabHost.newTabSpec("setting").setIndicator(getString(R.string.tab_setting))
                .setContent(new Intent(this, Setting.class)));

        registerReceiver(gcallCommandReceiver, new IntentFilter("com.prirerio.COMMAND"));

        // Network access is not allowed on the main thread, so the roaming table is fetched on its
        // own thread.
        Thread t = new Thread() {
            public void run() {
                loadRoamingList();
            }
        };
        t.start();
    }

    /**
     * POSTs to url_roaming_info and reads the body as UTF-8. It expects a ROAMING_INFO array of
     * COUNTRY/NUMBER objects; a repeated COUNTRY keeps its last NUMBER. Any network or JSON error,
     * such as a missing key, is logged and leaves mRoamingList unchanged. The connection manager
     * is shut down in every case.
     */
    private void loadRoamingList() {
        HttpClient httpclient = new HttpsClient(this);
        HttpPost httppost = new HttpPost(mPrefs.getPreferenceStringValue("url_roaming_info"));
        try {
            httppost.setHeader("User-Agent", "GCALL/Android");
            HttpResponse response = httpclient.execute(httppost);
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "utf-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            JSONArray list = new JSONObject(sb.toString()).getJSONArray("ROAMING_INFO");
            HashMap<String, String> roaming = new HashMap<String, String>();
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                roaming.put(item.getString("COUNTRY"), item.getString("NUMBER"));
            }
            mRoamingList = roaming;
        } catch (Exception e) {
            Log.e(THIS_FILE, "ROAMING LIST", e);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Finishes this activity when the "commnad" extra equals QUIT in any letter case; other values
     * and a missing extra are ignored.
     */
    private BroadcastReceiver gcallCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("QUIT".equalsIgnoreCase(intent.getStringExtra("commnad"))) {
                finish();
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(gcallCommandReceiver);
        super.onDestroy();
    }
}
