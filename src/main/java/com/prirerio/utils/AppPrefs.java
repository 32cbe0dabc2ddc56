package com.prirerio.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;

/**
 * Utility class to manage application preferences.
 */
public class AppPrefs {
    private static final String THIS_FILE = "AppPrefs";
    
    // common
    public static final String RING_TONE = "ringtone";
    public static final String HAS_ALREADY_SETUP = "has_already_setup";
    public static final String PREPAID = "prepaid";
    public static final String OVERSEA = "oversea";
    public static final String TBSERVER = "tbserver";
    public static final String READ_OS_UPGRADE = "read_os_upgrade";
    public static final String LOAD_RECENTS_CALL = "load_recents_call";
    public static final String LOAD_COUNTY_LIST = "load_country_list";    
    public static final String NEED_FREE_CALL_INFO = "need_free_call_info";
    public static final String SAVE_COUNTY_LIST = "save_country_list";
    public static final String FREE_COUNTRY_SERIAL = "free_country_serial";
    public static final String ROAMING_SERIAL = "roaming_serial";
    public static final String LOAD_ROAMING_LIST = "load_roaming_list";    
    public static final String SAVE_ROAMING_LIST = "save_roaming_list";    
    public static final String DIAL_BACKGROUND = "phone_background";
    public static final String DIAL_PRESS_VIBRATE_MODE = "dial_press_vibrate_mode";
    public static final String DIAL_PRESS_TONE_MODE = "dial_press_tone_mode";    
    public static final String LOG_LEVEL = "log_level";
    
    public static final String ALARM_PHONE_NUMBER = "alarm_phone_number";
    public static final String ALARM_TO_NAME = "alarm_to_name";
    public static final String ALARM_AREA = "alarm_area";
    public static final String ALARM_AREA_GMT = "alarm_area_gmt";
    public static final String ALARM_REPEAT = "alarm_repeat";
    public static final String ALARM_HOUR = "alarm_hour";
    public static final String ALARM_MINUTE = "alarm_minute";
    public static final String ALARM_SOUND = "alarm_sound";
     
    public static final String RECORDING = "recording";
    
    public static final String DTMF_MODE  = "dtmf_mode";

    public static final String LOGIN_SUCCESS = "login_sucess";
    
    public static final String GLOBAL_INFO_VER = "global_info_ver";
    
    public static final String URL_COUNTRY_INFO 			= "url_country_info";
    public static final String URL_ROAMING_INFO 			= "url_roaming_info";

    public static final String URL_NOTICE_INFO 				= "url_notice_info";
    public static final String URL_GET_CDR_INFO 			= "url_get_cdr_info";    	
    public static final String URL_GET_CALL_INFO 			= "url_get_call_info";
    public static final String URL_GET_CALL_INFO_ROAMING 	= "url_get_call_info_roaming";
    public static final String URL_GET_CALL_INFO_DC			= "url_get_call_info_dc";

    public static final String URL_HOWTO 		= "url_howto";
    public static final String URL_GCALL_INFO 	= "url_gcall_info";
    public static final String URL_NOTICE 		= "url_notice";
    public static final String URL_FAQ 			= "url_faq";
    public static final String URL_QNA 			= "url_qna";
    public static final String URL_TERMS 		= "url_terms";

    public static final String URL_RATE_INFO 	= "url_rate_info";
    public static final String URL_PAYMENT 		= "url_payment";
    public static final String URL_BALANCE 		= "url_balance";
    public static final String URL_POINT 		= "url_point";

    public static final String URL_DIRECTCALL	= "url_directcall";
    
    public static final String URL_REQ_CID_AUTH = "url_req_cid_auth";
    public static final String URL_RES_CID_AUTH = "url_res_cid_auth";

    public static final String USER_ID 				= "user_id";
    public static final String USER_PASSWORD 		= "user_password";
    public static final String USER_PHONE_NUMBER 	= "user_phone_number";
    public static final String USER_UDID_NUMBER 	= "user_udid";
    public static final String USER_AUTH_NUMBER 	= "user_auth_number";
    public static final String USER_CARRIER			= "carrier";
    
    public static final String LAST_COUNTRY_CODE 	= "last_country_code";
    public static final String LAST_COUNTRY_NAME 	= "last_country_name";
    public static final String LAST_COUNTRY_GMT 	= "last_country_gmt";
    
    public static final String SHOW_NOTICE 			= "show_notice";
    
    public static final String NOTICE_SERIAL   		= "notice_serial";
    public static final String REMAIN_FREE_CALLL   	= "remain_free_call";
    public static final String SAVE_PHONE_NUMBER   	= "save_phone_number";
    public static final String IS_BILL   			= "is_bill";

