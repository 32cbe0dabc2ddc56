/*
 * An international dial pad that keeps a chosen country prefix in front of the typed number, shows
 * that country's local time, and shows the user's balance or points fetched over HTTPS. To place a
 * call it asks a server, on a worker thread, for a number to hand to the phone's dialer; with no
 * network it builds a dial string from a roaming access number instead. Worker threads leave
 * results in fields and then post to handlers created on the UI thread, which change views only
 * while isShowing is true. The typed number and contact name are parked in mSaveNumber/mSaveName
 * and put back by UpdateNumber after setCountryInfo rewrites the digits.
 */
package com.prirerio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prirerio.GcallMain;
import com.prirerio.R;
import com.prirerio.utils.AppPrefs;
import com.prirerio.utils.ContactHelper;
import com.prirerio.utils.DialingFeedback;
import com.prirerio.utils.HttpsClient;
import com.prirerio.utils.Log;
import com.prirerio.widgets.DialPad;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

/**
 * Receives clicks and long clicks from its own buttons, key triggers from the DialPad (onTrigger),
 * and change callbacks from the digits field, all on the UI thread.
 */
public class Dialer extends Activity implements View.OnClickListener, View.OnLongClickListener,
        DialPad.OnDialKeyListener, TextWatcher {
    private static final String THIS_FILE = "Dialer";
    
    /**
     * Set to this activity in onCreate; inner classes and worker threads use it for resources,
     * toasts and dialogs.
     */
    private Context mContext;
    private DialPad dialPad;
    private ImageButton deleteButton;
    private ImageButton dial0Button;
    private ImageButton smsButton;
    private ImageButton callButton;
    private ImageButton contactButton;
    private ImageButton selectCountryButton;
    private DialingFeedback dialFeedback;
    private TextView countryName;
    private TextView countryTime;
    /**
     * Shows either the number being typed or, after a contact is picked, the contact's name; in
     * the second case the number itself lives only in mPhoneNumber, which is why GetPhoneNumber
     * reads the field and not this view.
     */
    private EditText digits;
    /**
     * freeCallTitle and freeCallInfo form the tappable info area: the title names the current mode
     * and the info shows a "lookup" text, the fetched value, or fail_info, all set by handler.
     */
    private TextView freeCallTitle;
    private TextView freeCallInfo;
    private TextView userBalance;
    private ProgressBar progressLookup;
    private LinearLayout digitsWrapper;
    private LinearLayout layoutFreeCallInfo;
    
    private AppPrefs mPrefs;
    
    /* 0: balance, 1: point */
    private int mDispMode;
    /**
     * Selected country prefix, or "" when none is selected. When it starts with "+", makeInterCall
     * and sendSms drop the "+" and put its digits in front of a number typed without one.
     */
    private String mCountryCode;
    private String mCountryName;
    /**
     * Offset in the form "+HHMM" or "-HHMM", turned into a clock string by getGmtTime; other forms
     * give an empty clock.
     */
    private String mCountryGmt;
    
    /**
     * Display strings filled by requestBalanceInfo/requestPointInfo on worker threads and read by
     * handler on the UI thread. Each request first resets its field to "", so a failed request
     * shows fail_info and onResume sees an empty cache and asks again.
     */
    private String currentRemainFreeCall;
    private String currentBalance;
    private String currentPoint;
    
    /**
     * True only between onResume and onPause. Runnables posted from worker threads check it before
     * touching views or opening dialogs, so results that arrive while paused are dropped.
     */
    private boolean isShowing;
    private ProgressDialog mProgressDialog;
    private Handler mHandler = new Handler();

    /**
     * Number and name waiting to be put back into digits by UpdateNumber. onPause snapshots them,
     * and the country and contact pickers fill them; UpdateNumber clears each one once it has been
     * applied.
     */
    private String mSaveNumber;
    private String mSaveName;
    /**
     * Read once in onCreate from the "locale_select" preference. It is passed to country lookups,
     * and the contact and dial-command paths compare it with a fixed literal to choose between
     * NameKor and NameEng.
     */
    private String mLocale;
    
    /**
     * Options menu item ids, offset from Menu.FIRST and matched in onOptionsItemSelected.
     */
    public static final int MENU_OPTION_BACKGROUND = Menu.FIRST + 1;
    public static final int MENU_OPTION_CLOSE = Menu.FIRST + 2;
    public static final int MENU_OPTION_FREEPAID_REFRESH = Menu.FIRST + 3;
    public static final int MENU_OPTION_POINTCALL_REFRESH = Menu.FIRST + 4;
    
    /**
     * Broadcast handled by gcallDialReceiver while the activity is resumed. EXTRA_DIAL must equal
     * "DIAL" and EXTRA_CALL_NUMBER carries the number to call.
     */
    public static final String ACTION_GCALL_DIAL = "com.prirerio.DIAL";
    public static final  String EXTRA_CALL_NUMBER = "call_number";
    public static final String EXTRA_DIAL = "dial";
    
    /**
     * Message codes for handler. Each REQUEST code sets the mode title, shows the lookup text and
     * starts the spinner. Each UPDATE code shows the cached value or fail_info. Each ERROR code
     * only resets the title and hides the spinner.
     */
    private static final int DIALER_FREECALL_REQUEST   = 3;
    private static final int DIALER_FREECALL_UPDATE    = 4;
    private static final int DIALER_FREECALL_ERROR     = 5;
    
    private static final int DIALER_BALANCE_REQUEST    = 6;
    private static final int DIALER_BALANCE_UPDATE     = 7;
    private static final int DIALER_BALANCE_ERROR      = 8;
    
    private static final int DIALER_POINT_REQUEST      = 9;
    private static final int DIALER_POINT_UPDATE       = 10;
    private static final int DIALER_POINT_ERROR        = 11;
    
    /**
     * Shows msg.obj as a toast when it is set; otherwise arg1 is taken as a string resource id,
     * and 0 means nothing is shown.
     */
    private static final int DIALER_SHOW_MESSAGE       = 12;
    private static final int DIALER_SIP_OFFLINE = 1;
    private static final int DIALER_SIP_ONLINE = 2;
    
    /**
     * Request codes for startActivityForResult, matched in onActivityResult.
     */
    private static final int SELECT_PICTURE = 1;
    private static final int SELECT_COUNTRY = 2;
    private static final int SELECT_CONTACT = 3;
    
    private static final int USER_BACKGROUND = 1;
    private static final int DEFAULT_BACKGROUND = 0;
    
    /**
     * Decoded from the cropped temp image on a worker thread, then applied to dialerBack on the UI
     * thread by mUpdateResults.
     */
    private BitmapDrawable mBackgroundBitmap;

    /**
     * Created while the activity object is built on the UI thread, so worker threads can send it
     * the codes above and have the views changed on that thread. It also runs mUpdateResults after
     * a background image has been saved.
     */
    private Handler handler = new Handler() {
	    public void handleMessage(Message msg) {
	        switch(msg.what) {
	        case DIALER_FREECALL_REQUEST:
	        	freeCallTitle.setText(R.string.free_call);
	        	freeCallInfo.setText(R.string.lookup);
        		progressLookup.setVisibility(View.VISIBLE);
	        	break;
	        case DIALER_FREECALL_UPDATE:
	        	freeCallTitle.setText(R.string.free_call);
	        	// An empty cached string means the request failed or the server sent no data.
	        	if (currentRemainFreeCall != null && currentRemainFreeCall.length() != 0) {
	        		freeCallInfo.setText(currentRemainFreeCall);
	        	} else {
	        		freeCallInfo.setText(R.string.fail_info);
	        	}
        		progressLookup.setVisibility(View.INVISIBLE);
	        	break;
	        case DIALER_FREECALL_ERROR:
	        	freeCallTitle.setText(R.string.free_call);
        		progressLookup.setVisibility(View.INVISIBLE);
	        	break;
	        case DIALER_BALANCE_REQUEST:
	        	freeCallTitle.setText(R.string.balance_call);
	        	freeCallInfo.setText(R.string.lookup);
        		progressLookup.setVisibility(View.VISIBLE);
	        	break;
	        case DIALER_BALANCE_UPDATE:
	        	freeCallTitle.setText(R.string.balance_call);
	        	if (currentBalance != null && currentBalance.length() != 0) {
	        		freeCallInfo.setText(currentBalance);
	        	} else {
	        		freeCallInfo.setText(R.string.fail_info);
	        	}
	        	progressLookup.setVisibility(View.INVISIBLE);
	        	break;
	        case DIALER_BALANCE_ERROR:
	        	freeCallTitle.setText(R.string.balance_call);
        		progressLookup.setVisibility(View.INVISIBLE);
	        	break;
	        case DIALER_POINT_REQUEST:
	        	freeCallTitle.setText(R.string.point_call);
	        	freeCallInfo.setText(R.string.lookup);
        		progressLookup.setVisibility(View.VISIBLE);
	        	break;
	        case DIALER_POINT_UPDATE:
	        	freeCallTitle.setText(R.string.point_call);
	        	if (currentPoint != null && currentPoint.length() != 0) {
	        		freeCallInfo.setText(currentPoint);
	        	} else {
	        		freeCallInfo.setText(R.string.fail_info);
	        	}
	        	progressLookup.setVisibility(View.INVISIBLE);
	        	break;
	        case DIALER_POINT_ERROR:
	        	freeCallTitle.setText(R.string.point_call);
        		progressLookup.setVisibility(View.INVISIBLE);
	        	break;
	        // Used by requestCallNumber, from its worker thread, to report that a direct number
	        // was added or is missing.
	        case DIALER_SHOW_MESSAGE:
	        	if (msg.obj != null) {
	        		Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_SHORT).show();
	        	} else {
	        		if (msg.arg1 != 0) {
	        			Toast.makeText(mContext, msg.arg1, Toast.LENGTH_SHORT).show();
	        		}
	        	}
	           break;
	        // Any other code just stops the spinner.
	        default:
	        	progressLookup.setVisibility(View.INVISIBLE);
	            break;
	        }
	    }
    };
    
    /**
     * The external-storage file the image cropper writes to. It is read back when the picker
     * returns SELECT_PICTURE.
     */
    private File tempFile;
    private static final String TEMP_PHOTO_FILE = "tempPhoto.png";
    private static final String USER_PHOTO_FILE = "user_background.png"; 
    
    /**
     * Non-null while digits shows a contact name instead of the number. postCallNumber uses it to
     * choose the direct-call URL and sends it as the name parameter, and requestCallNumber
     * attaches a direct number to this contact.
     */
    private String mDisplayName;
    private String mPhoneNumber;
    /**
     * Outputs of requestCallNumber read by mResults: the BILLING flag from the server, the number
     * to dial, and a result code where -1 is an error, 0 dials at once, 1 asks for confirmation of
     * a charge, and 2 reports zero talk time and offers a top-up. mMsg is the text for the dialog.
     */
    private String mBilling;
    private String mConnectNumber;
    private int mConnectNumberResult;
    private String mMsg;
    
    /**
     * Container whose background is the dialer image; its current pixel size also sets the crop
     * aspect and output size in selectBackgroundImage.
     */
    LinearLayout dialerBack;
    
    /**
     * Resets all state and binds views. The last country is restored only when isRoaming() is
     * false, that is when the phone country is "kr" or unknown. Initial display of the country and
     * number is left to onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(THIS_FILE, "onCreate : START");
        this.mContext = this;
        mProgressDialog = null;
        isShowing = false;
        mDispMode = 0;
        currentRemainFreeCall = "";
        currentBalance = "";
        currentPoint = "";
        mPrefs = new AppPrefs(this);
        mLocale = mPrefs.getPreferenceStringValue("locale_select");
        
        setContentView(R.layout.dialer_activity);
        
        mPhoneNumber = "";
        mDisplayName = null;
        
        this.mSaveNumber = null;
        this.mSaveName = null;
        
        mCountryCode = "";
        mCountryName = "";
        mCountryGmt = "";
        
        // getMyPhoneCountry prefers the "roaming_select" preference over the network country, so
        // that preference also decides whether the launching intent's country is used here.
        if (!isRoaming()) {
	        Intent intent = getIntent();
	        String last_code = intent.getStringExtra("LastCountryCode");
	        if (last_code != null && last_code.length() > 0) {
	        	mCountryCode = last_code;
	        }
	        
	        String last_name = intent.getStringExtra("LastCountryName");
	        if (last_name != null && last_name.length() > 0) {
	        	mCountryName = last_name;
	        }
	        
	        String last_gmt = intent.getStringExtra("LastCountryGmt");
	        if (last_gmt != null && last_gmt.length() > 0) {
	        	mCountryGmt = last_gmt;
	        }
        }

        dialerBack = (LinearLayout)findViewById(R.id.top_digit_dialer);
        dialPad = (DialPad) findViewById(R.id.dialPad);
        digits = (EditText) findViewById(R.id.digitsText);
        dial0Button = (ImageButton) findViewById(R.id.dial_0);
        deleteButton = (ImageButton) findViewById(R.id.dial_delete);
        selectCountryButton = (ImageButton) findViewById(R.id.select_country);
        
        digitsWrapper = (LinearLayout) findViewById(R.id.topField);
        smsButton = (ImageButton) findViewById(R.id.dial_sms);
        callButton = (ImageButton) findViewById(R.id.dial_dial);
        contactButton = (ImageButton) findViewById(R.id.dial_contact);
        
        layoutFreeCallInfo = (LinearLayout) findViewById(R.id.layout_freecall_info);
        progressLookup = (ProgressBar)findViewById(R.id.progress_lookup);
        progressLookup.setVisibility(View.INVISIBLE);
        freeCallTitle = (TextView) findViewById(R.id.free_call_titile);
        countryName = (TextView) findViewById(R.id.txt_country);
        countryTime = (TextView) findViewById(R.id.txt_country_time);
        freeCallInfo = (TextView) findViewById(R.id.txt_remain_freecall);
        
        dialPad.setOnDialKeyListener(this);
        dialFeedback = new DialingFeedback(Dialer.this, false);
        mBackgroundBitmap = null;
        mConnectNumber = "";
        // -1 marks that no call result exists yet.
        mConnectNumberResult = -1;
        mBilling = "";

        // init must run after every findViewById above, because it wires listeners onto those
        // views.
        init();
        Log.d(THIS_FILE, "onCreate : END");
    }

    /**
     * Does nothing once CountryContainer reports the list as loaded. Otherwise it shows a progress
     * dialog and fetches the list on a worker thread from the "url_country_info" preference URL.
     * While the dialog is up, UpdateNumber returns early; mLoadCountryListResults repeats
     * setCountryInfo and UpdateNumber after dismissing it.
     */
    private void LoadCountryList()
    {
        if (!CountryContainer.isCompleteLoad()) {
            Resources res = mContext.getResources();
            String title = res.getString(R.string.free_country);
            String description = res.getString(R.string.load_free_country_desc);
    
            mProgressDialog = ProgressDialog.show(Dialer.this, title, description, false);
            Thread t = new Thread() {
                public void run() {
                    CountryContainer.setCountryUrl(mPrefs.getPreferenceStringValue("url_country_info"));
                    if (CountryContainer.getAllCountry(mContext, mLocale, mPrefs.getPreferenceBooleanValue("save_country_list")) == null)
                        Log.d(THIS_FILE, "FAIL TO LOAD COUNTRY CODE");
                    
                    // A serial from the load is stored, and "save_country_list" is cleared so that
                    // later loads pass false for that flag.
                    if (CountryContainer.mCountrySerial != null) {
                        //Save Country List
                        mPrefs.setPreferenceStringValue("free_country_serial", CountryContainer.mCountrySerial);
                        mPrefs.setPreferenceBooleanValue("save_country_list", false);
                    }
                    // mHandler was created on the UI thread, so the result runnable touches views
                    // on that thread.
                    mHandler.post(mLoadCountryListResults);
                }
            };
            t.start();
        }        
    }
    
    //This runs after every thing has been downloaded and its time to update the UI.
    final Runnable mLoadCountryListResults = new Runnable() {
        public void run() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // If the activity paused during the load, onPause has already dismissed the dialog and
            // the next onResume redraws the country, so nothing is done here.
            if (isShowing) {
            	setCountryInfo();
            	UpdateNumber();
    	        Log.d(THIS_FILE, "LOAD COUNTRY INFO COMPLETED!");
            }
        }
    };
    
    /**
     * Prepares digits as a display-only field fed by the dial pad and registers the click and
     * long-click handlers. It clears the country texts until onResume fills them.
     */
    private void init() {
        digits.setBackgroundColor(0);
        digits.setTextColor(0xffffffff);
        // DialerKeyListener accepts only dialable characters when SetPhoneNumberEvent forwards key
        // events. Input type 0 (TYPE_NULL) keeps the soft keyboard from opening for this field.
        digits.setKeyListener(DialerKeyListener.getInstance());
        digits.addTextChangedListener(this);
        digits.setInputType(0);
        digits.setCursorVisible(false); /* turn off cursor */

        // Long-press meanings are set in onLongClick: dial_0 resets to "+", delete clears the
        // country, and the info area switches between balance and points.
        dial0Button.setOnLongClickListener(this);
        deleteButton.setOnLongClickListener(this);
        deleteButton.setOnClickListener(this);
        selectCountryButton.setOnClickListener(this);
        layoutFreeCallInfo.setOnClickListener(this);
        layoutFreeCallInfo.setOnLongClickListener(this);
        
        digits.setText("");
        countryName.setText("");
        countryTime.setText("");
    }
    
    /**
     * Replaces both the stored number and the shown text and drops any contact name, so the next
     * key press edits a number rather than a name.
     */
    private void SetPhoneNumber(String number) {
        mPhoneNumber = number;
        mDisplayName = null;
        if (digits != null) {
            digits.setText(number);
            // The cursor is moved to the end so a forwarded key appends or deletes at the end.
            if (digits.length() > 0)
            	digits.setSelection(digits.length());
        }    	
    }

    /**
     * Returns "" for a missing or empty number. Otherwise stripSeparators keeps only dialable
     * characters, e.g. "+82 10-1234" becomes "+82101234", so the length checks and prefix
     * comparisons callers make see digits only.
     */
    private String GetPhoneNumber() {
        if (mPhoneNumber == null)
        	return "";
        
        if (mPhoneNumber.length() == 0)
        	return "";
        
        return PhoneNumberUtils.stripSeparators(mPhoneNumber);
    }
    
    /**
     * Applies one dial-pad key to the digits field and keeps mPhoneNumber equal to the resulting
     * text.
     */
    private void SetPhoneNumberEvent(int keyCode, KeyEvent event) {
        if (digits != null) {
        	// Delete while a contact name is shown removes the whole entry: digits fall back to
        	// "+" and then, through setCountryInfo, to the selected country code if there is one.
        	if (keyCode == KeyEvent.KEYCODE_DEL && mDisplayName != null) {
        		ResetPhoneNumber();
            	setCountryInfo();
        	}
        	else if (keyCode == KeyEvent.KEYCODE_DEL && digits.getText().toString().equalsIgnoreCase("+")) {
        		return;
        	}
        	else {
        		// Typing over a shown name starts a fresh number from the country prefix, and the
        		// key is then appended to it.
        		if (mDisplayName != null && mDisplayName.length() > 0) {
            		ResetPhoneNumber();
                	setCountryInfo();
        		}
        		
                if (digits.length() > 0)
                	digits.setSelection(digits.length());
        		
                // The EditText applies the key through its DialerKeyListener, and its new text
                // becomes the stored number.
                digits.onKeyDown(keyCode, event);
                mPhoneNumber = digits.getText().toString();
        	}
        }
    }
    
    /**
     * Shows a name in digits but leaves mPhoneNumber untouched, so calls and SMS still use the
     * number.
     */
    private void SetDisplayName(String name) {
    	mDisplayName = name;
        if (digits != null) {
            digits.setText(name);
            if (digits.length() > 0)
            	digits.setSelection(digits.length());
        }
    }
    
    /**
     * Puts a parked number and name back into digits. It is skipped while the country-list dialog
     * is showing.
     */
    private void UpdateNumber() {
        if (mProgressDialog == null || !mProgressDialog.isShowing()) {
	    	if (digits != null) {
				String number = mPrefs.getPreferenceStringValue("save_phone_number");
				// A number left in the "save_phone_number" preference wins over the one saved in
				// onPause and discards the saved name. The preference is emptied so it is used
				// once.
				if (number != null && number.length() > 0) {
					mSaveNumber = number;
					mSaveName = null; /* RESET NAME */
					mPrefs.setPreferenceStringValue("save_phone_number", "");
				}
				
		        // The number goes in first because SetPhoneNumber clears mDisplayName;
		        // SetDisplayName then shows the name over it while mPhoneNumber keeps the number.
		        if (mSaveNumber != null && mSaveNumber.length() > 0) {
		            SetPhoneNumber(mSaveNumber);
		            mSaveNumber = null;
		        }
		        
		        if (mSaveName != null && mSaveName.length() > 0) {
		            SetDisplayName(mSaveName);
		            mSaveName = null;
		        }
	    	}
        }
    }
    
    private void ResetPhoneNumber() {
		SetPhoneNumber("+");
    }
    
    /**
     * Resume order matters: country list load, dial-command receiver, background, button images,
     * the balance or points refresh, country display, then restoring the parked number, and
     * finally a one-time notice page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isShowing = true;
        // If this shows the loading dialog, UpdateNumber below is skipped and done again when
        // loading finishes.
        LoadCountryList();

        Log.d(THIS_FILE, "REGISTER : GCALL DIAL");
        // Registered here and unregistered in onPause, so dial broadcasts are handled only while
        // the dialer is in front.
        registerReceiver(gcallDialReceiver, new IntentFilter(ACTION_GCALL_DIAL));
        
        setDialerBackground();
        Log.d(THIS_FILE, "On Resume Dialer : SET BACKGROUND");
        Thread t = new Thread() {
            public void run() {
                dialFeedback.resume();
            }
        };
        t.start();
        
        selectCountryButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_select_country));
        smsButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dial_sms));
        callButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dial_dial));
        contactButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_dial_contact));
        
        smsButton.invalidate();
        selectCountryButton.invalidate();
        callButton.invalidate();
        contactButton.invalidate();
        
        Log.d(THIS_FILE, "RESUME : START");  

        // Bill codes 2 and 3 arise only when isRoaming() is true. In that case a screen left in
        // points mode is switched back to balance and refreshed.
        boolean is_bill = mPrefs.getPreferenceBooleanValue("is_bill");
        Integer bill = getBillCode(is_bill);
        if (bill == 2 || bill == 3) {
        	if (mDispMode != 0) {
        		mDispMode = 0;
        		freeCallTitle.setText(R.string.balance_call);
        		updateBalanceInfo();
        	}
        }

        // While roaming only balance is shown, and it is requested on every resume.
        if (isRoaming()) {
        	mDispMode = 0;
    		updateBalanceInfo();
        }
        else {
	        // "need_free_call_info" forces a fresh request. Otherwise a request is made only when
	        // the cache for the current mode is empty, e.g. on the first resume or after a failed
	        // request.
	        boolean load_freecall = mPrefs.getPreferenceBooleanValue("need_free_call_info");
	        if (load_freecall) {
	        	if (mDispMode == 0) {
	        		updateBalanceInfo();
	        	} else {
	        		updatePointInfo();
	        	}
	        } else {
	        	if (mDispMode == 0) {
	        		if (currentBalance == null || currentBalance.length() == 0) {
	        			updateBalanceInfo();
	        		}
	        	} else {
	        		if (currentPoint == null || currentPoint.length() == 0) {
	        			updatePointInfo();
	        		}
	        	}
	        }
        }
        
        // setCountryInfo writes the country code into digits; UpdateNumber then restores the
        // number and name parked in onPause or by a picker. In the other order the user's number
        // would be replaced by the bare code.
        setCountryInfo();
        UpdateNumber();
        
        // The flag is cleared before the notice page opens, so the page is shown once per time the
        // flag is set.
        boolean show_notice = mPrefs.getPreferenceBooleanValue("show_notice");
        if (show_notice) {
        	mPrefs.setPreferenceBooleanValue("show_notice", false);
        	Resources res = this.getResources();
        	
        	String url = mPrefs.getPreferenceStringValue("url_notice_info");
        	Intent intent = new Intent(this, WebClient.class);
            intent.putExtra("url", url);
            intent.putExtra("title", res.getString(R.string.notice));
            intent.putExtra("button", res.getString(R.string.back));
            startActivity(intent);
        }
        Log.d(THIS_FILE, "On Resume Dialer : END");
    }
    
    /**
     * With both a code and a name, the loaded table's name and GMT are preferred and the stored
     * name is used while the table is still loading. Either way digits are reset to the code. With
     * no country selected, digits become "+" and the two labels show prompt texts.
     */
    private void setCountryInfo() {
        if (mCountryCode.length() > 0 && mCountryName.length() > 0) {
    		if (CountryContainer.isCompleteLoad()) {
	            CountryItem country_item = getCountryItem(mCountryCode);
	    		if (country_item != null) {
			        countryName.setText(mCountryCode + " " + country_item.getName());
			        mCountryGmt = country_item.Gmt;
	    		}
    		} else {
    	        countryName.setText(mCountryCode + " " + mCountryName);
    		}
	        
	        // An empty offset leaves the clock label with its previous text.
	        if (mCountryGmt.length() > 0) {
	        	countryTime.setText(getGmtTime(mCountryGmt));
	        }
	        SetPhoneNumber(mCountryCode);
        } else {
        	ResetPhoneNumber();
	        countryName.setText(R.string.dial_msg_1);
	        countryTime.setText(R.string.dial_msg_2);
        }
    }
    
    /**
     * Returns null until the country table is loaded. The lookup reads the locale preference
     * afresh instead of using mLocale.
     */
    private CountryItem getCountryItem(String number) {
    	if (number != null && CountryContainer.isCompleteLoad()) {
    		return CountryContainer.getCountryItem(number, mPrefs.getPreferenceStringValue("locale_select"));
    	}
    	else
    		return null;
    }
    
    /**
     * Releases what onResume set up: it marks the activity hidden, parks the number and name,
     * closes the loading dialog, pauses feedback, closes the options menu and unregisters the
     * receiver.
     */
    @Override
    protected void onPause() {
        Log.d(THIS_FILE, "Pausing dialer");
        isShowing = false;
        // Snapshot taken because onResume's setCountryInfo overwrites digits and UpdateNumber
        // restores from these fields.
        mSaveNumber = mPhoneNumber;
        mSaveName = mDisplayName;

        // Nulling the dialog lets UpdateNumber run on the next resume, since it only checks
        // whether a dialog exists and is showing.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        
        dialFeedback.pause();
        closeOptionsMenu();
        
        //Unregistering receivers
        try {
            unregisterReceiver(gcallDialReceiver);
        } catch (Exception e) {
            Log.w(THIS_FILE, "Unable to unregisterReceiver : gcallCommandReceiver", e);
        }
        
        super.onPause();
    }
    
    /**
     * Formats the current time in a fixed offset zone, using month abbreviation, day, AM/PM marker
     * and 24-hour time.
     */
    private String getGmtTime(String aGmt) {
    	String s = "";
    	// Only five-character ±HHMM offsets are accepted: "+0900" becomes the zone id "GMT+09:00".
    	// Anything else, e.g. "+9" or "0900", returns "".
    	if (aGmt.length() == 5 && (aGmt.startsWith("+") || aGmt.startsWith("-"))) {
    		String gmtZone = String.format("GMT%s:%s", aGmt.substring(0, 3), aGmt.substring(3, aGmt.length()));
	        SimpleDateFormat dateFormatGmt = new SimpleDateFormat("MMM-dd aa HH:mm");
	        dateFormatGmt.setTimeZone(TimeZone.getTimeZone(gmtZone));
	        s = dateFormatGmt.format(new Date());
	        return s;
    	}
    	return s;
    }
    
    /**
     * Builds a query from the caller number, device id preference, bill code and phone country,
     * then POSTs with no body. It returns the response lines joined without separators, or null on
     * a protocol or I/O error. Values go into the URL as stored, without encoding.
     */
    private String postBalanceInfo() {
    	boolean is_bill = mPrefs.getPreferenceBooleanValue("is_bill");
    	Integer bill = getBillCode(is_bill);
    	
    	String udid = mPrefs.getPreferenceStringValue("user_udid");
    	String cid = mPrefs.getPreferenceStringValue("user_phone_number");
    	String url = mPrefs.getPreferenceStringValue("url_balance");
        String urlString = String.format("%s?cid=%s&udid=%s&bill=%d&&country=%s", url, cid, udid, bill, getMyPhoneCountry());
        Log.d(THIS_FILE, "BALANCE INFO URL=" + urlString);
        
        HttpClient httpclient = new HttpsClient(this);
        HttpPost httppost = new HttpPost(urlString);
        try {
        	httppost.setHeader("User-Agent", "GCALL/Android");
        	Log.d(THIS_FILE, "HTTPS POST EXEC");
            HttpResponse response = httpclient.execute(httppost);
            // The body is read as lines and concatenated, so line breaks in the JSON are dropped;
            // JSON parsing does not depend on them.
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            return sb.toString();
        } 
        catch (ClientProtocolException e) {
        	Log.e(THIS_FILE, "ClientProtocolException", e);
        } 
        catch (IOException e) {
        	Log.e(THIS_FILE, "IOException", e);
        }
        finally {
        	// The connection manager is shut down after every request, so each call builds a new
        	// HttpsClient.
        	httpclient.getConnectionManager().shutdown();
        }
        return null;
    }
    
    //Request and parse balance info
    private String requestBalanceInfo() {
    	String msg = "";
    	currentBalance = "";
    	msg = mContext.getResources().getString(R.string.none_info);
    	
        Log.d(THIS_FILE, "REQUEST BALANCE INFO : START");
        String rs = postBalanceInfo();
        Log.d(THIS_FILE, "REQUEST BALANCE INFO : END");

        Log.d(THIS_FILE, "RESULT : " + rs);
        if (rs != null && rs.length() != 0) {
            try {
                JSONObject jObject = new JSONObject(rs);
                
                JSONObject responseObject = jObject.getJSONObject("RESPONSE");
                Log.d("RES_CODE", responseObject.getString("RES_CODE"));
                Log.d("RES_TYPE ", responseObject.getString("RES_TYPE"));
                Log.d("RES_DESC ", responseObject.getString("RES_DESC"));
                
                // A non-zero RES_CODE is only logged; currentBalance stays "".
                if (responseObject.getString("RES_CODE").equalsIgnoreCase("0")) { //RESP_SUCCESS
                	JSONObject BalanceObject = jObject.getJSONObject("BALANCE_INFO");
	                if (BalanceObject != null) {
	        			String balance = BalanceObject.getString("BALANCE");
	        	    	String currency = BalanceObject.getString("CURRENCY");
	        			Log.d("BALANCE", balance);
	        			Log.d("CURRENCY", currency);
	        			
	        			if (balance == null || balance.length() == 0) balance = "0";
	        			
	        			if (currency != null) {
	        				if (currency.equalsIgnoreCase("us")) {
	        					currentBalance = "$" + balance;
	        				} else if (currency.equalsIgnoreCase("cn")) {
	        					currentBalance = "元" + balance;
	        				} else {
	        					currentBalance = "\u20a9" + balance;
	        				}
	        			} else {
        					currentBalance = "\u20a9" + balance;
        				}
	                }
                } else {
                	Log.d(THIS_FILE, responseObject.getString("RES_TYPE") + "ERROR =" + responseObject.getString("RES_DESC"));
                }
            } catch(Exception e) {
            	Log.e(THIS_FILE, "JSON", e);
            }
        }
        return msg;
    }
    
    /**
     * Sends REQUEST before the network call and UPDATE after it; the value travels in
     * currentBalance, which is written before UPDATE is sent. Each call starts its own thread, so
     * overlapping refreshes each reset and refill the same field.
     */
    private void updateBalanceInfo() {
        Thread t = new Thread() {
            public void run() {
                handler.sendEmptyMessage(DIALER_BALANCE_REQUEST);
                requestBalanceInfo();
                handler.sendEmptyMessage(DIALER_BALANCE_UPDATE);
            }
        };
        
        // setPriority can throw SecurityException; the thread then still starts at its default
        // priority.
        try {
        	t.setPriority(Thread.MIN_PRIORITY);
        } catch (SecurityException e) { 
        	e.printStackTrace();
        }
        t.start();
    }
    
    /**
     * Same request as postBalanceInfo, but to the "url_point" preference URL and with a single "&"
     * before country.
     */
    private String postPointInfo() {
    	boolean is_bill = mPrefs.getPreferenceBooleanValue("is_bill");
    	Integer bill = getBillCode(is_bill);
    	
    	String udid = mPrefs.getPreferenceStringValue("user_udid");
    	String cid = mPrefs.getPreferenceStringValue("user_phone_number");
    	String url = mPrefs.getPreferenceStringValue("url_point");
        String urlString = String.format("%s?cid=%s&udid=%s&bill=%d&country=%s", url, cid, udid, bill, getMyPhoneCountry());
        Log.d(THIS_FILE, "BALANCE INFO URL=" + urlString);
        
        HttpClient httpclient = new HttpsClient(this);
        HttpPost httppost = new HttpPost(urlString);
        try {
        	httppost.setHeader("User-Agent", "GCALL/Android");
        	Log.d(THIS_FILE, "HTTPS POST EXEC");
            HttpResponse response = httpclient.execute(httppost);
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            return sb.toString();
        } 
        catch (ClientProtocolException e) {
        	Log.e(THIS_FILE, "ClientProtocolException", e);
        } 
        catch (IOException e) {
        	Log.e(THIS_FILE, "IOException", e);
        }
        finally {
        	httpclient.getConnectionManager().shutdown();
        }
        return null;
    }
    
    //Request and parse point info
    private String requestPointInfo() {
    	// Same parsing as requestBalanceInfo, reading POINT_INFO/POINT into currentPoint with the
    	// same currency-sign rules; "0" stands in for an empty POINT.
    	String msg = "";
    	currentPoint = "";
    	msg = mContext.getResources().getString(R.string.none_info);
    	
        Log.d(THIS_FILE, "REQUEST POINT INFO : START");
        String rs = postPointInfo();
        Log.d(THIS_FILE, "REQUEST POINT INFO : END");
        Log.d(THIS_FILE, "RESULT : " + rs);
        if (rs != null && rs.length() != 0) {
            try {
                JSONObject jObject = new JSONObject(rs);
                
                JSONObject responseObject = jObject.getJSONObject("RESPONSE");
                Log.d("RES_CODE", responseObject.getString("RES_CODE"));
                Log.d("RES_TYPE ", responseObject.getString("RES_TYPE"));
                Log.d("RES_DESC ", responseObject.getString("RES_DESC"));
                
                if (responseObject.getString("RES_CODE").equalsIgnoreCase("0")) { //RESP_SUCCESS
                	JSONObject PointObject = jObject.getJSONObject("POINT_INFO");
	                if (PointObject != null) {
	        			String point = PointObject.getString("POINT");
	        	    	String currency = PointObject.getString("CURRENCY");
	        			Log.d("POINT", point);
	        			Log.d("CURRENCY", currency);
	        			
	        			if (point == null || point.length() == 0) point = "0";
	        			
	        			if (currency != null) {
	        				if (currency.equalsIgnoreCase("us")) {
	        					currentPoint = "$" + point;
	        				} else if (currency.equalsIgnoreCase("cn")) {
	        					currentPoint = "元" + point;
	        				} else {
	        					currentPoint = "\u20a9" + point;
	        				}
	        			} else {
	        				currentPoint = "\u20a9" + point;
	        			}
	        		}
                } else {
                	Log.d(THIS_FILE, responseObject.getString("RES_TYPE") + "ERROR =" + responseObject.getString("RES_DESC"));
                }
            } catch(Exception e) {
            	Log.e(THIS_FILE, "JSON", e);
            }
        }
        return msg;
    }
    
    /**
     * Points counterpart of updateBalanceInfo, carrying the value through currentPoint and the
     * POINT message codes.
     */
    private void updatePointInfo() {
        Thread t = new Thread() {
            public void run() {
                handler.sendEmptyMessage(DIALER_POINT_REQUEST);
                requestPointInfo();
                handler.sendEmptyMessage(DIALER_POINT_UPDATE);
            }
        };
        
        try {
        	t.setPriority(Thread.MIN_PRIORITY);
        } catch (SecurityException e) { 
        	e.printStackTrace();
        }
        t.start();
    }
    
	/**
	 * "0" in "phone_background" selects the built-in image. Any other value loads
	 * user_background.png from the app's private "images" directory, the file saveAsFile writes,
	 * and falls back to the built-in image when that file is absent. Exceptions are swallowed,
	 * leaving the current background in place.
	 */
	public void setDialerBackground() {
		if (mPrefs.getPreferenceStringValue("phone_background").equalsIgnoreCase("0")) {
			dialerBack.setBackgroundResource(R.drawable.dialer_background);
		}
		else {
		    try {
		        File f = this.getDir("images", Context.MODE_PRIVATE);
		        String path = f.getAbsolutePath()+"/";
                Log.i(THIS_FILE, "Image Path="+path+USER_PHOTO_FILE);
		        File image_file = new File(path+USER_PHOTO_FILE);
		        if (image_file.exists()) {
		            BitmapDrawable dbmp = new BitmapDrawable(path+USER_PHOTO_FILE);
		            dialerBack.setBackgroundDrawable(dbmp);
		            dialerBack.invalidate();
		        }
		        else {
		        	dialerBack.setBackgroundResource(R.drawable.dialer_background);
		        }
        	} catch (Exception e) {}
		}
	}

    public void onClick(View view)  {
    	int view_id = view.getId();
        String number = "";
    	switch (view_id) {
    	// Tapping delete removes one character, except that "+" is kept and a number equal to the
    	// bare country code clears the country instead. E.g. with code "+82", digits "+821" become
    	// "+82", and a further tap on "+82" resets to "+" with the prompt texts.
    	case R.id.dial_delete: {
    		number = GetPhoneNumber();
    		if (number.length() > 0 && !number.equalsIgnoreCase("+")) {
    			if (mCountryCode.length() > 0) {
    				if (!number.equalsIgnoreCase(mCountryCode)) {
	    				SetPhoneNumberEvent(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
	    				return;
    				}
    				
    				mCountryCode = "";
    				mCountryName = "";
    				mCountryGmt = "";
    				setCountryInfo();
    				return;
    			}
    			
    			SetPhoneNumberEvent(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    		}
            break;
    	}
    	// The country list opens only when the table is loaded. Otherwise a dialog explains, and
    	// its button opens the list only if loading finished in the meantime.
    	case R.id.select_country: {
    		if (CountryContainer.isCompleteLoad()) {
    	        Intent intent = new Intent(this, CountryList.class);
    	        startActivityForResult(intent, SELECT_COUNTRY);
    		} else {
                Resources res = this.getResources();
                AlertDialog msgDialog = new AlertDialog.Builder(this).create();
                String description = res.getString(R.string.load_country_desc);
                msgDialog.setMessage(description);
                msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int i){
                    	if (CountryContainer.isCompleteLoad()) {
                    		Intent intent = new Intent(Dialer.this, CountryList.class);
                    		startActivityForResult(intent, SELECT_COUNTRY);
                        }
                  }
                });
                msgDialog.show();
    		}
    		break;
    	}
    	// A tap re-requests the value for the current mode; a long press, handled in onLongClick,
    	// switches the mode.
    	case R.id.layout_freecall_info: {
    		if (mDispMode == 0) {
    			updateBalanceInfo();
    		} else {
    			updatePointInfo();
    		}
    		
    		break;
    	}
    	}
    }

    /**
     * Validates the number, strips or adds the country prefix, gathers recording, prepaid and
     * billing preferences, and hands off to callProcess. Each failed check shows a dialog and
     * returns without calling.
     */
    private void makeInterCall() {
    	String number = "";
        String cid = mPrefs.getPreferenceStringValue("user_phone_number");
        // A registered caller number ("user_phone_number") is required before any call request is
        // sent.
        if (cid == null || cid.length() == 0 ) {
            Resources res = this.getResources();
            AlertDialog msgDialog = new AlertDialog.Builder(this).create();
            msgDialog.setMessage(res.getString(R.string.need_auth_number_desc));
            msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int i){
              }
            });
            msgDialog.show();
            return;
        }
        
        number = GetPhoneNumber();
        // Rejects a number that is empty, just "+", or only the selected country code.
        if (number == null || number.length() == 0 || number.equalsIgnoreCase("+") || number.equalsIgnoreCase(mCountryCode)) {
            Resources res = this.getResources();
            AlertDialog msgDialog = new AlertDialog.Builder(this).create();
            msgDialog.setMessage(res.getString(R.string.send_sms_warning));
            msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int i){
              }
            });
            msgDialog.show();
    		return;
        }
        
        // Length counts the "+" and all digits: "+8210" (5) passes, while "+821" (4) or a
        // 20-character number is rejected.
        if (number.length() < 5 || number.length() > 19) {
            Resources res = this.getResources();
            AlertDialog msgDialog = new AlertDialog.Builder(this).create();
            msgDialog.setMessage(res.getString(R.string.send_sms_warning));
            msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int i){
              }
            });
            msgDialog.show();
            return;
        }
        
		// The server gets digits without "+": "+821012345678" becomes "821012345678", and
		// "1012345678" with code "+82" also becomes "821012345678".
		if (number.startsWith("+")) {
			number = number.substring(1, number.length());
		} else if (mCountryCode != null && mCountryCode.startsWith("+")) {
			number = mCountryCode.substring(1, mCountryCode.length()) + number;
		}
        
		// Boolean preferences are sent as the strings "1" or "0".
		String recording = "0";
		boolean record = mPrefs.getPreferenceBooleanValue("recording");
		if (record) {
			recording = "1";
		}
		
		String prepaid = "0";
		boolean is_prepaid = mPrefs.getPreferenceBooleanValue("prepaid");
		if (is_prepaid) {
			prepaid = "1";
		}
		
        boolean is_bill = mPrefs.getPreferenceBooleanValue("is_bill");
        String udid = mPrefs.getPreferenceStringValue("user_udid");
        callProcess(cid, number, recording, prepaid, is_bill, udid);        	
    }

    /**
     * Maps a dial-pad key to an edit, the contact picker, a call or an SMS.
     */
    private void keyPressed(int keyCode) {
        String number = GetPhoneNumber();
    	KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        switch (keyCode) {
        case KeyEvent.KEYCODE_0: {
        	if (number.length() == 1) {
        		/* Refuse 0 right after the leading "+" */
                Resources res = this.getResources();
                AlertDialog msgDialog = new AlertDialog.Builder(this).create();
                msgDialog.setMessage(res.getString(R.string.wrong_phone_number));
                msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int i){
                  }
                });
                msgDialog.show();
            }
        	else
        		SetPhoneNumberEvent(keyCode, event);
            break;
        }
        // The picked contact comes back through onActivityResult SELECT_CONTACT and is shown by
        // UpdateNumber on resume.
        case DialPad.KEY_CONTACT:
            //Save Number and Load Contact List
            Intent intent = new Intent(Dialer.this, Contacts.class);
            intent.putExtra("SelectType", 0);
            startActivityForResult(intent, SELECT_CONTACT);
            break;
        case DialPad.KEY_DIAL:
            makeInterCall();
            break;
        case DialPad.KEY_SMS:
        	sendSms();
        	break;
        // Digits, "*" and "#" go to the digits field through SetPhoneNumberEvent.
        default: { /* 0~9,*,# */
			SetPhoneNumberEvent(keyCode, event);
            break;
        }
        }
    }
    
    /**
     * DialPad callback: a dialTone of -1 skips the tone, and the key is then handled the same way
     * either way.
     */
    public void onTrigger(int keyCode, int dialTone) {
        if (dialTone != -1){
        	dialFeedback.giveFeedback(dialTone);
        }
        
        Log.i(THIS_FILE + ".java-onTrigger", "DialKeyEvent");
		keyPressed(keyCode);
    }
    
    /**
     * Back finishes the activity directly; the event is still passed on to super.onKeyDown.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                break;
            default: {}
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override 
    public void onBackPressed() {
    	finish();
    }

    /**
     * Returns true for the views it handles, which consumes the long click so the same view's
     * click handler does not run as well.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            // Clearing the country sends digits back to "+" with the prompt labels through
            // setCountryInfo.
            case R.id.dial_delete:
                mCountryCode = "";
                mCountryName = "";
                mCountryGmt = "";
                setCountryInfo();
                deleteButton.setPressed(false);
                return true;
            // While roaming, balance mode is kept; otherwise each long press switches between
            // balance (0) and points (1) and fetches the new mode's value.
            case R.id.layout_freecall_info:
            	if (isRoaming()) {
                	mDispMode = 0;
            		updateBalanceInfo();
            	} else {
            		if (mDispMode == 0) {
            			mDispMode = 1;
                		updatePointInfo();
                	} else {
                		mDispMode = 0;
                		updateBalanceInfo();
                	}
            	}
            	return true;
            // A long press on 0 resets digits to "+" and forgets the country without calling
            // setCountryInfo, so the labels are blanked instead of showing prompts.
            case R.id.dial_0:
				ResetPhoneNumber();
            	countryName.setText("");
            	countryTime.setText("");
 				mCountryCode = "";
 	            mCountryName = "";
 	            mCountryGmt = "";
               dialFeedback.hapticFeedback();
                return true;
            default:
                break;
        }
        return false;
    } 

     /* -------------------------------------
     * county code implements
     * -------------------------------------
     */
    
    public void afterTextChanged(Editable input) {
        // Called both as the TextWatcher callback and from onTextChanged, so each edit runs the
        // same lookup twice. When CountryContainer finds an entry for the shown text, the country
        // code, name and clock follow it; with no match the current country stays.
        boolean needToCloseBrace = (digits.length() != 0);
    	CountryItem country_item = getCountryItem(digits.getText().toString());
    	if (country_item != null) {
            mCountryCode = country_item.Code;
	        countryName.setText(mCountryCode + " " + country_item.getName());
	        mCountryGmt = country_item.Gmt;
	        countryTime.setText(getGmtTime(mCountryGmt));
    	}

        if (!needToCloseBrace) {
            digits.setCursorVisible(false);
        }
    }
    
    public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        /* ignore */
    };

    /**
     * Forwards to afterTextChanged so the country labels update already during the change
     * callback.
     */
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
        afterTextChanged(digits.getText());
    }
    
    /**
     * Uses the same checks and the same prefix handling as makeInterCall, then puts the fixed
     * prefix "00766" in front of the number. E.g. "+821012345678" gives the address
     * "00766821012345678", passed to a messaging activity through ACTION_VIEW with the SMS MIME
     * type. If no activity handles the intent, nothing happens.
     */
    private void sendSms() {
    	String number = GetPhoneNumber();
        if (number == null || number.length() == 0 || number.equalsIgnoreCase("+") || number.equalsIgnoreCase(mCountryCode)) {
            Resources res = this.getResources();
            AlertDialog msgDialog = new AlertDialog.Builder(this).create();
            msgDialog.setMessage(res.getString(R.string.send_sms_warning));
            msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int i){
              }
            });
            msgDialog.show();
    		return;
        }
        
        if (number.length() < 5 || number.length() > 19) {
            Resources res = this.getResources();
            AlertDialog msgDialog = new AlertDialog.Builder(this).create();
            msgDialog.setMessage(res.getString(R.string.send_sms_warning));
            msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int i){
              }
            });
            msgDialog.show();
    		return;
        }
        
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		if (number.startsWith("+")) {
			number = number.substring(1, number.length());
		} else if (mCountryCode != null && mCountryCode.startsWith("+")) {
			number = mCountryCode.substring(1, mCountryCode.length()) + number;
		}
		number = "00766" + number;
		
        sendIntent.putExtra("address", number);
        sendIntent.setType("vnd.android-dir/mms-sms");
        
        try {
            startActivity(sendIntent);
        } catch (ActivityNotFoundException ex) { }
    }
 
    /**
     * ACTION_CALL starts the call without a dialer screen. The number may be a dial string such as
     * "access,number#" from callProcess. The "load_recents_call" preference is cleared before
     * dialing.
     */
    private void gsmCall(String number) {
        Log.i("Dialer", "gsmCall : "+ number);
        mPrefs.setPreferenceBooleanValue("load_recents_call", false);
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    //////////////////////////////////////////////////
    // OPTIONS MENU MANAGEMENT
    //////////////////////////////////////////////////
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds every item; onPrepareOptionsMenu rebuilds the list each time before it is shown.
        if (menu != null) {
            menu.add(0, MENU_OPTION_BACKGROUND, 0, R.string.opt_menu_background).setIcon(R.drawable.ic_menu_background);
            menu.add(0, MENU_OPTION_POINTCALL_REFRESH, 0, R.string.opt_menu_pointcall).setIcon(R.drawable.ic_menu_reload);
            menu.add(0, MENU_OPTION_FREEPAID_REFRESH, 0, R.string.opt_menu_freepaid).setIcon(R.drawable.ic_menu_reload);
            menu.add(0, MENU_OPTION_CLOSE, 0, R.string.opt_menu_quit).setIcon(R.drawable.ic_menu_close);
        }
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is cleared and rebuilt so that the points refresh item appears only when not
        // roaming.
        if (menu != null) {
            menu.clear();
            // Build options menu
            menu.add(0, MENU_OPTION_BACKGROUND, 0, R.string.opt_menu_background).setIcon(R.drawable.ic_menu_background);
            if (!isRoaming())
            	menu.add(0, MENU_OPTION_POINTCALL_REFRESH, 0, R.string.opt_menu_pointcall).setIcon(R.drawable.ic_menu_reload);
            menu.add(0, MENU_OPTION_FREEPAID_REFRESH, 0, R.string.opt_menu_freepaid).setIcon(R.drawable.ic_menu_reload);
            menu.add(0, MENU_OPTION_CLOSE, 0, R.string.opt_menu_quit).setIcon(R.drawable.ic_menu_close);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
        // Each refresh item first sets the display mode and then fetches that mode's value.
        switch (item.getItemId()) {
        case MENU_OPTION_FREEPAID_REFRESH:
        	mDispMode = 0;
    		updateBalanceInfo();
        	break;
        case MENU_OPTION_BACKGROUND:
        	setBackground();
        	break;
        case MENU_OPTION_POINTCALL_REFRESH:
        	mDispMode = 1;
        	updatePointInfo();
        	break;
        // Broadcasts a QUIT command, under the extra key "commnad", on the "com.prirerio.COMMAND"
        // action, then finishes this activity.
        case MENU_OPTION_CLOSE: {
            Intent intent = new Intent("com.prirerio.COMMAND");
            intent.putExtra("commnad", "QUIT");
            sendBroadcast(intent);
        	finish();
        	break;
        }
        default:
            break;
        }
        return true;
    }
    
    /**
     * Handles the image picker, country list and contact picker results. onActivityResult runs
     * before onResume, so values parked here are shown by onResume's setCountryInfo and
     * UpdateNumber.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        // The cropped image is taken only when the result has data, extras and an action. It is
        // read from the temp file the cropper wrote, not from the returned intent.
        case SELECT_PICTURE: {
            if (resultCode == RESULT_OK) {
            	 if(data == null) {
                     //Display an error
                     Log.w(THIS_FILE,"Null data, but RESULT_OK, from image picker!");
                 } else {
                     Bundle extras = data.getExtras();
                     if(extras != null) {
                     	tempFile = getTempFile();
                         
                         if(data.getAction() != null) {
                         	Resources res = mContext.getResources();
                             mProgressDialog = ProgressDialog.show(Dialer.this, res.getString(R.string.apply_background), res.getString(R.string.apply_background_desc), false);
                             // Decoding and saving run off the UI thread while a progress dialog
                             // shows. mUpdateResults, posted to handler, applies the image.
                             Thread t = new Thread() {
                                 public void run() {
                                	 setBackground(tempFile);
                                     handler.post(mUpdateResults);
                                 }
                             };
                             t.start();
                         }
                     }
                 }
            }
            break;
        }
        // Country, name and GMT come from the list's result extras, and the clock text is taken as
        // the list formatted it.
        case SELECT_COUNTRY: {
        	if (resultCode == RESULT_OK) {
                mCountryCode = data.getStringExtra("COUNTRY_CODE");
                mCountryName = data.getStringExtra("COUNTRY_NAME");
                mCountryGmt = data.getStringExtra("COUNTRY_GMT");
		        countryName.setText(mCountryCode + " " + mCountryName);
		        countryTime.setText(data.getStringExtra("COUNTRY_TIME"));
                // Parks the code so UpdateNumber on resume shows just the new prefix in digits.
                mSaveNumber = mCountryCode;
                mSaveName = null;
        	}
            break;
        }
        case SELECT_CONTACT:
            if (resultCode == RESULT_OK) { 
                String number = data.getStringExtra("PhoneNumber");
                String displayName = data.getStringExtra("displayName");
                // The contact's number is normalized by ContactHelper.fullNumber. The number and
                // name are parked so that on resume digits show the name while mPhoneNumber holds
                // the number.
                this.mSaveNumber = ContactHelper.fullNumber(number, false);
                this.mSaveName = displayName;
                
        		// The country labels follow the contact's number when the table has a matching
        		// entry; the Korean or English name is chosen by mLocale.
        		CountryItem country_item = CountryContainer.getCountryItem(this.mSaveNumber, mLocale);
        		if (country_item != null) {
        			if (mLocale.equalsIgnoreCase("한국어")) {
        				countryName.setText(country_item.Code + " " + country_item.NameKor);
        				mCountryName = country_item.NameKor;
        			}
        			else {
        				countryName.setText(country_item.Code + " " + country_item.NameEng);
        				mCountryName = country_item.NameEng;
        			}
			        countryTime.setText(country_item.getGmtTime(country_item.Gmt));
        			mCountryCode = country_item.Code;
        		}
            }
            break;
        default: {
        }
        }
    }
    
    /**
     * Item 0 stores "0" in "phone_background" and restores the built-in image right away; item 1
     * starts the image picker.
     */
    private void setBackground() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.select_background);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setItems(R.array.select_background_options, new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which){
            	switch (which) {
            	case 0:
            		mPrefs.setPreferenceStringValue("phone_background", "0");
            		setDialerBackground();
            		break;
            	case 1:
            		selectBackgroundImage();
            		break;
            	default:
            		break;
            	}
            }
        });
        builder.show();
    }
    
    /**
     * Needs mounted external storage for the crop output. Without it a dialog is shown.
     * Exceptions, including a missing picker, are swallowed.
     */
    private void selectBackgroundImage() {
        try {
        	Resources res = mContext.getResources();
            
            // null when external storage is not mounted; see getTempFile.
            Uri temUri = getTempUri();
            if (temUri == null) {
            	AlertDialog msgDialog = new AlertDialog.Builder(this).create();
            	msgDialog.setMessage(res.getString(R.string.no_sd_card));
                msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int i){
                  }
                });
                msgDialog.show();
            } else {
            	
	            // The crop aspect and output size are set to dialerBack's current pixel size so
	            // the image fills the view. With "return-data" false the cropper writes to the
	            // temp URI instead of returning a bitmap in the intent.
	            Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", dialerBack.getWidth());
                intent.putExtra("aspectY", dialerBack.getHeight());
                intent.putExtra("outputX", dialerBack.getWidth());
                intent.putExtra("outputY", dialerBack.getHeight());
                intent.putExtra("scale", true);
                intent.putExtra("return-data", false);
                intent.putExtra("output", temUri);
                intent.putExtra("outputFormat",
                		Bitmap.CompressFormat.PNG.toString());
                intent.putExtra("noFaceDetection", false);
                intent.putExtra("outputFormat", "PNG");
                try {
                    startActivityForResult(Intent.createChooser(intent, res.getString(R.string.opt_menu_background)), SELECT_PICTURE);
                } catch (ActivityNotFoundException ex) { }
            }
        } catch(Exception e) {}
    }
    
    /**
     * Runs on a worker thread: decodes the cropped temp file and writes a PNG copy under the fixed
     * private file name that setDialerBackground reads.
     */
    private void setBackground(final File tempFile) {
        final String path = tempFile.getAbsolutePath();
        mBackgroundBitmap = new BitmapDrawable(path);
        if (mBackgroundBitmap != null) {
            saveAsFile(path, USER_PHOTO_FILE, mBackgroundBitmap);
        }
    }
    

    /**
     * Storing "1" makes setDialerBackground load the saved file on later resumes.
     */
    private void updateDialerBackgroundImage() {
    	mPrefs.setPreferenceStringValue("phone_background", "1");
        dialerBack.setBackgroundDrawable(mBackgroundBitmap);
        dialerBack.invalidate();
    }
    
    /**
     * Runs on the UI thread after the save. The image is applied, and "phone_background" set, only
     * if the activity is still showing; otherwise the file is saved but the preference keeps its
     * old value.
     */
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            if (isShowing) {
            	updateDialerBackgroundImage();
            }
        }
    };
    
    /**
     * Writes the drawable's bitmap as PNG into the private "images" directory, replacing any file
     * of that name. It returns the compress result, or false on an I/O error. PNG is lossless, so
     * the quality value 100 has no effect.
     */
    private boolean saveAsFile(final String src, final String file_name, final BitmapDrawable dbmp) {
        final String _path_NTemp = "images";
        Bitmap bmp = dbmp.getBitmap();
        try {
            File directory = getDir(_path_NTemp, MODE_PRIVATE);
            File file = new File(directory, file_name);
            
            OutputStream os = new FileOutputStream(file);
            boolean saved = bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            os.close();
            return saved;
        } catch (IOException e) {
            return false;
        }
    }
    
    /**
     * @return Uri of the temporary file to use for putting captured image
     */
    private Uri getTempUri() {
    	File f = null;
    	try {
    		f = getTempFile();
    	} catch (NullPointerException e) {
    		return null;
    	}
    	
        return (f == null)? null : Uri.fromFile(f);
    }

    /**
     * @return File object of the temporary file to use for photo cropping
     */
    private File getTempFile() {
    	// Returns null unless external storage is mounted. The file is created at the storage
    	// root; if createNewFile fails, the File object is still returned.
    	File f = null;
        if (isSDCARDMounted()){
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
     * @return Whether external media state is mounted
     */
    private boolean isSDCARDMounted(){
        // Only MEDIA_MOUNTED counts; a read-only mount is treated as absent.
        String status = Environment.getExternalStorageState();
        return status.equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Runs on the worker thread from callProcess. It parses the server reply into mConnectNumber,
     * mBilling and mConnectNumberResult and returns the text for mResults to show. With no reply
     * it returns fail_to_recv_response while the result stays -1, as callProcess set it.
     */
    private String requestCallNumber(String caller_id, String called_num, String rec_stat, String prepaid, boolean bill, String udid) {
        String msg = mContext.getResources().getString(R.string.fail_to_recv_response);       
        Log.d(THIS_FILE, "REQUEST CALL NUMBER: START");
        String rs = postCallNumber(caller_id, called_num, rec_stat, prepaid, bill, udid);
        Log.d(THIS_FILE, "REQUEST CALL NUMBER : END");
        Log.d(THIS_FILE, "RESULT : " + rs);
        
        if (rs != null && rs.length() != 0) {
            try {
                JSONObject jObject = new JSONObject(rs);
                JSONObject responseObject = jObject.getJSONObject("RESPONSE");
                
                Log.d("RES_CODE", responseObject.getString("RES_CODE"));
                Log.d("RES_TYPE ", responseObject.getString("RES_TYPE"));
                Log.d("RES_DESC ", responseObject.getString("RES_DESC"));
        
                if (responseObject.getString("RES_CODE").equalsIgnoreCase("0")) { //RESP_SUCCESS
                	JSONObject callObject = jObject.getJSONObject("CALL_INFO");
                	String connect_number;
                	
                	// 0 unless a billing branch below changes it: mResults then dials without
                	// asking and ignores the message.
                	mConnectNumberResult = 0;
                	connect_number = callObject.getString("NUMBER");
                	mBilling = callObject.getString("BILLING");
                	Integer bill_code = getBillCode(bill);
                	// Unbilled when BILLING is "0" and the bill code is 0 or 1. While roaming
                	// (codes 2 and 3) every call takes the billed path.
                	if (mBilling.equalsIgnoreCase("0") && bill_code != 2 && bill_code != 3) {
                		//NON BILLED
                	}
                	else {
                		String rate = callObject.getString("RATE");
                		String talktime = callObject.getString("TALKTIME");
                		String currency = null;
            			if (callObject.has("CURRENCY")) 
            				currency = callObject.getString("CURRENCY");
            			
            			String currency_text;
            			if (currency != null) {
            				if (currency.equalsIgnoreCase("us")) {
            					currency_text = "$" + rate;
            				} else if (currency.equalsIgnoreCase("cn")) {
            					currency_text = "元" + rate;
            				} else {
            					currency_text = "\u20a9" + rate;
            				}
            			}
            			else {
            				if (bill_code == 3)
            					currency_text = "$" + rate;
            				else
            					currency_text = "\uffe6" + rate;
            			}
                		// Zero talk time sets result 2 and returns at once, before NUMBER and
                		// DIRECT_NUMBER are applied. mConnectNumber then keeps the "" that
                		// callProcess set, and mResults offers the top-up dialog.
                		if ((mBilling.equalsIgnoreCase("1") || bill_code == 2 || bill_code == 3) && talktime.equalsIgnoreCase("0")) {
                			msg = mContext.getResources().getString(R.string.msg_billed_call0, currency_text);
                			mConnectNumberResult = 2;
                			return msg;
                		}
                		else if (mBilling.equalsIgnoreCase("1") || bill_code == 2 || bill_code == 3) {
                			msg = mContext.getResources().getString(R.string.msg_billed_call1, currency_text, talktime);
                			mConnectNumberResult = 1;
                		}
                	}
                	
                	// An empty NUMBER turns the outcome into an error even if a billing message
                	// was prepared above.
                	if (connect_number == null || connect_number.length() == 0) {
                		msg = mContext.getResources().getString(R.string.fail_to_connect_number);
                		mConnectNumberResult = -1;
                	}
                	
                	mConnectNumber = connect_number;
                	
              		// A non-empty DIRECT_NUMBER replaces mConnectNumber. When another contact
              		// already holds it, it is removed from that contact; when it ends up
              		// unassigned, it is added to mDisplayName's contact and a toast reports this.
              		if (callObject.has("DIRECT_NUMBER")) {
              			String direct_number = callObject.getString("DIRECT_NUMBER");
              			if (direct_number != null && direct_number.length() > 0) {
                  			//Save the direct number to the contact, replacing one saved under another name
              				String direct_name = ContactHelper.getContactsNameByPhoneNumber(mContext, direct_number);
                  			if (direct_name != null && direct_name.length() > 0) {
                  				if (!mDisplayName.equalsIgnoreCase(direct_name)) {
                  					ContactHelper.removeDirectNumber(mContext, direct_name, direct_number);
                  					direct_name = null;
                  				}
                  			}
                  			
                  			if (direct_name == null || direct_name.length() == 0) {
                  				ContactHelper.addDirectNumber(mContext, mDisplayName, direct_number);
                  				String fmt_msg = mContext.getResources().getString(R.string.msg_directcall_add, direct_number);
                        		handler.sendMessage(handler.obtainMessage(DIALER_SHOW_MESSAGE, fmt_msg));
                        	}
                  			mConnectNumber = direct_number;
        				}
              		}
                    else if (!isRoaming() && mDisplayName != null && mDisplayName.length() > 0) {
                    	// Without a direct number, a named call outside roaming only produces the
                    	// msg_directcall_full toast.
                    	String fmt_msg = mContext.getResources().getString(R.string.msg_directcall_full);
                    	handler.sendMessage(handler.obtainMessage(DIALER_SHOW_MESSAGE, fmt_msg));
                    }
                } else {
                	// The server's RES_DESC is shown on a second line after the generic failure
                	// text.
                	msg = mContext.getResources().getString(R.string.fail_to_make_call) + "\n" + "(" + responseObject.getString("RES_DESC") + ")";
                	mConnectNumberResult = -1;
                	Log.d(THIS_FILE, responseObject.getString("RES_TYPE") + "ERROR =" + responseObject.getString("RES_DESC"));
                }
            } catch(Exception e) {
            	// Any JSON or lookup exception counts as a server failure with result -1.
            	Log.e(THIS_FILE, "JSON", e);
            	msg = mContext.getResources().getString(R.string.fail_to_connect_server);
            	mConnectNumberResult = -1;
            }
        }
        return msg;
    }
    
    /**
     * Dialogs are opened only while the activity is showing, because one cannot be added to a
     * paused or finishing activity's window.
     */
    private void showMessage(String msg)
    {
        if (isShowing) {
            Resources res = this.getResources();
            AlertDialog msgDialog = new AlertDialog.Builder(this).create();
            msgDialog.setMessage(msg);
            msgDialog.setButton(res.getString(R.string.confirm), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int i){
                }
            });
            msgDialog.show();
        }
    }
    
    /**
     * Asks the user to accept a billed call; "yes" dials the connect number.
     */
    private void confirmMessage(String msg)
    {
        if (isShowing) {
            Resources res = mContext.getResources();
            AlertDialog msgDialog = new AlertDialog.Builder(mContext).create();
            msgDialog.setTitle(mContext.getResources().getString(R.string.make_call));
            msgDialog.setMessage(msg);
            msgDialog.setButton(res.getString(R.string.yes), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int i){
                	// mConnectNumber is read when the button is pressed, not when the dialog was
                	// built.
                	gsmCall(mConnectNumber);
                }
            });
            msgDialog.setButton2(res.getString(R.string.no), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int i){
                }
            });
            msgDialog.show();
        }
    }
    
    /**
     * Offers a top-up when talk time is zero; no call is placed from this dialog.
     */
    private void billingMessage(String msg)
    {
        if (isShowing) {
            Resources res = mContext.getResources();
            AlertDialog msgDialog = new AlertDialog.Builder(mContext).create();
            msgDialog.setTitle(mContext.getResources().getString(R.string.make_call));
            msgDialog.setMessage(msg);
            msgDialog.setButton(res.getString(R.string.yes), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int i){
            		Resources res = getResources();
            		boolean is_bill = mPrefs.getPreferenceBooleanValue("is_bill");
            		Integer bill_code = getBillCode(is_bill);
                    // Bill code 3 (roaming with an overseas SIM or the "oversea" preference) opens
                    // PurchaseActivity; other codes open the charging page in WebClient.
                    if (bill_code == 3) {
                    	Intent intent = new Intent(Dialer.this, PurchaseActivity.class);
                    	startActivity(intent);
                    }
                    else {
                    	Intent intent = new Intent(Dialer.this, WebClient.class);
	                    intent.putExtra("url", "http://203.0.113.10/mcash/payment.php?os=android");
	                    intent.putExtra("title", res.getString(R.string.prepaid_charging));
	                    intent.putExtra("button", res.getString(R.string.back));
	                    startActivity(intent);
                    }
                }
            });
            msgDialog.setButton2(res.getString(R.string.no), new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int i){
                }
            });
            msgDialog.show();
        }
    }
    
    /**
     * The "roaming_select" preference, when non-empty, fixes the country. Otherwise the network's
     * ISO country code from TelephonyManager is used, which is empty when no network is available.
     */
    private String getMyPhoneCountry() {
    	String roaming_code = mPrefs.getPreferenceStringValue("roaming_select");
    	if (roaming_code != null && roaming_code.length() > 0) {
    		Log.d(THIS_FILE, "ROAMING : " + roaming_code + " (FIX)");
    	}
    	else {
	    	TelephonyManager mTelephonyMgr;
	    	mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	    	roaming_code = mTelephonyMgr.getNetworkCountryIso();
	    	Log.d(THIS_FILE, "ROAMING : " + roaming_code);
    	}
    	return roaming_code;
    }
    
    /**
     * Country of the SIM card, used only by isOverSeas.
     */
    private String getSIMCountry() {
    	TelephonyManager mTelephonyMgr;
    	mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	String sim_code = mTelephonyMgr.getSimCountryIso();
    	Log.d(THIS_FILE, "SIM : " + sim_code);
    	return sim_code;
    }
    
    /**
     * Only "kr" counts as home; null gives false, while any other value, including the empty
     * string from getNetworkCountryIso with no network, counts as roaming.
     */
    private Boolean isRoaming() {
    	String country = getMyPhoneCountry();
        if (country == null)
        	return false;
        
        if (country.equalsIgnoreCase("kr"))
            return false;
        else
        	return true;
    }
    
    /**
     * The "oversea" preference forces true. Otherwise the result is true unless the SIM country is
     * "kr".
     */
    private Boolean isOverSeas() {
        boolean oversea = mPrefs.getPreferenceBooleanValue("oversea");
        if (oversea) {
        	return true;
        } 
        else {
        	String country = getSIMCountry();
            if (country == null)
            	return false;
            
            if (country.equalsIgnoreCase("kr"))
                return false;
            else
            	return true;
        }
    }
    
    /**
     * Maps billing state to the code sent to the server: 0 plain, 1 billed, 2 roaming with a home
     * SIM, 3 roaming with an overseas SIM or the "oversea" preference. E.g. bill=true, network
     * "us", SIM "kr": code starts at 1 and becomes 2 because of roaming.
     */
    private Integer getBillCode(Boolean bill) {
    	Integer code = 0;
        if (bill) {
        	code = 1;
        }
        
        if (isRoaming()) {
            if (isOverSeas())
            	code = 3;
        	else
        		code = 2;
        }
        return code;
    }
    
    private String getRoamingConnectNumber()
    {
    	String connect_number = null;
    	String country = getMyPhoneCountry();
        if (country == null)
        	return connect_number;
        
        // These territories share the "us" entry, e.g. "ca" looks up the same access number as
        // "us".
        if (country.equalsIgnoreCase("ca") || country.equalsIgnoreCase("pr") || country.equalsIgnoreCase("mp")
            || country.equalsIgnoreCase("gu") || country.equalsIgnoreCase("as"))
        	country = "us";
            
    	// Returns null when the list is absent, has no entry for the country, or the entry is
    	// empty; callProcess then reports a failure.
    	if (GcallMain.mRoamingList != null) {
    		connect_number = GcallMain.mRoamingList.get(country);
    		if (connect_number != null && connect_number.length() > 0)
    		{
    			return connect_number;
    		}
     	}
    	return null;
    }
    
    /**
     * Turns a country code into a localized label. "uk", "Unk" and "gb" all map to the UK string;
     * other codes are returned as given, and null gives "".
     */
    private String getRoamingName() {
    	String country = getMyPhoneCountry();
        if (country == null)
        	country = "";
        else {
        	 if (country.equalsIgnoreCase("us"))
        		 country = getResources().getString(R.string.USA);
        	 else if (country.equalsIgnoreCase("cn"))
        		 country = getResources().getString(R.string.CHINA);
        	 else if (country.equalsIgnoreCase("jp"))
        		 country = getResources().getString(R.string.JAPAN);
        	 else if (country.equalsIgnoreCase("uk"))
        		 country = getResources().getString(R.string.UK);
        	 else if (country.equalsIgnoreCase("Unk"))
        		 country = getResources().getString(R.string.UK);
        	 else if (country.equalsIgnoreCase("gb"))
        		 country = getResources().getString(R.string.UK);
		}
        return country;
    }
    
    /**
     * True when either the mobile or the Wi-Fi network reports a connection.
     */
    private Boolean isOnline()
    {
        ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        
        NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi   = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (!mobile.isConnected() && !wifi.isConnected()) {
        	return false;
        }
        
        return true;
    }
    
    /**
     * Resets the call outputs, then either dials through a roaming access number when offline or
     * asks the server on a worker thread and lets mResults act on the answer.
     */
    private void callProcess(final String caller_id, final String called_num, final String rec_stat, final String prepaid, final boolean bill, final String udid) {
    	mConnectNumber = "";
    	mConnectNumberResult = -1;
    	mBilling = "";
    	mMsg = "";
    	
        if (! isOnline()) {
        	String roaming = getRoamingConnectNumber();
    		if (roaming == null) {
	            showMessage(getResources().getString(R.string.fail_to_make_call));
	        } else {
	        	// The comma is the dial-string pause, so the access number connects before the
	        	// called number is sent. E.g. access number A and called number 821012345678 give
	        	// "A,821012345678#".
	        	String request = roaming + "," + called_num + "#";
	        	gsmCall(request);
	        }
        } 
        else {
	        Thread t = new Thread() {
	            public void run() {
	        		mMsg = requestCallNumber(caller_id, called_num, rec_stat, prepaid, bill, udid);
	                // mMsg and the other call fields are written before this post, so mResults
	                // reads the finished values on the UI thread.
	                call_handler.post(mResults);
	            }
	        };
	        t.start();
        }
    }

    /**
     * Created while the activity object is built on the UI thread, so posted runnables run there.
     */
    private Handler call_handler = new Handler();
    /**
     * Dismisses any progress dialog and, only while showing, branches on mConnectNumberResult:
     * below 0 shows the error, 2 offers a top-up, above 0 asks for confirmation, and 0 dials
     * directly. An empty message for codes 1 or 2 also dials directly.
     */
    final Runnable mResults = new Runnable() {
        public void run() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            
            if (isShowing) {
            	if (mConnectNumberResult < 0) {
            		showMessage(mMsg);
            	}
            	else if (mConnectNumberResult == 2) {
            		if (mMsg != null && mMsg.length() > 0) {
            			billingMessage(mMsg);
            		}
            		else
            			gsmCall(mConnectNumber);
            	}
            	else if (mConnectNumberResult > 0) {
            		if (mMsg != null && mMsg.length() > 0) {
            			confirmMessage(mMsg);
            		}
            		else
            			gsmCall(mConnectNumber);
            	}
            	else {
            		gsmCall(mConnectNumber);
            	}
            }
        }
    };
    

    /**
     * Posts the call request to one of three preference URLs and returns the body, or null on
     * failure, as postBalanceInfo does.
     */
    private String postCallNumber(String caller_id, String called_num, String rec_stat, String prepaid, boolean is_bill, String udid) {
    	Integer bill = getBillCode(is_bill);
    	String url_call_info;
    	// Roaming takes priority; otherwise a shown contact name selects the direct-call URL.
    	if (isRoaming()) {
    		url_call_info = mPrefs.getPreferenceStringValue("url_get_call_info_roaming");
    	}
    	else if (mDisplayName != null && mDisplayName.length() > 0) {
    		url_call_info = mPrefs.getPreferenceStringValue("url_get_call_info_dc");
    	}
    	else
    		url_call_info = mPrefs.getPreferenceStringValue("url_get_call_info");
    	
    	// Only the name is URL-encoded, since it can hold spaces and non-ASCII characters; a null
    	// name becomes "".
    	String name = mDisplayName;
    	if (name == null) name = "";
    	try {
 			name = URLEncoder.encode(name, "utf-8");
 		} catch (UnsupportedEncodingException e1) {
 			e1.printStackTrace();
 		}
    	String url = url_call_info
    			+ "?caller_id=" + caller_id
    			+ "&called_num=" + called_num
    			+ "&rec_stat=" + rec_stat
    			+ "&prepaid=" + prepaid
    			+ "&bill=" + bill
    			+ "&udid=" + udid
    			+ "&country=" + getMyPhoneCountry()
    			+ "&name=" + name;
    	HttpClient httpclient = new HttpsClient(this);
        HttpPost httppost = new HttpPost(url);
        
        try {
        	httppost.setHeader("User-Agent", "GCALL/Android");
        	Log.d(THIS_FILE, "HTTPS POST EXEC : " + url);
            HttpResponse response = httpclient.execute(httppost);
            BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            return sb.toString();
        } 
        catch (ClientProtocolException e) {
        	Log.e(THIS_FILE, "ClientProtocolException", e);
        } 
        catch (IOException e) {
        	Log.e(THIS_FILE, "IOException", e);
        }
        finally {
        	httpclient.getConnectionManager().shutdown();
        }
        return null;
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Receive Dial Command
    ///////////////////////////////////////////////////////////////////////
    private BroadcastReceiver gcallDialReceiver = new BroadcastReceiver() {
        // Handles dial commands broadcast while the dialer is in front: it loads the number into
        // the dialer, updates the country labels, and places the call through makeInterCall's
        // checks.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra(EXTRA_DIAL);
            if (action == null || !action.equalsIgnoreCase("DIAL")) {           
            	return; /* ignore all dial command except DIAL */
            }
            
            String number = intent.getStringExtra(EXTRA_CALL_NUMBER);
            if (number != null && number.length() > 0) {
            	// The number is treated as international: "821012345678" becomes "+821012345678"
            	// before the country lookup.
            	if (!number.startsWith("+"))
            		number = "+" + number;	
            	
            	// SetPhoneNumber clears any shown contact name, so postCallNumber uses the plain
            	// call URL unless roaming.
            	SetPhoneNumber(number);
            	CountryItem country_item = CountryContainer.getCountryItem(number, mLocale);
        		if (country_item != null) {
        			if (mLocale.equalsIgnoreCase("한국어")) {
        				countryName.setText(country_item.Code + " " + country_item.NameKor);
        				mCountryName = country_item.NameKor;
        			}
        			else {
        				countryName.setText(country_item.Code + " " + country_item.NameEng);
        				mCountryName = country_item.NameEng;
        			}
			        countryTime.setText(country_item.getGmtTime(country_item.Gmt));
        			mCountryGmt = country_item.Gmt;
        			mCountryCode = country_item.Code;
        		}
            	makeInterCall();
            }
        }
    };

    /**
     * Saves the selected country under the "last_country_code", "last_country_name" and
     * "last_country_gmt" preferences when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(THIS_FILE, "DESTROY!! ");
    	if (mCountryCode != null) {
    		Log.d(THIS_FILE, "LAST SELECT COUNTRY CODE=" + mCountryCode);
	        mPrefs.setPreferenceStringValue("last_country_code", mCountryCode);
	        mPrefs.setPreferenceStringValue("last_country_name", mCountryName);
	        mPrefs.setPreferenceStringValue("last_country_gmt", mCountryGmt);
        }
    }
    
}
