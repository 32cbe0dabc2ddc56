/*
 * Holds the country list in static fields shared by the whole process. getAllCountry fills the
 * list from memory, the kept file or the server. getCountryItem matches a number against whatever
 * list is already loaded. Both store the locale they are given in mLocale, which
 * CountryItem.getName reads, so names follow the last locale passed.
 */
package com.prirerio.ui;

import android.content.Context;

import com.prirerio.utils.HttpsClient;
import com.prirerio.utils.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONArray;
import org.json.JSONObject;

public class CountryContainer {
    private static final String THIS_FILE = "CountryContainer";
    private static final String KEPT_FILE = "country_list.json";

    /**
     * SERIAL value of the last list parsed successfully.
     */
    public static String mCountrySerial = null;
    static String mLocale;
    private static String mCountryUrl;
    /**
     * Volatile so that a list loaded on one thread is seen by the others; null until the first
     * successful load.
     */
    private static volatile ArrayList<CountryItem> mCountryList;

    public static void setCountryUrl(String url) {
        mCountryUrl = url;
    }

    public static boolean isCompleteLoad() {
        return mCountryList != null;
    }

    /**
     * With save false the order is memory cache, then kept file, then server; a downloaded list is
     * not written to the file. With save true it always downloads and writes the file. Returns
     * null when RES_CODE is not "0" or on any error, and the cache is then left as it was.
     */
    public static ArrayList<CountryItem> getAllCountry(Context context, String locale, boolean save) {
        mLocale = locale;
        if (!save && mCountryList != null)
            return mCountryList;
        try {
            String json = null;
            if (!save) {
                try {
                    // Only a missing file falls through to the download; other read errors reach
                    // the outer catch and give null.
                    json = read(context.openFileInput(KEPT_FILE));
                } catch (FileNotFoundException e) {
                    Log.d(THIS_FILE, "No kept country list");
                }
            }
            if (json == null) {
                HttpClient httpclient = new HttpsClient(context);
                try {
                    HttpPost httppost = new HttpPost(mCountryUrl);
                    httppost.setHeader("User-Agent", "GCALL/Android");
                    HttpResponse response = httpclient.execute(httppost);
                    json = read(response.getEntity().getContent());
                } finally {
                    httpclient.getConnectionManager().shutdown();
                }
            }
            JSONObject jObject = new JSONObject(json);
            if (!"0".equals(jObject.getJSONObject("RESPONSE").getString("RES_CODE"))) {
                Log.d(THIS_FILE, "COUNTRY LIST ERROR=" + json);
                return null;
            }
            JSONArray info = jObject.getJSONArray("COUNTRY_INFO");
            ArrayList<CountryItem> list = new ArrayList<CountryItem>();
            for (int i = 0; i < info.length(); i++) {
                JSONObject c = info.getJSONObject(i);
                CountryItem item = new CountryItem();
                item.Code = c.getString("CODE");
                item.NameKor = c.getString("NAME_KOR");
                item.NameEng = c.getString("NAME_ENG");
                item.Gmt = c.getString("GMT");
                list.add(item);
            }
            // Written only after the response parsed with RES_CODE "0", so a rejected or malformed
            // response never replaces the kept file.
            if (save) {
                OutputStream out = context.openFileOutput(KEPT_FILE, Context.MODE_PRIVATE);
                out.write(json.getBytes("UTF-8"));
                out.close();
            }
            mCountrySerial = jObject.getString("SERIAL");
            mCountryList = list;
            return list;
        } catch (Exception e) {
            Log.e(THIS_FILE, "Fail to load country list", e);
        }
        return null;
    }

    /**
     * Picks the item whose Code is the longest prefix of the number; on a tie the first one wins.
     * With codes "1" and "1264", the number "12645551234" matches both and "1264" is returned. The
     * number must start with the code exactly as written. Returns null when the number is null, no
     * list is loaded or nothing matches.
     */
    public static CountryItem getCountryItem(String number, String locale) {
        mLocale = locale;
        ArrayList<CountryItem> list = mCountryList;
        CountryItem found = null;
        if (number == null || list == null)
            return null;
        for (CountryItem item : list) {
            if (number.startsWith(item.Code) && (found == null || item.Code.length() > found.Code.length()))
                found = item;
        }
        return found;
    }

    /**
     * Joins the lines without their line breaks and closes the stream.
     */
    private static String read(InputStream in) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }
        br.close();
        return sb.toString();
    }
}
