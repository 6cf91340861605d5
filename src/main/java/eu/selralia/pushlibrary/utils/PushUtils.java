/*
 * Reads what a push registration needs from the app and the device, and keeps two preference
 * stores. The private "SelraLia_GCM" file holds the registration ID together with the version code
 * it was stored under. The default preferences hold the user's answer from askUserForPush.
 * getRegistrationId checks the stored version against getAppVersion, so after an app update an old
 * ID is no longer returned.
 */
package eu.selralia.pushlibrary.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;

/**
 * What the push registration reads from the app and the device.
 */
public class PushUtils {

    public static SharedPreferences getGCMPreferences(Context c) {
        return c.getSharedPreferences("SelraLia_GCM", Context.MODE_PRIVATE);
    }

    /**
     * @return the stored registration ID, or "" when none is stored for this app version
     */
    public static String getRegistrationId(Context c) {
        SharedPreferences prefs = getGCMPreferences(c);
        // A missing appVersion reads as Integer.MIN_VALUE, which no real version code matches. So
        // no stored version, or a different one (stored 4, running 5), gives "" whatever
        // registration_id holds.
        if (prefs.getInt("appVersion", Integer.MIN_VALUE) != getAppVersion(c)) {
            return "";
        }
        return prefs.getString("registration_id", "");
    }

    public static int getAppVersion(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Looks up the app's own package; the checked exception is rethrown unchecked so
            // callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceId(Context c) {
        return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getApplicationName(Context c) {
        return c.getApplicationInfo().loadLabel(c.getPackageManager()).toString();
    }

    public static String getProjectToken(Context c) {
        return getMetaData(c, "selralia_project_token");
    }

    /**
     * @return the app's manifest meta-data of this name, or null
     */
    public static String getMetaData(Context c, String name) {
        try {
            Bundle metaData = c.getPackageManager()
                    .getApplicationInfo(c.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A manifest with no meta-data leaves the Bundle null; that case and an absent key
            // both give null.
            return metaData == null ? null : metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isProductionMode(Context c) {
        return (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public static void askUserForPush(final Context c) {
        DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The first key is true only for Yes. The second records that the question was
                // answered at all, so a stored false still counts as a choice.
                PreferenceManager.getDefaultSharedPreferences(c).edit()
                        .putBoolean("Selralia_Notification_Preference", which == DialogInterface.BUTTON_POSITIVE)
                        .putBoolean("Selralia_Notification_Preference_set", true)
                        .commit();
            }
        };
        new AlertDialog.Builder(c).setMessage("Allow notifications?")
                .setPositiveButton("Yes", answer).setNegativeButton("No", answer).show();
    }
}
