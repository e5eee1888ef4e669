/*
 * Guards an Activity behind a six-digit PIN dialog, with optional biometric unlock. The host
 * drives it through resume and pause. resume measures how long the app was in the background and
 * asks LockTiming.needsLock whether to show the PIN dialog; otherwise it reports the unlocked
 * state to LibraryActivity. showPin builds the whole dialog in code: at setup it stores a salt and
 * derived hash in SharedPreferences, and later entries are checked through PinCrypto, with a
 * persisted failure counter and time-based back-off. A successful unlock dismisses the dialog,
 * records the touch time and runs the afterUnlock callback, while destroy cancels pending
 * callbacks and dismisses any dialog.
 */
package in.bravaro.visionlibrary;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.security.SecureRandom;

/**
 * Holds the lock state for one Activity; every method expects the main thread, since the handler,
 * dialog and callbacks all run there.
 */
final class AppLock {
    interface Logout { void run(); }
    /**
     * paused starts true, so isUnlocked is false until the first resume. biometricGeneration is
     * bumped on every pause and every new prompt, so a callback from an older prompt is ignored.
     * tick is a single Runnable instance so removeCallbacks can find and cancel it.
     */
    private final Activity activity; private final Logout logout; private final Runnable afterUnlock; private final SharedPreferences prefs; private final Handler handler = new Handler(Looper.getMainLooper()); private Dialog dialog; private long lastTouch; private boolean paused = true; private boolean dead = false; private boolean unlocked = false; private long backgroundAt; private CancellationSignal biometricCancel; private int biometricGeneration; private final Runnable tick = this::check;
    /**
     * lastTouch falls back to the current time when nothing is stored. On API 33 and above,
     * recents screenshots are turned off so the task switcher never shows a thumbnail of the app's
     * content.
     */
    AppLock(Activity a, Logout l, Runnable after) { activity = a; logout = l; afterUnlock = after; prefs = a.getSharedPreferences("library_app_lock_v2", Activity.MODE_PRIVATE); lastTouch = prefs.getLong("last_touch", System.currentTimeMillis()); if (Build.VERSION.SDK_INT >= 33) a.setRecentsScreenshotEnabled(false); }
    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(16) is 44.
     */
    private int dp(int v){ return Math.round(v * activity.getResources().getDisplayMetrics().density); }
    boolean locked(){ return dialog != null && dialog.isShowing(); }
    /**
     * Ignores touches while the PIN dialog is showing, so activity behind the lock cannot refresh
     * the stored last_touch time.
     */
    void touch(){ if (!locked()) { lastTouch = System.currentTimeMillis(); prefs.edit().putLong("last_touch", lastTouch).apply(); } }
    /**
     * Reports true from construction until the first successful unlock, and again while the dialog
     * is up.
     */
    boolean lockActive(){ return !unlocked || locked(); }
    boolean isForeground(){ return !paused; }
    boolean isUnlocked(){ return unlocked && !locked() && !paused; }
    /**
     * backgroundAt is 0 before the first pause, so the first resume passes away as 0. For example,
     * a pause at elapsedRealtime 1,000,000 and a resume at 1,600,000 give away = 600,000 ms. The
     * tick is removed before it is posted so repeated resumes never stack duplicate timers.
     */
    void resume(){ paused = false; long away = backgroundAt > 0 ? SystemClock.elapsedRealtime() - backgroundAt : 0; backgroundAt = 0; if (LockTiming.needsLock(unlocked, away, autoLock())) lock(); else ((LibraryActivity) activity).onLockState(false); handler.removeCallbacks(tick); handler.postDelayed(tick, 1000); }
    /**
     * Bumping the generation and cancelling the prompt means a biometric success that arrives
     * after the app went to the background cannot unlock it.
     */
    void pause(){ paused = true; backgroundAt = SystemClock.elapsedRealtime(); biometricGeneration++; if (biometricCancel != null) biometricCancel.cancel(); handler.removeCallbacks(tick); }
    /**
     * Once dead is set, lock, check and biometric success all become no-ops, so nothing reopens a
     * dialog on a destroyed activity.
     */
    void destroy(){ dead = true; if (biometricCancel != null) biometricCancel.cancel(); handler.removeCallbacksAndMessages(null); if (dialog != null) { dialog.dismiss(); dialog = null; } }
    private void touchAfterUnlock() { lastTouch = System.currentTimeMillis(); prefs.edit().putLong("last_touch", lastTouch).apply(); }
    /**
     * Only reschedules itself every second while the activity is alive and in the foreground;
     * pause and destroy stop the chain.
     */
    private void check(){ if (dead || paused) return; handler.postDelayed(tick, 1000); }
    /**
     * Decodes the stored salt and hash from Base64 and leaves the comparison to PinCrypto.matches.
     * Any exception, such as malformed stored data, counts as a wrong PIN rather than crashing.
     */
    private boolean verify(String pin) { try { return PinCrypto.matches(pin, Base64.decode(prefs.getString("salt", ""), Base64.DEFAULT), Base64.decode(prefs.getString("hash", ""), Base64.DEFAULT)); } catch (Exception ignored) { return false; } }
    /**
     * unlocked is cleared before the guards, so the state reads as locked even when no new dialog
     * is shown because one is already up or the activity is finishing.
     */
    void lock(){ unlocked = false; if (dead || activity.isFinishing() || locked()) return; showPin(false); }

