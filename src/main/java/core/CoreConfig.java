/*
 * Process-wide static settings shared across the library; context must be assigned before code
 * such as LoginManager reads it.
 */
package core;

import android.content.Context;

import core.database.DatabaseConfig;
import core.preferences.PreferencesConfig;

public class CoreConfig {

    public static Context context;
    public static boolean serviceRan = false;

    public static DatabaseConfig databaseConfig;
    public static PreferencesConfig store;

    public static boolean alarmScheduled = false;
    public static String appId;
    public static int version = 0;
}
