package com.galneno.controls.statics;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Dates {

    /** "17/12/2026 10:00" gives "2026-12-17 10:00" (seconds are dropped); "" when the text does not start with such a date. */
    public static String Convert_DD_MM_YYYY_HH_MM_to_YYYY_MM_DD_HH_MM(String date) {
        Date d = Parse(Strings.NullToEmpty(date).trim().replace('-', '/').replace('.', '/'), "dd/MM/yyyy HH:mm", false);
        return d == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(d);
    }

    /** "2026-12-17 10:00[:ss]" gives "17/12/2026 10:00[:ss]": the date part is turned round, the time is kept. */
    public static String YYYY_MM_DD_HH_MM_SS__To__DD_MM_YYYY_HH_MM_SS(String date) {
        String text = Strings.NullToEmpty(date).trim();
        String[] parts = text.split(" ", 2)[0].split("-");
        if (parts.length != 3) return text;
        return parts[2] + "/" + parts[1] + "/" + parts[0] + text.substring(text.split(" ", 2)[0].length());
    }

    // Day-first patterns go first: non-lenient parsing then refuses a four-digit day, and "yy"
    // still reads a four-digit year as written.
    private static final String[] PATTERNS = { "dd-MM-yy HH:mm:ss", "dd-MM-yy HH:mm", "dd-MM-yy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

    /** Milliseconds of a day-first or year-first date, with '/', '.' or '\' also as separators; 0 when unreadable. */
    public static long DateToMilliseconds(String date) {
        String text = Strings.NullToEmpty(date).trim().replace('/', '-').replace('.', '-').replace('\\', '-');
        for (String pattern : PATTERNS) {
            Date d = Parse(text, pattern, true);
            if (d != null) return d.getTime();
        }
        return 0;
    }

    /** Null unless the text (the whole text if whole is set) matches the pattern. */
    private static Date Parse(String text, String pattern, boolean whole) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date d = format.parse(text, position);
        return !whole || position.getIndex() == text.length() ? d : null;
    }
}