    /**
     * Builds and shows the lock dialog. With no stored hash it runs in setup mode, with a confirm
     * field and a visible save button. With changing true it verifies the current PIN and then
     * deletes it, reopening in setup mode. Otherwise it unlocks.
     */
    private void showPin(boolean changing) {
        unlocked = false;
        ((LibraryActivity) activity).onLockState(true); boolean exists = prefs.contains("hash"), setup = !exists;
        // The dialog is not cancelable, so Back cannot dismiss the lock.
        Dialog d = new Dialog(activity); dialog = d; d.setCancelable(false);
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(true); scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff65001f, 0xff9b0a3c, 0xff480018}));
        LinearLayout holder = new LinearLayout(activity); holder.setOrientation(LinearLayout.VERTICAL); holder.setGravity(Gravity.CENTER); holder.setPadding(dp(16), dp(18), dp(16), dp(18)); scroll.addView(holder, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The card is the screen width minus 32dp, capped at 350dp. For example, at density 3 on a
        // 1080px screen, 1080 - 96 = 984, which is below 1050, so the card is 984px.
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER); int pad = dp(20); box.setPadding(pad, dp(18), pad, dp(14)); box.setBackground(shape(0xfffffcfd, 24)); box.setElevation(dp(12)); int cardWidth = Math.min(activity.getResources().getDisplayMetrics().widthPixels - dp(32), dp(350)); holder.addView(box, new LinearLayout.LayoutParams(cardWidth, WRAP_CONTENT));

        ImageView icon = new ImageView(activity); icon.setImageResource(R.drawable.viit_logo); icon.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.setContentDescription("Vision Library logo"); box.addView(icon, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView product = new TextView(activity); product.setText("VISION LIBRARY"); product.setGravity(Gravity.CENTER); product.setTextSize(13); product.setLetterSpacing(.12f); product.setTextColor(0xff85002d); product.setTypeface(null, Typeface.BOLD); product.setPadding(0, dp(10), 0, dp(4)); box.addView(product);
        TextView title = new TextView(activity); title.setText(setup ? "Create your PIN" : (changing ? "Verify your PIN" : "Welcome back")); title.setGravity(Gravity.CENTER); title.setTextSize(23); title.setTextColor(0xff2b1720); title.setTypeface(null, Typeface.BOLD); box.addView(title);
        TextView subtitle = new TextView(activity); subtitle.setText("Student workspace • " + (setup ? "Choose a secure 6-digit PIN" : (changing ? "Enter your current 6-digit PIN" : "Enter your 6-digit PIN to unlock"))); subtitle.setGravity(Gravity.CENTER); subtitle.setTextSize(11); subtitle.setPadding(0, dp(6), 0, dp(10)); subtitle.setTextColor(0xff85727c); box.addView(subtitle);
        // The system keyboard is suppressed because the on-screen keypad below is the input.
        // LengthFilter caps typed input at six characters.
        EditText input = new EditText(activity); input.setHint(setup ? "New PIN" : "• • • • • •"); input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); input.setGravity(Gravity.CENTER); input.setTextSize(22); input.setTextColor(0xff80002b); input.setHintTextColor(0xffb999a7); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)}); input.setBackground(shape(0xfff7edf2, 12)); input.setShowSoftInputOnFocus(false); input.setContentDescription(setup ? "New six digit PIN" : "Six digit PIN"); box.addView(input, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
        EditText confirm = new EditText(activity); confirm.setHint("Confirm PIN"); confirm.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD); confirm.setGravity(Gravity.CENTER); confirm.setTextColor(0xff80002b); confirm.setTextSize(20); confirm.setShowSoftInputOnFocus(false); confirm.setBackground(shape(0xfff7edf2, 12)); confirm.setContentDescription("Confirm six digit PIN"); confirm.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        // The confirm field is only added to the layout in setup mode.
        if (setup) { LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)); lp.topMargin = dp(8); box.addView(confirm, lp); }
        TextView status = new TextView(activity); status.setTextColor(0xffae1528); status.setTextSize(11); status.setGravity(Gravity.CENTER); status.setMinHeight(dp(24)); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); box.addView(status);
        // target holds the field the keypad writes into. It is a one-element array so the focus
        // lambdas can reassign it.
        EditText[] target = new EditText[]{input}; input.setOnFocusChangeListener((v,f) -> { if (f) target[0] = input; }); confirm.setOnFocusChangeListener((v,f) -> { if (f) target[0] = confirm; });
        String[][] keys = {{"1","2","3"},{"4","5","6"},{"7","8","9"},{"Clear","0","\u232B"}};
        // Clear empties the target field, the backspace key removes its last character, and digit
        // keys append only while it holds fewer than six characters.
        for (String[] row : keys) { LinearLayout r = new LinearLayout(activity); r.setGravity(Gravity.CENTER); box.addView(r, new LinearLayout.LayoutParams(MATCH_PARENT, dp(47))); for (String key : row) { Button b = new Button(activity); b.setText(key); b.setAllCaps(false); b.setTextSize(key.length() > 1 ? 11 : 23); b.setTextColor(0xff67213e); b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0); b.setPadding(0, 0, 0, 0); b.setBackground(ripple(0xfffffcfd, 12)); b.setContentDescription(key.equals("\u232B") ? "Delete last digit" : key); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(46), 1); p.setMargins(dp(3), 0, dp(3), 0); r.addView(b, p); b.setOnClickListener(v -> { EditText e = target[0]; if (key.equals("Clear")) e.setText(""); else if (key.equals("\u232B")) { int length = e.length(); if (length > 0) e.getText().delete(length - 1, length); } else if (e.length() < 6) e.append(key); }); } }
        Button save = new Button(activity);
        save.setText("SAVE PIN & CONTINUE");
        // The save button is shown only at setup. In the other modes it stays detached, and
        // autoSave triggers it through performClick.
        styleButton(save, true); LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)); saveParams.topMargin = dp(9); if (!exists) box.addView(save, saveParams);
        // The biometric button appears only when a PIN exists, the PIN is not being changed, and
        // the API level is 28 or higher. API 29 and above ask BiometricManager; API 28 checks
        // fingerprint hardware and enrolment. A click respects the same blocked_until lockout as
        // the PIN. The captured generation ensures success only unlocks if no pause or newer
        // prompt happened and this dialog is still showing. "Use PIN" just closes the prompt.
        if (exists && !changing && Build.VERSION.SDK_INT >= 28) { FingerprintManager fm = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE); boolean canBio; if (Build.VERSION.SDK_INT >= 29) { BiometricManager bm = (BiometricManager) activity.getSystemService(Context.BIOMETRIC_SERVICE); canBio = bm.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS; } else canBio = fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints(); if (canBio) { Button bio = new Button(activity); bio.setText("◉  Unlock with fingerprint"); styleButton(bio, true); bio.setTextSize(15); LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(MATCH_PARENT, dp(60)); bp.topMargin = dp(10); bp.bottomMargin = dp(5); box.addView(bio, bp); bio.setOnClickListener(v -> { long now = System.currentTimeMillis(); if (now < prefs.getLong("blocked_until", 0)) { status.setText("Please wait before trying again."); return; } int generation = ++biometricGeneration; biometricCancel = new CancellationSignal(); new BiometricPrompt.Builder(activity).setTitle("Vision Library").setSubtitle("Unlock your Library workspace").setDescription("Verify using your phone biometrics, or use your Library PIN.").setNegativeButton("Use PIN", activity.getMainExecutor(), (di,w) -> {}).build().authenticate(biometricCancel, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback(){ @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { if (!dead && !paused && generation == biometricGeneration && d.isShowing()) { d.dismiss(); dialog = null; unlocked = true; touchAfterUnlock(); ((LibraryActivity) activity).onLockState(false); afterUnlock.run(); } } @Override public void onAuthenticationError(int code, CharSequence message) { status.setText("Use PIN or try biometrics again."); } }); }); } }
        Button forgot = new Button(activity); forgot.setText("Forgot PIN? Reset with login"); styleButton(forgot, false); forgot.setTextSize(10); if (exists) box.addView(forgot);
        // Reset runs logout, then removes the PIN and lockout keys. Because the hash is gone, the
        // recursive showPin(false) opens in setup mode.
        forgot.setOnClickListener(v -> new AlertDialog.Builder(activity).setTitle("Reset App Lock?").setMessage("This signs out this app. You must log in again with your Library account. Stored Library records are unchanged.").setNegativeButton("Cancel", null).setPositiveButton("Reset & Sign out", (di,w) -> { logout.run(); prefs.edit().remove("hash").remove("salt").remove("failures").remove("blocked_until").apply(); d.dismiss(); dialog = null; touchAfterUnlock(); showPin(false); }).show());
        // During a lockout, the remaining time is rounded up to whole seconds: 4,500 ms left shows
        // 5. From the fifth failure, the wait is min(300, (f - 4) * 30) seconds, so 30 s after the
        // fifth failure, 60 s after the sixth, and 300 s from the fourteenth on. Before that,
        // blocked_until is written as 0. Setup stores a fresh 32-byte random salt. Any success
        // clears the counters. In changing mode, success deletes the old PIN and reopens setup.
        save.setOnClickListener(v -> { long now = System.currentTimeMillis(); long until = prefs.getLong("blocked_until", 0); if (now < until) { status.setText("Please wait " + (((until - now)/1000)+1) + " seconds."); if (!setup) input.setText(""); return; } String value = input.getText().toString(); if (!value.matches("[0-9]{6}")) { status.setText("Enter exactly 6 digits."); return; } if (setup) { if (!value.equals(confirm.getText().toString())) { status.setText("PINs do not match."); confirm.setText(""); confirm.requestFocus(); return; } try { byte[] salt = new byte[32]; new SecureRandom().nextBytes(salt); prefs.edit().putString("salt", Base64.encodeToString(salt, Base64.NO_WRAP)).putString("hash", Base64.encodeToString(PinCrypto.derive(value, salt), Base64.NO_WRAP)).remove("failures").remove("blocked_until").apply(); } catch (Exception e) { status.setText("Unable to save PIN. Please try again."); return; } } else if (!verify(value)) { int f = prefs.getInt("failures", 0) + 1; prefs.edit().putInt("failures", f).putLong("blocked_until", f >= 5 ? now + Math.min(300, (f - 4) * 30) * 1000L : 0).apply(); status.setText(f >= 5 ? "Too many attempts. Wait before trying again." : "Incorrect PIN."); input.setText(""); return; } prefs.edit().remove("failures").remove("blocked_until").apply(); d.dismiss(); dialog = null; if (changing) { prefs.edit().remove("hash").remove("salt").apply(); showPin(false); } else { unlocked = true; touchAfterUnlock(); ((LibraryActivity) activity).onLockState(false); afterUnlock.run(); activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); } });
        // Each edit cancels any pending autoSave. In setup, focus moves to the confirm field once
        // the first field holds six digits. When PinEntry.ready reports true, autoSave is posted
        // after 120 ms and re-checks that the lock is still live before clicking save. Dismissing
        // the dialog drops any pending autoSave.
        Runnable autoSave = () -> { if (!dead && !paused && d.isShowing() && PinEntry.ready(input.getText().toString(), confirm.getText().toString(), setup)) save.performClick(); }; TextWatcher watcher = new TextWatcher(){ @Override public void beforeTextChanged(CharSequence s, int a, int b, int c){} @Override public void onTextChanged(CharSequence s, int a, int b, int c){} @Override public void afterTextChanged(Editable e){ handler.removeCallbacks(autoSave); if (setup && input.hasFocus() && input.length() == 6 && confirm.length() < 6) confirm.requestFocus(); if (PinEntry.ready(input.getText().toString(), confirm.getText().toString(), setup)) handler.postDelayed(autoSave, 120); } }; input.addTextChangedListener(watcher); if (!exists) confirm.addTextChangedListener(watcher); d.setOnDismissListener(di -> handler.removeCallbacks(autoSave));
        TextView note = new TextView(activity); note.setText("Protected on this device • App V17"); note.setTextColor(0xff9b8991); note.setTextSize(9); note.setGravity(Gravity.CENTER); note.setPadding(0, dp(11), 0, 0); box.addView(note);
        // FLAG_SECURE blocks screenshots and screen capture of the dialog. setLayout is applied
        // after show so the window fills the screen.
        d.setContentView(scroll); Window window = d.getWindow(); if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent); window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); window.addFlags(WindowManager.LayoutParams.FLAG_SECURE); window.setStatusBarColor(0xff65001f); window.setNavigationBarColor(0xff480018); } d.show(); if (window != null) window.setLayout(MATCH_PARENT, MATCH_PARENT); input.requestFocus();
    }
    private GradientDrawable shape(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * The white mask uses the same corner radius, so the ripple stays inside the rounded shape.
     */
    private RippleDrawable ripple(int color, int radius) { return new RippleDrawable(ColorStateList.valueOf(0x2280002b), shape(color, radius), shape(Color.WHITE, radius)); }
    private void styleButton(Button b, boolean primary) { b.setAllCaps(false); b.setTextSize(12); b.setTypeface(null, Typeface.BOLD); b.setTextColor(primary ? Color.WHITE : 0xff80002b); b.setBackground(ripple(primary ? 0xff87002d : 0xfffffcfd, 12)); b.setMinHeight(0); b.setMinimumHeight(0); }
    /**
     * Item 0 locks immediately, and item 1 opens the dialog in changing mode, which first verifies
     * the current PIN.
     */
    void settings(){ new AlertDialog.Builder(activity).setTitle("App Lock Settings").setItems(new String[]{"Lock now", "Change PIN"}, (d,w) -> { if (w == 0) lock(); else if (w == 1) showPin(true); else choose(); }).show(); }
    /**
     * Stores 10 or 20 under lock_minutes and preselects the second entry only when autoLock
     * returns 20.
     */
    private void choose(){ int[] values = {10,20}; String[] labels = {"10 minutes","20 minutes"}; int current = autoLock() == 20 ? 1 : 0; new AlertDialog.Builder(activity).setTitle("App lock timeout").setSingleChoiceItems(labels, current, (d,w) -> { prefs.edit().putInt("lock_minutes", values[w]).apply(); d.dismiss(); }).setNegativeButton("Cancel", null).show(); }
    /**
     * Supplies the timeout handed to LockTiming.needsLock in resume, and returns a fixed 10.
     */
    private int autoLock(){ return 10; }
}
