// Stand-in for Google Play services (not served by any registry here): reads whether the
// com.google.android.gms package is installed and enabled on the device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled
                    ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode >= ConnectionResult.SERVICE_MISSING && errorCode <= ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * Ignores requestCode and adds no button, unlike Play services, whose error dialog offers a
     * fix and starts it with requestCode.
     */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String state = errorCode == ConnectionResult.SERVICE_MISSING ? "missing"
                : errorCode == ConnectionResult.SERVICE_DISABLED ? "disabled" : "out of date";
        return new AlertDialog.Builder(activity).setMessage("Google Play services is " + state + ".").create();
    }
}
