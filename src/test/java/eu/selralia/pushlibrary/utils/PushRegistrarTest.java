package eu.selralia.pushlibrary.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import eu.selralia.backend.BackendStub;
import eu.selralia.pushlibrary.events.OnNotificationRegistrationIdReceivedListener;
import eu.selralia.pushlibrary.requests.SelraLiaRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrarTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final SharedPreferences gcmPrefs = PushUtils.getGCMPreferences(app);
    private final List<String> ids = new CopyOnWriteArrayList<>();
    private final OnNotificationRegistrationIdReceivedListener recorder = ids::add;
    /**
     * setUp adds this in every test; on its first call it removes itself and throws. The exact
     * checks on ids therefore also require that recorder still gets its ID once despite that. It
     * is static and named through the class so the lambda can refer to itself.
     */
    private static final OnNotificationRegistrationIdReceivedListener leaving = regId -> {
        PushRegistrar.removeOnNotificationRegistrationIdReceivedListeners(PushRegistrarTest.leaving);
        throw new IllegalStateException();
    };
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; setUp reads the chosen one back for the URL.
        backend = new BackendStub(0);
        Bundle metaData = new Bundle();
        metaData.putString("selralia_server_url", "http://127.0.0.1:" + backend.server.getAddress().getPort());
        metaData.putString("selralia_project_token", "token");
        // Replaces the app's manifest meta-data, which PushUtils.getMetaData reads, so the library
        // posts to this test's server with project token "token".
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        PushRegistrar.addOnNotificationRegistrationIdReceivedListeners(leaving);
        PushRegistrar.addOnNotificationRegistrationIdReceivedListeners(recorder);
    }

    @After
    public void tearDown() {
        PushRegistrar.removeOnNotificationRegistrationIdReceivedListeners(recorder);
        backend.server.stop(0);
    }

    private void installPlayServices() {
        shadowOf(app.getPackageManager()).addPackage("com.google.android.gms");
    }

    /** Waits until the registrations started so far have ended. */
    private static void awaitRegistrations() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so this marker runs
        // only after every task queued before it has finished; the wait is capped at 60 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    @Test
    public void checkDeviceAsksOnceAndStoresTheChoice() {
        installPlayServices();
        PushRegistrar.checkDevice(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper lets the click's work finish before the stored choice is read.
        // The defaults true and false make both asserts fail if nothing was written.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("Selralia_Notification_Preference", true));
        assertTrue(prefs.getBoolean("Selralia_Notification_Preference_set", false));

        ShadowAlertDialog.reset();
        PushRegistrar.checkDevice(activity);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutPlayServicesAnErrorShowsAndOldAccountsStay() {
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("old", "SelraLia.eu"));
        assertFalse(PushRegistrar.checkPlayServices(activity));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The "SelraLia.eu" account survives checkDevice while Play services is missing, and is
        // removed only once it is installed.
        PushRegistrar.checkDevice(activity);
        assertEquals(1, accounts.getAccountsByType("SelraLia.eu").length);
        installPlayServices();
        assertTrue(PushRegistrar.checkPlayServices(activity));
        PushRegistrar.checkDevice(activity);
        assertEquals(0, accounts.getAccountsByType("SelraLia.eu").length);
    }

    @Test
    public void checkAndRegisterSendsStoresAndTellsEachListenerOnce() throws Exception {
        installPlayServices();
        app.getApplicationInfo().nonLocalizedLabel = "Demo";
        // removed is added and then removed, and recorder is added a second time. The exact list
        // asserted below thus also requires that removal works and that a duplicate add does not
        // notify recorder twice.
        OnNotificationRegistrationIdReceivedListener removed = regId -> ids.add("removed");
        PushRegistrar.addOnNotificationRegistrationIdReceivedListeners(removed);
        PushRegistrar.removeOnNotificationRegistrationIdReceivedListeners(removed);
        PushRegistrar.addOnNotificationRegistrationIdReceivedListeners(recorder);

        PushRegistrar.checkAndRegister(activity, "a", "b");
        awaitRegistrations();

        assertEquals("a,b", prefs.getString("selralia_senderId", null));
        String regId = gcmPrefs.getString("registration_id", null);
        assertEquals(List.of(regId), ids);
        Map<String, String> sent = backend.devices.get("token/device-1");
        assertEquals(regId, sent.get("registrationId"));
        assertEquals("Demo", sent.get("applicationName"));
        assertEquals("true", sent.get("production"));
    }

    @Test
    public void registerReplacesOnlyAnIdOfAnotherAppVersion() throws Exception {
        installPlayServices();
        // An ID stored under versionCode + 1 must count as none, so register obtains and reports a
        // new one. The second register finds the current ID and must notify nobody.
        gcmPrefs.edit().putString("registration_id", "old").putInt("appVersion", PushUtils.getAppVersion(app) + 1).commit();
        PushRegistrar.register(app, "s");
        awaitRegistrations();
        assertEquals(List.of(gcmPrefs.getString("registration_id", null)), ids);

        PushRegistrar.register(app, "s");
        awaitRegistrations();
        assertEquals(1, ids.size());
    }

    @Test
    public void registerStoresNoIdWhenTheBackendRefuses() throws Exception {
        // A null project token is dropped from the body, so the stub answers 400 and the call
        // returns false.
        assertFalse(SelraLiaRequest.addDeviceProject(app, null, "device-1", "id", "Demo", true));
        installPlayServices();
        // With the server stopped the post fails, so no ID may be stored; listeners are still told
        // once.
        backend.server.stop(0);
        PushRegistrar.register(app, "s");
        awaitRegistrations();
        assertEquals("", PushUtils.getRegistrationId(app));
        assertEquals(1, ids.size());
    }
}
