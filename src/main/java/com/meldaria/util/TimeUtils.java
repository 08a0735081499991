package com.meldaria.util;

import java.util.Calendar;

/**
 * Rotinas de data e hora.
 */
public class TimeUtils {

    /**
     * Retorna o mesmo dia de time as 00:00:00.000, no fuso horario local.
     */
    public static long clearTime(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
}
