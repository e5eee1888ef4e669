/*
 * Asks a remote endpoint for the newest student build and offers a download when it is newer than
 * the installed version. check runs at most once per 24 hours unless it is manual, and the
 * checking flag makes overlapping calls return early. The request runs on a background thread, and
 * both outcomes post back to the UI thread, which clears the flag. The response must be HTTP 200,
 * no larger than 128 KiB, and JSON naming the student app and this package, with a positive
 * version_code and a download_path of the expected form. Anything else fails quietly, with a toast
 * only for manual checks.
 */
package in.bravaro.visionlibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

import org.json.JSONObject;

final class AppUpdates {
    private final Activity activity;
    private final Consumer<String> open;
    /**
     * The versionCode comes from PackageManager, with 3 used when the lookup throws.
     */
    private final int installed;
    /**
     * Set before the worker thread starts and cleared on the UI thread on both the success and
     * failure paths.
     */
    private boolean checking = false;
    AppUpdates(Activity activity, Consumer<String> open) {
        this.activity = activity;
        this.open = open;
        int code = 3;
        try { code = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode; } catch (Exception ignored) {}
        installed = code;
    }

    void check(boolean manual) {
        if (checking) return;
        SharedPreferences prefs = activity.getSharedPreferences("app_update_v3", Activity.MODE_PRIVATE);
        // 86,400,000 ms is 24 hours. checked_at is written only after a valid response, so a
        // failed automatic check is retried on the next call.
        if (!manual && System.currentTimeMillis() - prefs.getLong("checked_at", 0) < 86_400_000L) return;
        checking = true;
        if (manual) Toast.makeText(activity, "Checking for updates…", Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                URL url = new URL("https://app-server.example/library/app-version.php?app=student");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Redirects are not followed, so a 3xx reply fails the 200 check below.
                connection.setInstanceFollowRedirects(false);
                if (connection.getResponseCode() != 200) throw new IOException();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while((count = input.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                        // The size is checked after each chunk, so the body is abandoned once it
                        // exceeds 131,072 bytes (128 KiB).
                        if (output.size() > 131_072) throw new IOException();
                    }
                }
                connection.disconnect();
                JSONObject data = new JSONObject(output.toString("UTF-8"));
                // The JSON must name the student app and this exact package, or the whole check
                // counts as failed.
                if (!"student".equals(data.optString("app"))
                        || !activity.getPackageName().equals(data.optString("package_name"))) {
                    throw new IOException();
                }
                int latest = data.optInt("version_code");
                String downloadPath = data.optString("download_path");
                String expectedPrefix = "/library/downloads/Vision-Library-Student-V";
                // Each hyphen in the prefix becomes "[-]" so the regex matches it literally. A
                // path such as "/library/downloads/Vision-Library-Student-V18.apk" passes, while
                // any other directory or extension fails.
                if (latest < 1 || !downloadPath.matches(expectedPrefix.replace("-", "[-]") + "[0-9]+[.]apk")) throw new IOException();
                prefs.edit().putLong("checked_at", System.currentTimeMillis()).apply();
                activity.runOnUiThread(() -> {
                    checking = false;
                    // Skips the prompt when the activity is finishing or destroyed, or when
                    // LibraryActivity.appIsReady returns false; checked_at was already recorded,
                    // so an automatic check waits another day.
                    if (activity.isFinishing() || activity.isDestroyed() || !((LibraryActivity) activity).appIsReady()) return;
                    // Compares the server's version_code with the installed versionCode; equal or
                    // lower values show nothing unless the check was manual.
                    if (latest > installed) {
                        new AlertDialog.Builder(activity)
                            .setTitle("Student App Update")
                            .setMessage("Installed V" + installed + " → Latest V" + latest
                                + "\n\nDownload the latest Student app. Android will ask you to install the update. Your app data stays in place.")
                            .setPositiveButton("Download Update", (dialog, which) -> open.accept("https://app-server.example" + downloadPath))
                            .setNegativeButton("Later", null)
                            .show();
                    } else if (manual) {
                        Toast.makeText(activity, "Your Student app is up to date (V" + installed + ").", Toast.LENGTH_LONG).show();
                    }
                });
            } catch (Exception ignored) {
                // Reached for network, HTTP, size, JSON or validation failures alike; only the
                // flag reset happens for automatic checks.
                activity.runOnUiThread(() -> {
                    checking = false;
                    if (manual) Toast.makeText(activity, "Update check unavailable. Please try again later.", Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }
}
