package in.bravaro.visionlibrary;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: runs LibraryActivity under Robolectric (the app's host here) against the
 * portal and keystore stand-ins and prints what the screen shows. README: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        Host.prepare();
        LibraryActivity activity = Host.start(null).get();
        System.out.println(BuildConfig.NAME + " V" + BuildConfig.VERSION_NAME + " started; the WebView loads " + Host.page(activity));
        Dialog lock = Host.lock();
        if (lock != null) Host.find(lock.getWindow().getDecorView(), v -> { if (v instanceof TextView && ((TextView) v).length() > 0) System.out.println("  lock dialog: " + ((TextView) v).getText()); return false; });
    }
}
