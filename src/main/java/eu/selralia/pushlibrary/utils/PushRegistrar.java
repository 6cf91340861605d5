package eu.selralia.pushlibrary.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import eu.selralia.pushlibrary.events.OnNotificationRegistrationIdReceivedListener;
import eu.selralia.pushlibrary.requests.SelraLiaRequest;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the core of the methods. It registers the device for push notifications.
 */
public class PushRegistrar implements PushConstants {
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Request code under which the error dialog's result comes back to the activity.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final int MAX_ATTEMPTS = 5;
    private static final int BACKOFF_MILLI_SECONDS = 2000;
    private static final Random random = new Random();

    private static final CopyOnWriteArrayList<OnNotificationRegistrationIdReceivedListener> onNotificationRegistrationIdReceivedListeners = new CopyOnWriteArrayList<OnNotificationRegistrationIdReceivedListener>();

    /**
     * Add an onNotificationRegistrationIdReceived listener for push registrations
     *
     * @param listener The listener to add
     */
    public static synchronized void addOnNotificationRegistrationIdReceivedListeners(OnNotificationRegistrationIdReceivedListener listener) {
        // Adding the same listener twice has no effect.
        if (!onNotificationRegistrationIdReceivedListeners.contains(listener)) {
            onNotificationRegistrationIdReceivedListeners.add(listener);
        }
    }

    /**
     * Remove an onNotificationRegistrationIdReceived listener for push registrations
     *
     * @param listener The listener to remove
     */
    public static void removeOnNotificationRegistrationIdReceivedListeners(OnNotificationRegistrationIdReceivedListener listener) {
        onNotificationRegistrationIdReceivedListeners.remove(listener);
    }

    /**
     * Warn all onNotificationRegistrationIdReceived listeners that registration is done
     *
     * @param regId The registration ID for this device
     */
    private static void notifyAllOnNotificationRegistrationIdReceivedListeners(String regId) {
        // Each listener is wrapped separately so one that throws does not stop the others from
        // being called.
        for (OnNotificationRegistrationIdReceivedListener listener : onNotificationRegistrationIdReceivedListeners) {
            try {
                // Fire our listener
                listener.notificationRegistrationIdReceived(regId);
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Init checks. Before using the platform, ensure the device is right.
     *
     * @param c Some context
     */
    public static void checkDevice(Context c) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        boolean notificationPreferenceSet = sp.getBoolean("Selralia_Notification_Preference_set", false);

        // First check that user make his choice about allowing notifications
        if (!notificationPreferenceSet) {
            PushUtils.askUserForPush(c);
        }

        // Check if we have gplayServices.
        if (PushRegistrar.checkPlayServices(c)) {
            // Remove old SelraLia accounts
            removeAccountIfNeeded(c);
        }
    }

    /**
     * Register directly for client
     *
     * @param c         Some context
     * @param senderIds The sender id(s) to register with
     */
    public static void register(final Context c, final String... senderIds) {
        String regid = PushUtils.getRegistrationId(c);
        // Registration runs only while no ID is stored, so repeat calls are no-ops once an ID is
        // saved.
        if (TextUtils.isEmpty(regid)) {
            // GCM registration and the retry sleeps block, so they run off the calling thread.
            new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String msg = "";
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(c);
                        String regid = gcm.register(senderIds);
                        msg = "Device registered, registration ID=" + regid;
                        // Send the registration ID to the selralia server
                        if (sendRegistrationIdToBackend(c, regid)) {
                            // Persist the regID - no need to register again.
                            storeRegistrationId(c, regid);
                        }

                        // Listeners run only after GCM registration succeeds, whether or not the
                        // backend send worked. They are called on the background thread, not the
                        // UI thread.
                        notifyAllOnNotificationRegistrationIdReceivedListeners(regid);
                    } catch (IOException ex) {
                        msg = "Error :" + ex.getMessage();
                    }
                    return msg;
                }
            }.execute(null, null, null);
        }
    }

    /**
     * Packaged all actions into a single step once registration is needed
     *
     * @param c         Some context
     * @param senderIds The sender id(s) to register with
     */
    public static void checkAndRegister(Context c, String... senderIds) {
        Log.d("SelraLia_Library", "check And Register start");
        // When senderIds is null, the saved preference is left unchanged.
        if (senderIds != null) {
            // Save senderId(s) into preferences
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
            // Several IDs are stored as one string, e.g. {"a","b"} becomes "a,b".
            editor.putString("selralia_senderId", TextUtils.join(",", senderIds));
            editor.commit();
        }
        Log.d("SelraLia_Library", "Check device");
        // Device checks and the user prompt happen before any registration starts.
        checkDevice(c);
        Log.d("SelraLia_Library", "Register to selralia server");
        register(c, senderIds);
    }

    /**
     * Test if the device is supported or not
     *
     * @param c Some context
     * @return true if Google Play services are available
     */
    public static boolean checkPlayServices(Context c) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(c);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // When the error is user-recoverable, the context must be an Activity or this cast
                // throws ClassCastException.
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) c,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("SelraLia_Library", "This device is not supported.");
            }
            // Returns false even after showing the dialog. The caller must check again once the
            // user has acted.
            return false;
        }
        return true;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context Application's context.
     * @param regId   registration ID
     */
    private static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = PushUtils.getGCMPreferences(context);
        int appVersion = PushUtils.getAppVersion(context);
        Log.i("SelraLia_Library", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        // ID and app version are written together in one synchronous commit.
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Sending the Registration ID to your server.
     *
     * @param c              Some context
     * @param registrationId registration Id
     */
    private static boolean sendRegistrationIdToBackend(Context c, String registrationId) {
        // Starting delay is 2000 ms plus 0 to 999 ms of random jitter, doubled after each failed
        // try. A start of 2500 gives sleeps of 2500, 5000, 10000 and 20000 ms, about 37.5 s at
        // most over the five attempts.
        long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
        // Once GCM returns a registration id, we need to register it in the
        // selralia server
        String deviceId = PushUtils.getDeviceId(c);
        for (int i = 1; i <= MAX_ATTEMPTS; i++) {
            Log.d("SelraLia_Library", "Attempt #" + i + " to register");
            if (SelraLiaRequest.addDeviceProject(c, PushUtils.getProjectToken(c), deviceId, registrationId, PushUtils.getApplicationName(c), PushUtils.isProductionMode(c))) {
                return true;
            }

            // No sleep after the last attempt.
            if (i == MAX_ATTEMPTS) {
                break;
            }
            try {
                Log.d("SelraLia_Library", "Sleeping for " + backoff+ " ms before retry");
                Thread.sleep(backoff);
            } catch (InterruptedException e) {
                Log.d("SelraLia_Library", "Thread interrupted: abort remaining retries!");
                // Restore the interrupt flag so code further up the thread can still see it.
                Thread.currentThread().interrupt();
                return false;
            }
            // increase backoff exponentially
            backoff *= 2;
        }
        return false;
    }

    /**
     * remove from account manager if needed
     *
     * @param c Some context
     */
    private static void removeAccountIfNeeded(Context c) {
        try {
            AccountManager accMgr = AccountManager.get(c);
            Account[] accounts = accMgr.getAccountsByType("SelraLia.eu");
            for (Account account : accounts) {
                // Removal runs with no callback, so its result is ignored. Any error is swallowed
                // below.
                accMgr.removeAccount(account, null, null);
            }
        } catch (Throwable t) {
        }
    }
}
