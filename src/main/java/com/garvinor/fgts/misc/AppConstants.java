package com.garvinor.fgts.misc;

/**
 * serverUrl is not final, so it can be replaced while the app runs.
 */
public class AppConstants
{
    // Hours between two background updates
    public static final int autoUpdateIntervalHours = 3;

    public static final int hoursPerDay = 24;

    // Base address of the FGTS server, ending in "/". The system property "fgts.server" overrides
    // the default; tests set this field to the stand-in's port.
    public static String serverUrl = System.getProperty("fgts.server", "http://127.0.0.1:8088/");
}
