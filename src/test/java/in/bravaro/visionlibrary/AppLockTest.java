package in.bravaro.visionlibrary;

import static in.bravaro.visionlibrary.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    @Before public void setUp() throws Exception { prepare(); }

    @Test public void createPinChecksBothFieldsThenUnlocks() throws Exception {
        LibraryActivity activity = start(null).get();
        press("1", "2", "3", "SAVE PIN & CONTINUE"); assertEquals("Enter exactly 6 digits.", status());
        press("Clear"); type("135790"); type("135791"); assertEquals("PINs do not match.", status());
        type("135790");
        assertNull(lock()); assertTrue(activity.appIsReady());
        assertTrue(activity.getSharedPreferences("library_app_lock_v2", 0).contains("salt"));
    }

    @Test public void unlockCountsMissesIntoATimedLockout() throws Exception {
        start(null); createPin("135790");
        LibraryActivity activity = start(null).get();
        assertTrue(text(lock(), "Welcome back").isShown());
        type("000000"); assertEquals("Incorrect PIN.", status());
        type("135790"); assertTrue(activity.appIsReady());
        menu(activity, "App Lock"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); idle();
        for (int miss = 1; miss <= 5; miss++) type("000000");
        assertEquals("Too many attempts. Wait before trying again.", status());
        type("135790"); assertEquals("Please wait 30 seconds.", status()); assertFalse(activity.appIsReady());
    }

    @Test public void fingerprintUnlocks() throws Exception {
        start(null); createPin("135790");
        LibraryActivity activity = start(null).get();
        press("◉  Unlock with fingerprint"); ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); idle();
        assertNull(lock()); assertTrue(activity.appIsReady());
    }

    @Test public void changePinAsksForTheCurrentOneFirst() throws Exception {
        LibraryActivity activity = start(null).get(); createPin("135790");
        menu(activity, "App Lock"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); idle();
        assertTrue(text(lock(), "Verify your PIN").isShown());
        type("135790"); assertTrue(text(lock(), "Create your PIN").isShown());
        createPin("975310"); assertTrue(activity.appIsReady());
        activity = start(null).get(); type("975310"); assertTrue(activity.appIsReady());
    }

    @Test public void autoLockAfterTenMinutesAway() throws Exception {
        ActivityController<LibraryActivity> app = start(null); createPin("135790");
        app.pause(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9)); app.resume(); idle();
        assertTrue(app.get().appIsReady());
        app.pause(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10)); app.resume(); idle();
        assertFalse(app.get().appIsReady()); assertTrue(text(lock(), "Welcome back").isShown());
    }
}