    public static final String LOCALE   = "locale_select";
    public static final String ROAMING   = "roaming_select";
    public static final String IS_ROAMING   = "is_roaming";
    public static final String FREECALL   = "freecall_select";

	public final static boolean GCALL_TB = false;
	private final static String GCALL_RELEASE_TB = "DEV";
	private final static String GCALL_RELEASE    = "REL";
	public final static String  GCALL_VERSION    = "1.0.43";
	public final static boolean GCALL_ROAMING    = true;
    

	// Hashmap String preferences values
	// Do not forget to fill this hashmap when adding a new key preference
	// If not the only possible value will be null reference
    private static final HashMap<String, String> STRING_PREFS = new HashMap<String, String>() {
        private static final long serialVersionUID = 1L;
        
        {
            put(LOG_LEVEL, "1");
            put(DIAL_BACKGROUND, "0");
            put(USER_PHONE_NUMBER, "");
            put(USER_AUTH_NUMBER, "");
            put(USER_UDID_NUMBER, "");
            put(USER_ID, "");
            put(USER_PASSWORD, "");
            put(RING_TONE, "");
            put(FREE_COUNTRY_SERIAL, "201210020001");
            put(ROAMING_SERIAL, "201305070001");
            put(NOTICE_SERIAL, "");
            put(SAVE_PHONE_NUMBER, "");
            put(REMAIN_FREE_CALLL, "");   
            put(LAST_COUNTRY_CODE, "");
            put(LAST_COUNTRY_NAME, "");
            put(LAST_COUNTRY_GMT, "");
            put(USER_CARRIER, "0");
            put(LOCALE, "");
            put(ROAMING, "");
            put(GLOBAL_INFO_VER, "0.0");
            put(URL_COUNTRY_INFO, "http://api.webcall.example/country.json");
            put(URL_ROAMING_INFO, "http://api.webcall.example/v2/roaming.json");
            
            put(URL_NOTICE_INFO, "http://bbs.webcall.example/notice/notice.php");
            put(URL_GET_CDR_INFO, "http://api.webcall.example/get_cdr_info.php");
            put(URL_GET_CALL_INFO, 					"http://api.webcall.example/v2/get_call_info.php");
            put(URL_GET_CALL_INFO_ROAMING, 			"http://api.webcall.example/v2/get_call_info_roaming.php");

            put(URL_GCALL_INFO, "http://api.webcall.example/xe/index.php?mid=gcall_info");
            put(URL_HOWTO, "http://api.webcall.example/xe/index.php?mid=gcall_howto");
            put(URL_NOTICE, "http://api.webcall.example/xe/index.php?mid=gcall_notice&m=1");
            put(URL_QNA, "http://api.webcall.example/xe/index.php?mid=gcall_qna&m=1");
            put(URL_FAQ, "http://api.webcall.example/xe/index.php?mid=gcall_faq&m=1");
            put(URL_RATE_INFO, "http://api.webcall.example/get_country_rate.php");
            put(URL_TERMS, "http://api.webcall.example/gcall_terms.php");
            put(URL_PAYMENT, "https://203.0.113.1/payment_req_android.php");
            put(URL_BALANCE, "https://203.0.113.2/balance_req.php");
            put(URL_GET_CALL_INFO_DC, 				"http://api.webcall.example/v2/get_call_info_dc.php");
            put(URL_DIRECTCALL, 					"http://bbs.webcall.example/gcall_direct.php");
            put(URL_POINT, "https://203.0.113.2/point_req.php");

            put(URL_REQ_CID_AUTH, "http://203.0.113.3/req_cid_auth.php");
            put(URL_RES_CID_AUTH, "http://203.0.113.3/res_cid_auth.php");
         }
    };

    // Hashmap boolean values. See STRING likewise
    private static final HashMap<String, Boolean> BOOLEAN_PREFS = new HashMap<String, Boolean>() {
        private static final long serialVersionUID = 1L;
        {
            put(RECORDING, false);
            
            put(PREPAID, false);
            put(OVERSEA, false);
            put(TBSERVER, false);     

            put(READ_OS_UPGRADE, false);
            put(LOAD_RECENTS_CALL, false);        
            put(LOAD_COUNTY_LIST, false);        
            put(NEED_FREE_CALL_INFO, true);
            put(IS_BILL, false);
            put(SAVE_COUNTY_LIST, false);   
            put(LOAD_ROAMING_LIST, false);  
            put(SAVE_ROAMING_LIST, false);  
            put(LOGIN_SUCCESS, false);      
            put(IS_ROAMING, false);
            put(SHOW_NOTICE, false); 
        }
    };

    // Hashmap float preferences values
    // Do not forget to fill this hashmap when adding a new key preference
    // If not the only possible value will be null reference 
    private static final HashMap<String, Float> FLOAT_PREFS = new HashMap<String, Float>() {
        private static final long serialVersionUID = 1L;
    };

