package sydavel.com.barionlibrary.utils;

import java.util.Date;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.json.JSONObject;

public class Utils {

    /**
     * ISO 8601 date-times as Sydavel sends them, e.g. "2017-04-13T10:55:31.217". Any number of
     * fraction digits is accepted; without an offset the time is taken as UTC.
     */
    private static final DateTimeFormatter jsonDateParser = ISODateTimeFormat.dateTimeParser().withZoneUTC();

    /**
     * The date under key, or null when the key is absent, null, empty or not a date.
     */
    public static Date parseJsonDate(JSONObject jsonObject, String key) {
        if (jsonObject.isNull(key)) {
            return null;
        }
        String value = jsonObject.optString(key);
        if (value.length() == 0) {
            return null;
        }
        try {
            return jsonDateParser.parseDateTime(value).toDate();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
