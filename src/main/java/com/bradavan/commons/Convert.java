package com.bradavan.commons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Generic class to do some kind of date serialization: we need a coherent way to convert
 * serialized dates into Java native dates, so we use this class where needed.
 */
public class Convert {

    /**
     * Converts a JSON date to a java native date object.
     *
     * @param jsonDate the JSon date framework style serialized (i.e. {@code "/Date(1245398693390)/"}
     * @return the JavaDateObject (that's built with the Long constructor of Java Date object).
     */
    public static Date JSONDateToJavaDate(String jsonDate){
        // Example: "/Date(1245398693390)/" gives 1245398693390 ms since the epoch. Any other text
        // inside the brackets throws NumberFormatException.
        Long dateLong = Long.valueOf(jsonDate.replace("/Date(", "").replace(")/", ""));
        return new Date(dateLong);
    }

    /**
     * Converts a java native date object to a JSon date.
     * It uses the serialization used by the framework (i.e.
     * "{@code /Date(1245398693390)/}").
     * @param date the Java date object
     * @return the string containing the corresponding Date Serialized in JSon format.
     */
    public static String DateToJSONString(Date date){
        return "/Date("+date.getTime()+")/";
    }


    /**
     * Converts a JSON ISO 8601 date to a java native date object.
     *
     * @param jsonDate the JSon date in ISO 8601 format with a "Z" or "+hh:mm" suffix (i.e. {@code 2003-01-01T21:00:00+01:00}
     * @return the JavaDateObject parsed from the given string.
     */
    public static Date JSONISO8601DateToJavaDate(String jsonDate) throws ParseException {

        // A new instance is made per call because SimpleDateFormat is not thread-safe. The 'z'
        // letter accepts "GMT+hh:mm" zones, which is why the suffix is rewritten.
        SimpleDateFormat JSONFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
        // format from "yyyy-MM-dd'T'HH:mm:ss+00:00"
        // format from "yyyy-MM-dd'T'HH:mm:ssZ"

        if (jsonDate.endsWith("Z")) {
            // Example: "2003-01-01T21:00:00Z" becomes "2003-01-01T21:00:00GMT-00:00".
            jsonDate = jsonDate.substring(0, jsonDate.length() - 1) + "GMT-00:00";
        } else {
            // The last six characters are taken as the offset. Example: "...21:00:00+01:00"
            // becomes "...21:00:00GMT+01:00". A shorter input throws
            // StringIndexOutOfBoundsException.
            jsonDate = jsonDate.substring(0, jsonDate.length() - 6) + "GMT" + jsonDate.substring(jsonDate.length() - 6, jsonDate.length());
        }

        return JSONFormat.parse(jsonDate);
    }

}