    //Members
    private SharedPreferences mPrefs;
    private ConnectivityManager mConnectivityManager;
    private ContentResolver    mResolver;

    /**
     * Constructor
     * @param aContext the Application context
     */
    public AppPrefs(Context aContext) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(aContext);
        mConnectivityManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mResolver = aContext.getContentResolver();
    }

    /**
     * Set the string preference value for a given key
     * @param key the key from which to set preference
     * @param value the value to set
     */
    public void setPreferenceStringValue(String key, String value) {
    	SharedPreferences.Editor edt = mPrefs.edit();
        edt.putString(key, value);
        edt.commit();
    }

    /**
     * Set the boolean preference value for a given key
     * @param key the key from which to set preference
     * @param value the value to set
     */
    public void setPreferenceBooleanValue(String key, boolean value) {
    	SharedPreferences.Editor edt = mPrefs.edit();
        edt.putBoolean(key, value);
        edt.commit();
    }

    /**
     * Set the float preference value for a given key
     * @param key the key from which to set preference
     * @param value the value to set
     */
    public void setPreferenceFloatValue(String key, float value) {
    	SharedPreferences.Editor edt = mPrefs.edit();
        edt.putFloat(key, value);
        edt.commit();
        
    }
    
    private static String gPrefStringValue(SharedPreferences aPrefs, String key) {
        if (STRING_PREFS.containsKey(key)) {
            String defVal = STRING_PREFS.get(key);
            return aPrefs.getString(key, defVal);
        }
        return null;
    }
    
    private static Boolean gPrefBooleanValue(SharedPreferences aPrefs, String key) {
        if (BOOLEAN_PREFS.containsKey(key)) {
            boolean defVal = BOOLEAN_PREFS.get(key);
            return aPrefs.getBoolean(key, defVal);
        }
        return null;
    }

    private static Float gPrefFloatValue(SharedPreferences aPrefs, String key) {
        if (FLOAT_PREFS.containsKey(key)) {
            float defVal = FLOAT_PREFS.get(key);
            return aPrefs.getFloat(key, defVal);
        }
        return null;
    }
    
    /**
     * Get the string preference value related to a given key
     * If no value is found it will return the default value set in STRING_PREFS hashmap.
     * If the key is not present on this hashmap, returns null.
     * @param key
     * @return the value of the preference or default if not found, or null if not found and no default set.
     */
    public String getPreferenceStringValue(String key) {
        return gPrefStringValue(mPrefs, key);
    }


    /**
     * Get the boolean preference value related to a given key
     * If no value is found it will return the default value set in BOOLEAN_PREFS hashmap.
     * If the key is not present on this hashmap, returns null.
     * @param key
     * @return the value of the preference or default if not found, or null if not found and no default set.
     */
    public Boolean getPreferenceBooleanValue(String key) {
        return gPrefBooleanValue(mPrefs, key);
    }

    /**
     * Get the float preference value related to a given key
     * If no value is found it will return the default value set in FLOAT_PREFS hashmap.
     * If the key is not present on this hashmap, returns null.
     * @param key
     * @return the value of the preference or default if not found, or null if not found and no default set.
     */
    public Float getPreferenceFloatValue(String key) {
        return gPrefFloatValue(mPrefs, key);
    }
    
    /**
     * Get the preference int value for this key
     * Be aware the key must be stored as a string
     *
     * @param key
     * @return the value or default one
     */
    public int getPreferenceIntegerValue(String key) {
        int val = 0;
        try {
            val = Integer.parseInt(getPreferenceStringValue(key));
        } catch (NumberFormatException e) {
            Log.e(THIS_FILE, "Invalid " + key + " format : expect a int");
            val = Integer.parseInt(STRING_PREFS.get(key));
        }
        return val;
    }

    /**
     * Helper to set all default values for preferences
     */
    public void resetAllDefaultValues() {
        for(String prefName : STRING_PREFS.keySet()) {
            setPreferenceStringValue(prefName, STRING_PREFS.get(prefName));
        }
        for(String prefName : BOOLEAN_PREFS.keySet()) {
            setPreferenceBooleanValue(prefName, BOOLEAN_PREFS.get(prefName));
        }
        for(String prefName : FLOAT_PREFS.keySet()) {
            setPreferenceFloatValue(prefName, FLOAT_PREFS.get(prefName));
        }
    }
    
    /**
     * Whether the setup has already been done
     */
    public boolean hasAlreadySetup() {
    	return mPrefs.getBoolean(HAS_ALREADY_SETUP, false);
    }
    
    public static String getVersion() {
    	return "Android " + GCALL_VERSION;
    }
    
    public static String getShortVersion() {
    	return GCALL_VERSION;
    }
}
