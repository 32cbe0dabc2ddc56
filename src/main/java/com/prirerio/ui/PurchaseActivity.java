/*
 * Lists the items of the purchase_items array. A tap asks BillingService to buy the item; if that
 * returns false, a failure message is shown. Otherwise a background thread reports the purchase
 * with requestPayment and posts the resulting text to msgHandler. msgHandler is created when the
 * activity is constructed, so it shows the dialog on the main thread.
 */
package com.prirerio.ui;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.prirerio.R;
import com.prirerio.billing.BillingService;
import com.prirerio.utils.AppPrefs;
import com.prirerio.utils.HttpsClient;
import com.prirerio.utils.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Charge items bought through the app store; a paid purchase is reported to url_payment, which
 * adds it to the balance.
 */
public class PurchaseActivity extends ListActivity {
	private static final String THIS_FILE = "PurchaseActivity";

	private AppPrefs mPrefs;

	/**
	 * msg.obj is always the String to show as the dialog message.
	 */
	private Handler msgHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AlertDialog.Builder msgDialog = new AlertDialog.Builder(PurchaseActivity.this);
			msgDialog.setTitle(R.string.prepaid_charging);
			msgDialog.setMessage((String) msg.obj);
			msgDialog.setNegativeButton(R.string.confirm, null);
			msgDialog.show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPrefs = new AppPrefs(this);
		setTitle(R.string.prepaid_charging);
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.purchase_items)));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final String item = (String) getListAdapter().getItem(position);
		// The displayed item text itself is what is passed to the purchase call and then to the
		// server.
		if (!BillingService.purchase(item)) {
			msgHandler.sendMessage(msgHandler.obtainMessage(0, getString(R.string.purchase_not_made)));
			return;
		}
		new Thread() {
			@Override
			public void run() {
				msgHandler.sendMessage(msgHandler.obtainMessage(0, requestPayment(item)));
			}
		}.start();
	}

	/**
	 * Sends a POST with the cid, udid and item query parameters, taken from the user_phone_number
	 * and user_udid preferences. If RES_CODE is "0", it returns the purchase_done text with the
	 * new balance; otherwise, or on any error, it returns purchase_fail.
	 */
	private String requestPayment(String item) {
		String urlString = String.format("%s?cid=%s&udid=%s&item=%s",
				mPrefs.getPreferenceStringValue("url_payment"),
				mPrefs.getPreferenceStringValue("user_phone_number"),
				mPrefs.getPreferenceStringValue("user_udid"), item);
		Log.d(THIS_FILE, "PAYMENT URL=" + urlString);
		HttpClient httpclient = new HttpsClient(this);
		try {
			HttpPost httppost = new HttpPost(urlString);
			httppost.setHeader("User-Agent", "GCALL/Android");
			HttpResponse response = httpclient.execute(httppost);
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			br.close();

			JSONObject jObject = new JSONObject(sb.toString());
			if (jObject.getJSONObject("RESPONSE").getString("RES_CODE").equalsIgnoreCase("0")) {
				JSONObject balanceObject = jObject.getJSONObject("BALANCE_INFO");
				String currency = balanceObject.getString("CURRENCY");
				// CURRENCY "us" gives "$" and "cn" gives "元", in any letter case; any other value
				// gives the won sign. CURRENCY "US" with BALANCE "12.50" shows "$12.50".
				if (currency.equalsIgnoreCase("us"))
					currency = "$";
				else if (currency.equalsIgnoreCase("cn"))
					currency = "元";
				else
					currency = "\u20a9";
				return getString(R.string.purchase_done, currency + balanceObject.getString("BALANCE"));
			}
		} catch (Exception e) {
			Log.e(THIS_FILE, "PAYMENT", e);
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
		return getString(R.string.purchase_fail);
	}
}
