package in.bravaro.visionlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import stubs.AndroidKeyStore;
import stubs.Portal;

/** What the tests do as the device and its user would: start the app, tap, sign in on the portal. */
final class Host {
    /** The device keystore and the portal stand-ins, notifications allowed, no Firebase app and no bind or sync left over from another test. */
    static Portal prepare() throws Exception {
        AndroidKeyStore.install(); FirebaseApp.clearInstancesForTest(); settle(); LibraryAppServices.lastBind = -100_000;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        Portal portal = Portal.start(); portal.latestVersion = 17; portal.packageName = "in.bravaro.visionlibrary.student"; portal.firebase = null; return portal;
    }
    /** Waits for the notice sync that a start or an earlier test began. */
    static void settle() throws Exception { LibraryAppServices.worker.submit(() -> {}).get(); }
    static ActivityController<LibraryActivity> start(Intent intent) throws Exception { ActivityController<LibraryActivity> c = Robolectric.buildActivity(LibraryActivity.class, intent).setup(); settle(); idle(); return c; }
    static WebView web(Activity activity) { return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0); }
    static String page(Activity activity) { return shadowOf(web(activity)).getLastLoadedUrl(); }
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); }
    /** Runs the main looper until the condition holds, while other threads work. */
    static void await(BooleanSupplier condition) throws InterruptedException { for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) { Thread.sleep(50); idle(); } }
    static Dialog lock() { Dialog d = ShadowDialog.getLatestDialog(); return d != null && d.isShowing() ? d : null; }
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { View found = find(((ViewGroup) root).getChildAt(i), match); if (found != null) return found; }
        return null;
    }
    static TextView text(Dialog dialog, String text) { return (TextView) find(dialog.getWindow().getDecorView(), v -> v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText())); }
    /** Taps the lock dialog's keys or buttons, one by one, then lets the auto-save run. */
    static void press(String... keys) { for (String key : keys) text(lock(), key).performClick(); idle(); }
    /** The dialog's status line: the red text under the fields. */
    static String status() { return ((TextView) find(lock().getWindow().getDecorView(), v -> v instanceof TextView && ((TextView) v).getCurrentTextColor() == 0xffae1528)).getText().toString(); }
    /** Picks the options menu item with this title. */
    static void menu(Activity activity, String title) { RoboMenu menu = new RoboMenu(activity); activity.onCreateOptionsMenu(menu); for (int i = 0; i < menu.size(); i++) if (title.contentEquals(menu.getItem(i).getTitle())) activity.onOptionsItemSelected(menu.getItem(i)); idle(); }
    static void type(String digits) { press(digits.split("")); }
    /** Creates the first PIN on a started app, as its first lock asks. */
    static void createPin(String pin) { type(pin); type(pin); }
    /** The portal page finished loading in the WebView. */
    static void pageFinished(Activity activity) { shadowOf(web(activity)).getWebViewClient().onPageFinished(web(activity), "https://portal.example/library/"); }
    static String deviceCookie() { return CookieManager.getInstance().getCookie("https://portal.example/library/").replaceAll(".*(vl_student_device_v2=[^;]*).*", "$1"); }
    /** Signs in on the portal as the WebView would, keeping the cookies it sets. */
    static void login(String user) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example/library/login.php").openConnection(); c.setRequestMethod("POST"); c.setDoOutput(true);
        String cookie = CookieManager.getInstance().getCookie("https://portal.example/library/"); if (cookie != null) c.setRequestProperty("Cookie", cookie);
        c.getOutputStream().write(("user=" + user).getBytes(StandardCharsets.UTF_8)); if (c.getResponseCode() != 200) throw new IllegalStateException("login " + c.getResponseCode());
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) if ("Set-Cookie".equalsIgnoreCase(h.getKey())) for (String one : h.getValue()) CookieManager.getInstance().setCookie("https://portal.example/library/", one);
    }
    /** Adds an announcement on the portal; returns its key. */
    static String announce(String title, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example/library/notices.php").openConnection(); c.setRequestMethod("POST"); c.setDoOutput(true);
        c.getOutputStream().write(("title=" + title + "&body=" + body).getBytes(StandardCharsets.UTF_8)); return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
    /** Runs one notice sync and waits for it to end. */
    static void sync() throws Exception { CountDownLatch done = new CountDownLatch(1); LibraryAppServices.sync(RuntimeEnvironment.getApplication(), done::countDown); done.await(20, TimeUnit.SECONDS); }
}
