/*
 * One country from the list: dialing code, two names and a GMT offset string. getName returns
 * NameKor when CountryContainer.mLocale is "한국어" in any letter case, and NameEng otherwise,
 * including when mLocale is null.
 */
package com.prirerio.ui;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class CountryItem {
    public String Code;
    public String NameKor;
    public String NameEng;
    public String Gmt;

    public String getName() {
        if (CountryContainer.mLocale != null && CountryContainer.mLocale.equalsIgnoreCase("한국어"))
            return NameKor;
        return NameEng;
    }

    /**
     * "+0530" becomes the zone "GMT+05:30", and the current time there is formatted as "MMM-dd aa
     * HH:mm". A null value, a wrong length or a missing sign gives "".
     */
    public String getGmtTime(String aGmt) {
        if (aGmt != null && aGmt.length() == 5 && (aGmt.startsWith("+") || aGmt.startsWith("-"))) {
            String gmtZone = String.format("GMT%s:%s", aGmt.substring(0, 3), aGmt.substring(3));
            SimpleDateFormat dateFormatGmt = new SimpleDateFormat("MMM-dd aa HH:mm");
            dateFormatGmt.setTimeZone(TimeZone.getTimeZone(gmtZone));
            return dateFormatGmt.format(new Date());
        }
        return "";
    }
}
