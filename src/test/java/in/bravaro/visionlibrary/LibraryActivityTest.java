package in.bravaro.visionlibrary;

import static in.bravaro.visionlibrary.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    @Before public void setUp() throws Exception { prepare(); }

    @Test public void startShowsTheLockOverThePortalAndSchedulesNotices() throws Exception {
        LibraryActivity activity = start(null).get();
        assertTrue(text(lock(), "Create your PIN").isShown());
        assertEquals("https://portal.example/library/", page(activity));
        assertEquals(View.INVISIBLE, web(activity).getVisibility());
        assertFalse(activity.appIsReady());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(7001));
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("library_notices"));
    }

    @Test public void aTappedNoticeOpensTheNoticesPage() throws Exception {
        ActivityController<LibraryActivity> running = start(null);
        LibraryAppServices.notice(app, "notice:3", "Closed Monday", "The library is closed on Monday.");
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("notice:3", 7001);
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        running.newIntent(tap);
        assertEquals("https://portal.example/library/notices.php", page(running.get()));
        assertEquals("https://portal.example/library/notices.php", page(start(tap).get()));
    }

    @Test public void forgotPinSignsOutButKeepsTheDeviceCookie() throws Exception {
        login("asha");
        LibraryActivity activity = start(null).get(); createPin("246810");
        pageFinished(activity);
        String device = deviceCookie();
        LibraryAppServices.notice(app, "notice:1", "Welcome", "Hello"); app.getSharedPreferences("library_push_v7", 0).edit().putString("actor", "asha").apply();
        menu(activity, "App Lock"); shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); idle();
        press("Forgot PIN? Reset with login"); ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertEquals(device, CookieManager.getInstance().getCookie("https://portal.example/library/"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
        assertFalse(app.getSharedPreferences("library_push_v7", 0).contains("actor"));
        assertEquals("https://portal.example/library/", page(activity));
        assertTrue(text(lock(), "Create your PIN").isShown());
    }
}
