package in.bravaro.visionlibrary;

import static in.bravaro.visionlibrary.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
    @Before public void setUp() throws Exception { prepare(); }

    @Test public void onlyNoticeAndLegacyIdsArePosted() {
        LibraryAppServices.notice(app, "notice:42", "Closed Monday", "The library is closed on Monday.");
        LibraryAppServices.notice(app, "legacy:7", "Returns", "Return your books.");
        LibraryAppServices.notice(app, "attendance:1", "IN", "Checked in.");
        assertEquals(2, shown.size());
        Notification posted = shown.getNotification("notice:42", 7001);
        assertEquals("Closed Monday", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The library is closed on Monday.", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void anotherAccountTakesDownThePreviousAccountsNotices() {
        ReadNoticesV7.owner(app, "asha"); LibraryAppServices.notice(app, "notice:1", "One", "First");
        ReadNoticesV7.owner(app, "asha"); assertEquals(1, shown.size());
        ReadNoticesV7.owner(app, "ravi"); assertEquals(0, shown.size());
        LibraryAppServices.notice(app, "notice:2", "Two", "Second"); LibraryAppServices.clear(app);
        assertEquals(0, shown.size());
    }

    @Test public void job7001RunsASyncAndFinishes() throws Exception {
        login("meera");
        LibraryNoticeJob job = Robolectric.buildService(LibraryNoticeJob.class).create().get();
        assertTrue(job.onStartJob(null));
        await(() -> shadowOf(job).getIsJobFinished());
        assertTrue(shadowOf(job).getIsJobFinished());
        assertEquals("meera", app.getSharedPreferences("library_push_v7", 0).getString("actor", null));
    }
}
