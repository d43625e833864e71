package fr.beldelin.wear.watch.framework.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import fr.beldelin.wear.watch.framework.bridge.BridgeConfig;

public class Utils {
    /**
     * The date formats of the DATE_FORMAT setting, each with the day first and with the month
     * first (FORCED_US_DATE). A 'w' shows the week number, ISO when WEEK_ISO is set.
     */
    public static class DateFormatter {
        private static final String[][] FORMATS = {
                {"EEE d MMM", "EEE MMM d"},
                {"EEEE d MMMM", "EEEE MMMM d"},
                {"dd/MM/yyyy", "MM/dd/yyyy"},
                {"d MMM yyyy", "MMM d yyyy"},
                {"EEE d MMM 'W'w", "EEE MMM d 'W'w"}};
        private static final DateFormatter FULL = new DateFormatter();

        public static DateFormatter getFull() {
            return FULL;
        }

        /** Today's date in each format, as the DATE_FORMAT spinner lists them. */
        public String[] getAsArray() {
            String[] entries = new String[FORMATS.length];
            for (int i = 0; i < FORMATS.length; i++) {
                entries[i] = format(FORMATS[i][0], false, new Date());
            }
            return entries;
        }

        public String getDateAsFormat(BridgeConfig config) {
            String[] format = FORMATS[config.getDateFormat()];
            return format(format[config.getForcedUsDate() ? 1 : 0], config.getWeekIso(), new Date());
        }

        private static String format(String pattern, boolean weekIso, Date date) {
            SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
            if (weekIso) {
                Calendar calendar = Calendar.getInstance();
                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                calendar.setMinimalDaysInFirstWeek(4);
                dateFormat.setCalendar(calendar);
            }
            return dateFormat.format(date);
        }
    }
}
