/*
 * Drives a settings screen built from a preference XML resource. It fills summaries from stored
 * preferences and telephony data, sends preference taps to other activities or in-app web pages,
 * and runs a two-step phone number check against two server endpoints. In that check,
 * RequestPhoneNumber takes a number and ProcessPhoneNumber posts it from a worker thread; a
 * RES_CODE of "0" sends ALERT_CONFIRM, which opens ConfirmPhoneNumber, and
 * ProcessConfirmPhoneNumber posts the code; success sends ALERT_UPDATE, and UpdatePhoneNumber
 * stores the number. Worker threads never touch views: they post messages to msgHandler, which
 * builds dialogs and toasts on the thread that created it. AuthPhoneNumber holds the number
 * between the first success and the store step.
 */
package com.prirerio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prirerio.R;
import com.prirerio.utils.AppPrefs;
import com.prirerio.utils.HttpsClient;
import com.prirerio.utils.Log;
import com.prirerio.widgets.SbListPreference;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Settings activity on top of GenericPrefs; it implements OnItemSelectListener so the locale list
 * reports picks through onTrigger, while the roaming list uses its own anonymous listener.
 */
public class Setting extends GenericPrefs implements
		SbListPreference.OnItemSelectListener {

	/**
	 * Authentication phone number
	 */
	private String AuthPhoneNumber = "";

	/**
	 * Tag for log
	 */
	private static final String THIS_FILE = "GCALL-SETTING";
	
	/**
	 * Progress dialog
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * CALL ACTIVITYS
	 */
	private static final int SELECT_PICTURE = 1;
	/**
	 * Request code for onActivityResult; its case there only breaks, so a result for it is
	 * ignored.
	 */
	private static final int SET_RINGTONE = 2;
	private static final int CHANGE_LOCALE = 3;
	/**
	 * Name of the crop output file, created in the root of external storage by getTempFile.
	 */
	private static final String TEMP_PHOTO_FILE = "tempPhoto.png";
	/**
	 * Name of the saved background PNG inside the app's private "images" directory.
	 */
	private static final String USER_PHOTO_FILE = "user_background.png";
	
	/**
	 * Message ID
	 */
	private static final int ALERT_DIALOG = 1;
	/**
	 * For ALERT_PROGRESS_START, arg1 and arg2 must hold string resource ids for the title and
	 * message, because the handler resolves both with getString.
	 */
	private static final int ALERT_PROGRESS_START = 2;
	private static final int ALERT_PROGRESS_END = 3;
	private static final int ALERT_MESSAGE = 4;
	private static final int ALERT_CONFIRM = 5;
	private static final int ALERT_UPDATE = 6;

	/**
	 * Locale value applied by LoadLocale on each onResume; seeded from the stored locale_select in
	 * onCreate and replaced by every pick in onTrigger.
	 */
	private String mChangeLocale;

	/**
	 * Context for dialog
	 */
	private Context mContext;
	
	/**
	 * Preference object
	 */
	private AppPrefs mPrefs;

	/**
	 * Alert dialog handler
	 */
	private Handler msgHandler = new Handler() {
		// A Handler built without a Looper is bound to the thread that creates it, here the one
		// that constructs the activity, so all dialog work below runs there even when the message
		// comes from a worker thread.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Uses msg.obj as the text when set; otherwise arg1 is passed to setMessage as a
			// string resource id.
			case ALERT_DIALOG: {
				AlertDialog.Builder msgDialog = new AlertDialog.Builder(
						Setting.this);
				msgDialog.setTitle("GCALL");
				if (msg.obj != null)
					msgDialog.setMessage((String) msg.obj);
				else
					msgDialog.setMessage(msg.arg1);
				msgDialog.setIcon(R.drawable.icon);
				msgDialog.setNegativeButton(
						mContext.getResources().getString(R.string.confirm),
						null);
				msgDialog.show();
			}
				break;
			case ALERT_PROGRESS_START:
				// The created dialog is kept in progressDialog so a later ALERT_PROGRESS_END can
				// dismiss that same instance.
				progressDialog = ProgressDialog.show(mContext, mContext
						.getResources().getString(msg.arg1), mContext
						.getResources().getString(msg.arg2), false);
				progressDialog.show();
				break;
			case ALERT_PROGRESS_END:
				// An END with no dialog, or one already closed, does nothing, so worker threads
				// can send it on every path.
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
				break;
			case ALERT_MESSAGE:
				if (msg.obj != null) {
					Toast.makeText(mContext, (String) msg.obj,
							Toast.LENGTH_LONG).show();
				} else {
					// An arg1 of 0 means no resource id, and no toast is shown.
					if (msg.arg1 != 0)
						Toast.makeText(mContext, msg.arg1, Toast.LENGTH_LONG)
								.show();
				}
				break;
			case ALERT_CONFIRM:
				// Second step of the number check: opens the dialog that asks for the received
				// code.
				ConfirmPhoneNumber();
				break;
			case ALERT_UPDATE:
				// Writes AuthPhoneNumber into the stored preferences and the summary.
				UpdatePhoneNumber();
				break;
			default:
				break;
			}
		}
	};

	private String getMyPhoneNumber() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// May be null or empty when the SIM does not expose its number; onPreferenceTreeClick
		// checks for both.
		return mTelephonyMgr.getLine1Number();
	}

	private String getMyPhoneCountry() {
		// A non-empty roaming_select preference takes priority over the network country; for
		// example a stored "us" is returned as is, and an empty value falls back to the ISO code
		// of the current network.
		String roaming_code = mPrefs.getPreferenceStringValue("roaming_select");
		if (roaming_code != null && roaming_code.length() > 0) {
			Log.d(THIS_FILE, "ROAMING : " + roaming_code + " (FIX)");
		} else {
			TelephonyManager mTelephonyMgr;
			mTelephonyMgr = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			roaming_code = mTelephonyMgr.getNetworkCountryIso();
			Log.d(THIS_FILE, "ROAMING : " + roaming_code);
		}
		return roaming_code;
	}

	private String getSIMCountry() {
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		// ISO code from the SIM, unlike getMyPhoneCountry, which uses the network or the user's
		// override.
		String sim_code = mTelephonyMgr.getSimCountryIso();
		Log.d(THIS_FILE, "SIM : " + sim_code);
		return sim_code;
	}

	/**
	 * True for any country code except "kr" (compared ignoring case); a null code counts as not
	 * roaming.
	 */
	private Boolean isRoaming() {
		String country = getMyPhoneCountry();
		if (country == null)
			return false;
		if (country.equalsIgnoreCase("kr"))
			return false;
		return true;
	}

	private Boolean isOverSeas() {
		// The "oversea" preference set to true forces true; otherwise the result depends only on
		// the SIM country not being "kr".
		Boolean b = mPrefs.getPreferenceBooleanValue("oversea");
		if (b == true)
			return true;
		String country = getSIMCountry();
		if (country == null)
			return false;
		if (country.equalsIgnoreCase("kr"))
			return false;
		return true;
	}

	/**
	 * Starts at 0, or 1 when bill is true, and a roaming result replaces either with 3 or 2.
	 * Example: bill true, network "jp", SIM "kr", oversea off gives isRoaming true and isOverSeas
	 * false, so 2; bill true on a "kr" network gives 1.
	 */
	private Integer getBillCode(Boolean bill) {
		Integer code = 0;
		if (bill)
			code = 1;
		if (isRoaming()) {
			if (isOverSeas())
				code = 3;
			else
				code = 2;
		}
		return code;
	}

	/**
	 * Turns the country code into a localized display name; the three codes "uk", "Unk" and "gb"
	 * all map to R.string.UK, codes not listed come back unchanged (for example "fr"), and null
	 * becomes "".
	 */
	private String getRoamingName() {
		String country = getMyPhoneCountry();
		if (country == null) {
			country = "";
		} else {
			if (country.equalsIgnoreCase("kr")) {
				country = getResources().getString(R.string.KR);
			} else if (country.equalsIgnoreCase("us")) {
				country = getResources().getString(R.string.USA);
			} else if (country.equalsIgnoreCase("cn")) {
				country = getResources().getString(R.string.CHINA);
			} else if (country.equalsIgnoreCase("jp")) {
				country = getResources().getString(R.string.JAPAN);
			} else if (country.equalsIgnoreCase("uk")) {
				country = getResources().getString(R.string.UK);
			} else if (country.equalsIgnoreCase("Unk")) {
				country = getResources().getString(R.string.UK);
			} else if (country.equalsIgnoreCase("gb")) {
				country = getResources().getString(R.string.UK);
			}

		}
		return country;
	}

	@Override
	protected void beforeBuildPrefs() {
		super.beforeBuildPrefs();
	}

	@Override
	protected void afterBuildPrefs() {
		super.afterBuildPrefs();
	}

	/**
	 * Resource that the base class inflates into the preference screen that every findPreference
	 * call here searches.
	 */
	@Override
	protected int getXmlPreferences() {
		return R.xml.prefs_settings;
	}

	/**
	 * Left empty because summaries are set directly in onCreate, LoadLocale and the roaming
	 * listener.
	 */
	@Override
	protected void updateDescriptions() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Clearing the menu and returning true shows an options menu with no items.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu != null)
			menu.clear();

		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
	}

	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mContext and mPrefs are set right after the base setup because the lookups below and
		// every msgHandler case use them.
		super.onCreate(savedInstanceState);
		mContext = this;
		mPrefs = new AppPrefs(this);
		getWindow().setBackgroundDrawableResource(
				android.R.color.background_dark);
		Preference prefs;

		// The keys looked up here without a null check must exist in the XML screen, or the next
		// call throws NullPointerException.
		prefs = getPreferenceScreen().findPreference("gcall_version");
		prefs.setSummary(getResources().getString(R.string.app_name) + " "
				+ getResources().getString(R.string.gcall_version) + " ("
				+ AppPrefs.getShortVersion() + ")");

		// The cast requires locale_select to be declared as an SbListPreference in the XML.
		SbListPreference localePref = (SbListPreference) getPreferenceScreen()
				.findPreference("locale_select");
		localePref.setOnItemSelectListener(this);

		String myPhoneNumber = mPrefs
				.getPreferenceStringValue("user_phone_number");
		// A missing or empty stored number shows the "needs authentication" text as the summary
		// instead.
		if (myPhoneNumber == null || myPhoneNumber.length() == 0) {
			myPhoneNumber = getResources().getString(R.string.need_auth_number);
		}
		getPreferenceScreen().findPreference("my_phone_number").setSummary(
				myPhoneNumber);

		prefs = getPreferenceScreen().findPreference("roaming_select");
		prefs.setSummary(getRoamingName());
		SbListPreference roamingPref = (SbListPreference) prefs;
		// The summary is recomputed on each pick because getRoamingName reads roaming_select back
		// through getMyPhoneCountry.
		roamingPref
				.setOnItemSelectListener(new SbListPreference.OnItemSelectListener() {
					@Override
					public void onTrigger(String value) {
						Preference prefs = getPreferenceScreen()
								.findPreference("roaming_select");
						prefs.setSummary(getRoamingName());
					}
				});

		// Seeding with the stored value makes the first onResume reapply the saved locale.
		mChangeLocale = mPrefs.getPreferenceStringValue("locale_select");
	}

	private void LoadLocale(String locale_value) {
		Preference prefs;
		// After the locale changes, each title and summary below is set again from resources,
		// because the texts already on screen were resolved under the previous locale.
		ApplyLocale.apply(this, locale_value);

		prefs = getPreferenceScreen().findPreference("my_phone_number");
		prefs.setTitle(R.string.my_phone_number);
		String myPhoneNumber = mPrefs
				.getPreferenceStringValue("user_phone_number");
		if (myPhoneNumber == null || myPhoneNumber.length() == 0) {
			myPhoneNumber = getResources().getString(R.string.need_auth_number);
		}
		prefs.setSummary(myPhoneNumber);

		prefs = getPreferenceScreen().findPreference("recording");
		prefs.setTitle(R.string.recording);
		prefs.setSummary(R.string.recording_desc);

		prefs = getPreferenceScreen().findPreference("prepaid");
		prefs.setTitle(R.string.prepaid);
		prefs.setSummary(R.string.prepaid_desc);

		prefs = getPreferenceScreen().findPreference("locale_select");
		prefs.setTitle(R.string.locale_select);
		prefs.setSummary(R.string.locale_select_desc);

		prefs = getPreferenceScreen().findPreference("roaming_select");
		prefs.setTitle(R.string.roaming_call);
		prefs.setSummary(getRoamingName());

		// Only oversea and tbserver are null-checked, so these two keys may be missing from the
		// XML; the others must exist.
		prefs = getPreferenceScreen().findPreference("oversea");
		if (prefs != null) {
			prefs.setTitle(R.string.oversea_select);
			prefs.setSummary(R.string.oversea_select_desc);
		}

		prefs = getPreferenceScreen().findPreference("tbserver");
		if (prefs != null) {
			prefs.setTitle(R.string.tbserver_select);
			prefs.setSummary(R.string.tbserver_select_desc);
		}

		prefs = getPreferenceScreen().findPreference("directcall");
		prefs.setTitle(R.string.directcall);
		prefs.setSummary(R.string.directcall_desc);

		prefs = getPreferenceScreen().findPreference("billing_select");
		prefs.setTitle(R.string.billing_select);
		prefs.setSummary(R.string.billing_select_desc);

		prefs = getPreferenceScreen().findPreference("alarm");
		prefs.setTitle(R.string.alarm);
		prefs.setSummary(R.string.alarm_desc);

		prefs = getPreferenceScreen().findPreference("gcall_info");
		prefs.setTitle(R.string.gcall_info);
		prefs.setSummary(R.string.gcall_info_desc);

		prefs = getPreferenceScreen().findPreference("gcall_help");
		prefs.setTitle(R.string.gcall_help);
		prefs.setSummary(R.string.gcall_help_desc);

		prefs = getPreferenceScreen().findPreference("gcall_notice");
		prefs.setTitle(R.string.gcall_notice);
		prefs.setSummary(R.string.gcall_notice_desc);

		prefs = getPreferenceScreen().findPreference("gcall_faq");
		prefs.setTitle(R.string.gcall_faq);
		prefs.setSummary(R.string.gcall_faq_desc);

		prefs = getPreferenceScreen().findPreference("gcall_qna");
		prefs.setTitle(R.string.gcall_qna);
		prefs.setSummary(R.string.gcall_qna_desc);

		prefs = getPreferenceScreen().findPreference("gcall_rate");
		prefs.setTitle(R.string.gcall_rate);
		prefs.setSummary(R.string.gcall_rate_desc);

		prefs = getPreferenceScreen().findPreference("gcall_agreement");
		prefs.setTitle(R.string.gcall_agreement);
		prefs.setSummary(R.string.gcall_agreement_desc);

		prefs = getPreferenceScreen().findPreference("gcall_version");
		prefs.setTitle(R.string.gcall_version);
		prefs.setSummary("GCall "
				+ getResources().getString(R.string.gcall_version) + " ("
				+ AppPrefs.getShortVersion() + ")");

		// Category headers are refreshed too; they take titles only.
		getPreferenceScreen().findPreference("prefs_setting").setTitle(
				R.string.prefs_setting);
		getPreferenceScreen().findPreference("prefs_alarm").setTitle(
				R.string.prefs_alarm);
		getPreferenceScreen().findPreference("prefs_customer").setTitle(
				R.string.prefs_customer);
	}

	@Override
	public void onTrigger(String value) {
		// Example: if locale_select is stored as "en" and "EN" is picked, the values match
		// ignoring case and ApplyLocale is started with LOCALE_NAME "EN"; for any other pick only
		// mChangeLocale changes, and onResume then applies it through LoadLocale.
		Log.i("Setting", "value=" + value);
		mChangeLocale = value;
		if (mPrefs.getPreferenceStringValue("locale_select").equalsIgnoreCase(
				mChangeLocale)) {
			Intent intent = new Intent(Setting.this, ApplyLocale.class);
			intent.putExtra("LOCALE_NAME", mChangeLocale);
			startActivity(intent);
		}
	}

	/**
	 * Dispatches on the preference key, ignoring case, and returns true for every key, so the base
	 * class never handles a tap itself.
	 */
	@Override
	public boolean onPreferenceTreeClick(
			PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();

		Intent intent;
		Resources res = getResources();
		if (key.equalsIgnoreCase("alarm")) {
			intent = new Intent(Setting.this, AlarmList.class);
			startActivity(intent);
		} else if (key.equalsIgnoreCase("my_phone_number")) {
			// The number dialog opens only when telephony reports no line number; if the SIM
			// supplies one, the tap does nothing.
			String number = getMyPhoneNumber();
			if (number == null || number.length() == 0) {
				RequestPhoneNumber();
			}
		} else if (key.equalsIgnoreCase("locale")) {
		} else if (key.equalsIgnoreCase("billing_select")) {

			// Billing needs a stored, checked number; without one an info dialog with a no-op
			// confirm button is shown.
			String cid = mPrefs.getPreferenceStringValue("user_phone_number");
			if (cid == null || cid.length() == 0) {
				AlertDialog msgDialog = new AlertDialog.Builder(Setting.this)
						.create();
				msgDialog.setMessage(res
						.getString(R.string.need_auth_number_desc));
				msgDialog.setButton(res.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				msgDialog.show();
			} else {
				boolean is_bill = mPrefs.getPreferenceBooleanValue("is_bill");
				// Bill code 3 opens PurchaseActivity; codes 0 to 2 open the payment page with cid,
				// udid and bill as query parameters, for example
				// "...payment.php?cid=123&udid=abc&bill=1".
				Integer bill = getBillCode(is_bill);
				if (bill == 3) {
					intent = new Intent(Setting.this, PurchaseActivity.class);
					startActivity(intent);
				} else {
					String udid = mPrefs.getPreferenceStringValue("user_udid");
					String url = "https://203.0.113.168/mcash/payment.php";
					url += "?cid=" + cid + "&udid=" + udid + "&bill=" + bill;
					intent = new Intent(Setting.this, WebClient.class);
					intent.putExtra("url", url);
					intent.putExtra("title",
							res.getString(R.string.prepaid_charging));
					intent.putExtra("button", res.getString(R.string.back));
					Log.d(THIS_FILE, "PAYMENT : " + url);
					startActivity(intent);
				}
			}
		} else if (key.equalsIgnoreCase("directcall")) {
			String cid = mPrefs.getPreferenceStringValue("user_phone_number");
			if (cid == null || cid.length() == 0) {
				AlertDialog msgDialog = new AlertDialog.Builder(Setting.this)
						.create();
				msgDialog.setMessage(res
						.getString(R.string.need_auth_number_desc));
				msgDialog.setButton(res.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				msgDialog.show();
			} else {
				// url_directcall is used as a base URL without a query, since "?" is appended
				// here.
				String udid = mPrefs.getPreferenceStringValue("user_udid");
				String url = mPrefs.getPreferenceStringValue("url_directcall");
				url = url + "?cid=" + cid + "&udid=" + udid;
				intent = new Intent(Setting.this, WebClient.class);
				intent.putExtra("url", url);
				intent.putExtra("title", res.getString(R.string.directcall));
				intent.putExtra("button", res.getString(R.string.back));
				startActivity(intent);
			}
		} else if (key.equalsIgnoreCase("gcall_notice")) {
			// Each web page entry passes the same three extras to WebClient: url, title and a back
			// button label.
			intent = new Intent(Setting.this, WebClient.class);
			intent.putExtra("url",
					mPrefs.getPreferenceStringValue("url_notice"));
			intent.putExtra("title", res.getString(R.string.gcall_notice));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		} else if (key.equalsIgnoreCase("gcall_qna")) {
			String cid = mPrefs.getPreferenceStringValue("user_phone_number");
			String url = mPrefs.getPreferenceStringValue("url_qna");
			// Appends with "&", so url_qna must already carry a query string, unlike
			// url_directcall.
			url = url + "&cid=" + cid;
			intent = new Intent(Setting.this, WebClient.class);
			intent.putExtra("url", url);
			intent.putExtra("title", res.getString(R.string.gcall_qna));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		} else if (key.equalsIgnoreCase("gcall_faq")) {
			intent = new Intent(Setting.this, WebClient.class);
			intent.putExtra("url", mPrefs.getPreferenceStringValue("url_faq"));
			intent.putExtra("title", res.getString(R.string.gcall_faq));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		} else if (key.equalsIgnoreCase("gcall_help")) {
			intent = new Intent(Setting.this, WebClient.class);
			intent.putExtra("url",
					mPrefs.getPreferenceStringValue("url_howto"));
			intent.putExtra("title", res.getString(R.string.gcall_help));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		} else if (key.equalsIgnoreCase("gcall_info")) {
			intent = new Intent(Setting.this, WebClient.class);
			intent.putExtra("url",
					mPrefs.getPreferenceStringValue("url_gcall_info"));
			intent.putExtra("title", res.getString(R.string.gcall_info));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		} else if (key.equalsIgnoreCase("gcall_rate")) {
			intent = new Intent(Setting.this, WebClient.class);
			intent.putExtra("url",
					mPrefs.getPreferenceStringValue("url_rate_info"));
			intent.putExtra("title", res.getString(R.string.gcall_rate));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		} else if (key.equalsIgnoreCase("gcall_agreement")) {
			intent = new Intent(Setting.this, WebClient.class);
			intent.putExtra("url", mPrefs.getPreferenceStringValue("url_terms"));
			intent.putExtra("title", res.getString(R.string.gcall_agreement));
			intent.putExtra("button", res.getString(R.string.back));
			startActivity(intent);
		}

		return true;
	}

	private void selectBackground() {
		try {
			final Resources res = this.getContext().getResources();
			// A null URI means external storage is not mounted, so the user sees the no-SD-card
			// dialog and no picker opens.
			Uri temUri = getTempUri();
			if (temUri == null) {
				AlertDialog msgDialog = new AlertDialog.Builder(Setting.this)
						.create();
				msgDialog.setMessage(res.getString(R.string.no_sd_card));
				msgDialog.setButton(res.getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						});
				msgDialog.show();
			} else {

				DisplayMetrics metrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(metrics);

				// Crop size is the full display width by the height minus 110 dp in pixels,
				// rounded; for example density 2.0 and height 1280 give 110*2+0.5 = 220.5, cast to
				// 220, so 1060.
				int width = getWindowManager().getDefaultDisplay().getWidth();
				int height = getWindowManager().getDefaultDisplay().getHeight()
						- (int) (110 * metrics.density + 0.5f);

				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				// These extras ask the picker to crop to that size and write the result to temUri;
				// return-data false means the image comes back through the file, not the result
				// intent.
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", width);
				intent.putExtra("aspectY", height);
				intent.putExtra("outputX", width);
				intent.putExtra("outputY", height);
				intent.putExtra("scale", true);
				intent.putExtra("return-data", false);

				intent.putExtra("output", temUri);
				intent.putExtra("outputFormat",
						Bitmap.CompressFormat.PNG.toString());

				intent.putExtra("noFaceDetection", false); // 얼굴인식 여부

				// Intent extras are keyed, so this "PNG" value replaces the outputFormat set
				// above.
				intent.putExtra("outputFormat", "PNG");
				try {
					// If no activity can take the chooser, the exception is caught and the tap has
					// no visible effect.
					startActivityForResult(Intent.createChooser(intent,
							res.getString(R.string.opt_menu_background)),
							SELECT_PICTURE);
				} catch (ActivityNotFoundException ex) {
				}
			}

		} catch (Exception e) {

		}
	}

	/**
	 * Writes the bitmap as PNG into file_name in the private "images" directory and returns
	 * compress's result; an IOException gives false.
	 */
	private boolean saveAsFile(String src, String file_name, BitmapDrawable dbmp) {
		String copyPath = "images";
		Bitmap bmp = dbmp.getBitmap();
		try {
			// getDir with MODE_PRIVATE gives a private directory under the app's data, created if
			// missing.
			File directory = getDir(copyPath, MODE_PRIVATE);
			File file = new File(directory, file_name);

			OutputStream os = new FileOutputStream(file);

			// PNG is lossless, so the quality value 100 has no effect on the output.
			boolean saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			return saved;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns a file URI for the temp crop target, or null when storage is unavailable and
	 * getTempFile gives null.
	 */
	private Uri getTempUri() {
		File f = null;
		Uri uri = null;
		try {
			f = getTempFile();
		} catch (NullPointerException npe) {
		}
		if (f == null) {
			return null;
		}
		uri = Uri.fromFile(f);
		return uri;
	}

	/**
	 * Returns null unless external storage is mounted; createNewFile leaves an existing file
	 * alone, and its IOException is ignored, so the File object is still returned.
	 */
	private File getTempFile() {
		File f = null;
		if (isSDCARDMounted()) {
			f = new File(Environment.getExternalStorageDirectory(),
					TEMP_PHOTO_FILE);
			try {
				f.createNewFile();
			} catch (IOException e) {
			}
		}
		return f;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
	 */
	private boolean isSDCARDMounted() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SELECT_PICTURE:
			// A picture is applied only with RESULT_OK, non-null extras and a non-null action; the
			// image itself is read from the temp file the cropper wrote, not from the intent.
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						File tempFile = getTempFile();
						if (data.getAction() != null) {
							final Resources res = this.getContext()
									.getResources();

							final String path = tempFile.getAbsolutePath();

							final BitmapDrawable backgroundBitmap = new BitmapDrawable(
									path);

							// The first save runs on the calling thread; only when it returns true
							// does a thread show the progress dialog, write the same bitmap to the
							// same file again and close the dialog through msgHandler.
							if (saveAsFile(path, USER_PHOTO_FILE,
									backgroundBitmap)) {
								Thread t = new Thread() {
									@Override
									public void run() {
										msgHandler
												.sendMessage(msgHandler
														.obtainMessage(
																ALERT_PROGRESS_START,
																R.string.apply_background,
																R.string.apply_background_desc));
										saveAsFile(path, USER_PHOTO_FILE,
												backgroundBitmap);
										msgHandler
												.sendEmptyMessage(ALERT_PROGRESS_END);

									}
								};
								t.start();

							}
						}
					}
				}
			}
			break;
		case SET_RINGTONE: {
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		// Reapplies mChangeLocale each time the screen returns, for example after ApplyLocale
		// finishes.
		super.onResume();
		LoadLocale(mChangeLocale);
	}

	/**
	 * 전화번호 등록시 호출되는 소스
	 */

	private void RequestPhoneNumber() {
		// AuthPhoneNumber is cleared at the start of each check so only a number from this round
		// can reach UpdatePhoneNumber.
		AuthPhoneNumber = "";
		String myPhoneNumber = mPrefs
				.getPreferenceStringValue("user_phone_number");
		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		View promptsView = layoutInflater.inflate(R.layout.prompts, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mContext);
		alertDialogBuilder.setView(promptsView);
		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);
		// The field is prefilled with the stored number, and the caret is placed at its end.
		String number = myPhoneNumber;
		userInput.setText(number);
		userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		Selection.setSelection(userInput.getText(), userInput.length());
		alertDialogBuilder
				.setCancelable(true)
				.setPositiveButton(
						mContext.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Editable newNubmer = userInput.getText();
								// The network call is not made here; ProcessPhoneNumber runs it on
								// a worker thread.
								ProcessPhoneNumber(newNubmer.toString());
								dialog.dismiss();
							}
						})
				.setNegativeButton(
						mContext.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();

		// 다이얼로그가 실행이되면바로 키보드 올라온다
		alertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		alertDialog.show();
	}

	private void ProcessPhoneNumber(final String number) {
		Thread t = new Thread() {
			@Override
			public void run() {
				Boolean rs = false;
				try {
					// Sleeps 100 ms before asking for the progress dialog; an interrupt during the
					// sleep skips the request and leaves rs false.
					sleep(100);
					msgHandler.sendMessage(msgHandler
							.obtainMessage(ALERT_PROGRESS_START,
									R.string.apply_number,
									R.string.apply_number_desc));
					rs = requestReqCidAuth(number);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Sent after the request whatever its outcome, so the progress dialog always
				// closes.
				msgHandler.sendEmptyMessage(ALERT_PROGRESS_END);

				if (rs) {
					// The number is stored before ALERT_CONFIRM is sent, so the later
					// UpdatePhoneNumber call on the handler thread reads it.
					AuthPhoneNumber = number;
					msgHandler.sendEmptyMessage(ALERT_CONFIRM);
				} else {
					AuthPhoneNumber = "";
				}
			}
		};
		t.start();
	}

	/**
	 * Sends every value as a query parameter on a POST with no body, and returns the response text
	 * or null on failure. Example: " 010 1234 " is trimmed and encoded as "010+1234", since
	 * URLEncoder turns a space into "+".
	 */
	private String postReqCidAuth(String number) {
		String udid = mPrefs.getPreferenceStringValue("user_udid");
		String url = mPrefs.getPreferenceStringValue("url_req_cid_auth");

		String cid = "";
		try {
			cid = URLEncoder.encode(number.trim(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// The country comes from getMyPhoneCountry, so a stored roaming override is sent in place
		// of the network country.
		String urlString = String.format("%s?cid=%s&udid=%s&country=%s", url,
				cid, udid, getMyPhoneCountry());
		Log.d(THIS_FILE, "REQ_CID_AUTH URL=" + urlString);
		HttpClient httpclient = new HttpsClient(this);
		try {
			HttpPost httppost = new HttpPost(urlString);

			httppost.setHeader("User-Agent", "GCALL/Android");
			Log.d(THIS_FILE, "HTTPS POST EXEC");
			HttpResponse response = httpclient.execute(httppost);

			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line;
			// Lines are joined without separators, which keeps JSON intact but drops line breaks.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			br.close();

			return sb.toString();
		} catch (IllegalArgumentException e) {
			Log.e(THIS_FILE, "IllegalArgumentException", e);
			msgHandler.sendMessage(msgHandler.obtainMessage(ALERT_MESSAGE,
					e.toString()));
		} catch (ClientProtocolException e) {
			Log.e(THIS_FILE, "ClientProtocolException", e);
		} catch (IOException e) {
			Log.e(THIS_FILE, "IOException", e);
		} finally {
			// The connection manager is shut down on every path, so each call builds and discards
			// its own HttpsClient.
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Expects {"RESPONSE":{"RES_CODE":..,"RES_TYPE":..,"RES_DESC":..}}; a missing field throws
	 * JSONException and gives false. Only a RES_CODE of "0" (ignoring case) gives true; for
	 * example "1" gives false.
	 */
	private Boolean requestReqCidAuth(String number) {
		Log.d(THIS_FILE, "REQUEST REQ_CID_AUTH : START");
		String rs = postReqCidAuth(number);
		Log.d(THIS_FILE, "REQUEST REQ_CID_AUTH : END");
		Log.d(THIS_FILE, "RESULT : " + rs);

		if (rs == null || rs.length() == 0)
			return false;

		JSONObject jObject, responseObject;
		try {
			jObject = new JSONObject(rs);
			responseObject = jObject.getJSONObject("RESPONSE");
			Log.d("RES_CODE", responseObject.getString("RES_CODE"));
			Log.d("RES_TYPE ", responseObject.getString("RES_TYPE"));
			Log.d("RES_DESC ", responseObject.getString("RES_DESC"));

			if (responseObject.getString("RES_CODE").equalsIgnoreCase("0")) {
				return true;
			}

		} catch (Exception e) {
			Log.e(THIS_FILE, "JSON", e);
			return false;
		}

		return false;
	}

	/**
	 * Built and shown from msgHandler in response to ALERT_CONFIRM; it reuses the prompts layout,
	 * swaps its label for the code prompt and starts with an empty field.
	 */
	private void ConfirmPhoneNumber() {

		LayoutInflater layoutInflater = LayoutInflater.from(mContext);
		View promptsView = layoutInflater.inflate(R.layout.prompts, null);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				mContext);
		alertDialogBuilder.setView(promptsView);
		TextView msg = (TextView) promptsView.findViewById(R.id.textView1);
		msg.setText(R.string.confirm_number);

		final EditText userInput = (EditText) promptsView
				.findViewById(R.id.editTextDialogUserInput);
		userInput.setText("");
		userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		Selection.setSelection(userInput.getText(), userInput.length());
		alertDialogBuilder
				.setCancelable(true)
				.setPositiveButton(
						mContext.getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								Editable newNubmer = userInput.getText();
								// The entered code goes to ProcessConfirmPhoneNumber, which checks
								// it on a worker thread.
								ProcessConfirmPhoneNumber(newNubmer.toString());
								dialog.dismiss();
							}
						})
				.setNegativeButton(
						mContext.getResources().getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		AlertDialog alertDialog = alertDialogBuilder.create();

		// 다이얼로그가 실행이되면바로 키보드 올라온다
		alertDialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		alertDialog.show();
	}

	/**
	 * Reached only through ALERT_UPDATE, after a successful code check; it saves AuthPhoneNumber
	 * under both preference keys, shows it as the summary, then clears it.
	 */
	private void UpdatePhoneNumber() {
		/**
		 * 변경된 모바일 번호를 Preference에 저장
		 */
		mPrefs.setPreferenceStringValue("user_phone_number", AuthPhoneNumber);
		mPrefs.setPreferenceStringValue("user_auth_number", AuthPhoneNumber);

		Preference prefs = getPreferenceScreen().findPreference(
				"my_phone_number");
		if (prefs != null)
			prefs.setSummary(AuthPhoneNumber);
		AuthPhoneNumber = "";
	}

	/**
	 * 전화번호 등록 처리
	 * 
	 * @param number
	 */
	private void ProcessConfirmPhoneNumber(final String number) {
		// Same worker pattern as ProcessPhoneNumber, but success sends ALERT_UPDATE before the
		// success dialog; one Handler handles messages from a single thread in the order sent, so
		// the number is stored before the dialog appears.
		Thread t = new Thread() {
			@Override
			public void run() {
				Boolean rs = false;
				try {
					sleep(100);
					msgHandler.sendMessage(msgHandler
							.obtainMessage(ALERT_PROGRESS_START,
									R.string.confirm_number,
									R.string.confirm_number_desc));
					rs = requestResCidAuth(number);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				msgHandler.sendEmptyMessage(ALERT_PROGRESS_END);
				if (rs) {
					msgHandler.sendEmptyMessage(ALERT_UPDATE);
					msgHandler.sendMessage(msgHandler
							.obtainMessage(ALERT_DIALOG, mContext
									.getResources().getString(
											R.string.apply_number_ok)));

				} else {

					msgHandler.sendMessage(msgHandler.obtainMessage(
							ALERT_DIALOG, mContext.getResources().getString(
									R.string.apply_number_fail)));

				}
			}
		};
		t.start();
	}

	/**
	 * Sends udid and the trimmed, URL-encoded code as valid_code query parameters; the error
	 * handling and return values match postReqCidAuth.
	 */
	private String postResCidAuth(String number) {
		String udid = mPrefs.getPreferenceStringValue("user_udid");
		String url = mPrefs.getPreferenceStringValue("url_res_cid_auth");

		String code = "";

		try {
			code = URLEncoder.encode(number.trim(), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		// Example: udid "abc" and code " 4321 " give "<url>?udid=abc&valid_code=4321".
		String urlString = String.format("%s?udid=%s&valid_code=%s", url, udid,
				code);
		// The verification code is left out of the log
		Log.d(THIS_FILE, "RES_CID_AUTH URL=" + url);

		HttpClient httpclient = new HttpsClient(this);
		try {
			HttpPost httppost = new HttpPost(urlString);

			httppost.setHeader("User-Agent", "GCALL/Android");
			Log.d(THIS_FILE, "HTTPS POST EXEC");
			HttpResponse response = httpclient.execute(httppost);

			BufferedReader br = new BufferedReader(new InputStreamReader(
					response.getEntity().getContent()));
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

			br.close();

			return sb.toString();
		} catch (IllegalArgumentException e) {
			Log.e(THIS_FILE, "IllegalArgumentException", e);
			msgHandler.sendMessage(msgHandler.obtainMessage(ALERT_MESSAGE,
					e.toString()));
		} catch (ClientProtocolException e) {
			Log.e(THIS_FILE, "ClientProtocolException", e);
		} catch (IOException e) {
			Log.e(THIS_FILE, "IOException", e);
		} finally {
			// Shuts the client down on every path, as in postReqCidAuth.
			httpclient.getConnectionManager().shutdown();
		}
		return null;
	}

	/**
	 * Besides RES_CODE "0", success needs a CALL_INFO object whose CID is not "false" ignoring
	 * case.
	 */
	private Boolean requestResCidAuth(String number) {
		Log.d(THIS_FILE, "REQUEST RES_CID_AUTH : START");
		String rs = postResCidAuth(number);
		Log.d(THIS_FILE, "REQUEST RES_CID_AUTH : END");
		Log.d(THIS_FILE, "RESULT : " + rs);

		if (rs == null || rs.length() == 0)
			return false;

		JSONObject jObject, responseObject, CallObject;

		try {
			jObject = new JSONObject(rs);
			responseObject = jObject.getJSONObject("RESPONSE");
			Log.d("RES_CODE", responseObject.getString("RES_CODE"));
			Log.d("RES_TYPE ", responseObject.getString("RES_TYPE"));
			Log.d("RES_DESC ", responseObject.getString("RES_DESC"));

			if (responseObject.getString("RES_CODE").equalsIgnoreCase("0")) {
				// getJSONObject and getString throw JSONException for a missing key rather than
				// returning null, so a missing CALL_INFO or CID reaches the catch and gives false.
				CallObject = jObject.getJSONObject("CALL_INFO");
				if (CallObject == null)
					return false;
				String cid = CallObject.getString("CID");
				if (cid == null)
					return false;
				Log.d("CID", cid);
				// Example: {"CALL_INFO":{"CID":"false"}} with RES_CODE "0" gives false; any other
				// CID string gives true.
				if (cid.equalsIgnoreCase("false"))
					return false;

				return true;
			}

		} catch (Exception e) {
			Log.e(THIS_FILE, "JSON", e);
			return false;
		}

		return false;
	}
}
