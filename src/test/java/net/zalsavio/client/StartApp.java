/*
 * Runs the launcher under Robolectric in a loop that advances the main looper in 100 ms steps,
 * taps the START_TAP labels in order and hands over when a game view appears. It then drives the
 * view as the window system would, through surface callbacks or renderer frames, plays one tap and
 * one typed line, tears the activity down and prints the trace lines added during the run. The
 * fields shown, shownChanged and dialog link print and printDialog to the loop: each new text
 * restarts its 10 s wait, and dialog is where taps go. system runs between steps to answer started
 * activities and committed install sessions.
 */
package net.zalsavio.client;

import static net.zalsavio.client.TestHost.renderer;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Insets;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The host's part of a start (stubs/start.sh runs it with -Dtest=StartApp): opens the launcher as
 * the launcher icon does, prints what it shows, then does what the window system and a player do
 * on the game's screen, and prints the stand-in engine's trace. START_DATA names a folder copied
 * into the data dir first (gles.txt, Data/lang.ini, crash_log.txt); START_TAP lists the buttons that
 * the player taps, by label: a showing dialog's as it shows (for example "Gửi"), the launcher's
 * once it waits (for example "Cài đặt" or "Bỏ qua").
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.HeldSession.class)
public class StartApp {

    /**
     * The last launcher line printed; print skips a line equal to it.
     */
    private String shown = "";
    /**
     * Set whenever a new launcher line or dialog prints; the loop reads and clears it each step to
     * restart its timeout.
     */
    private boolean shownChanged;
    /**
     * The dialog printed last; the loop offers the next tap label to its two buttons while it
     * shows.
     */
    private AlertDialog dialog;
    /**
     * Session ids already answered, so repeated system calls give each committed session exactly
     * one answer.
     */
    private final java.util.Set<Integer> answered = new java.util.HashSet<>();

    @Test
    public void start() throws Exception {
        String seed = System.getenv("START_DATA");
        File data = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        if (seed != null && new File(seed).isDirectory()) copyTree(new File(seed).toPath(), data.toPath());
        String tracePath = System.getenv("MUKTEAM_TRACE");
        // The trace file's length before the run; the final dump seeks here so only this run's
        // lines print. It stays 0 when no trace is set.
        long traceStart = tracePath != null ? new File(tracePath).length() : 0;

        // A device has an id of its own; Robolectric's is unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5ca1ab1e0000cafe");
        // Each text the launcher shows is printed as it changes, from the end of onCreate on.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Watcher() {
            @Override
            public void onActivityPostCreated(Activity created, Bundle state) {
                MainActivity m = (MainActivity) created;
                // One watcher covers status text, detail text and the button row, and any change
                // reprints the whole line.
                Watcher w = new Watcher() {
                    @Override
                    public void afterTextChanged(Editable e) { print(m); }
                    @Override
                    public void onChildViewAdded(View parent, View child) { print(m); }
                };
                m.status.addTextChangedListener(w);
                m.detail.addTextChangedListener(w);
                m.buttons.setOnHierarchyChangeListener(w);
                print(m);
                printDialog();
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        long last = System.currentTimeMillis();
        // Comma-separated labels consumed in order; next indexes the label still to tap.
        String[] taps = System.getenv().getOrDefault("START_TAP", "").split(",");
        int next = 0;
        View game = null;
        // Ends when a game view appears or 10 s pass with nothing new; each new text or dialog,
        // and each launcher tap, resets the clock.
        while (game == null && System.currentTimeMillis() - last < 10_000) {
            // A showing dialog's positive and negative buttons are tried first; a label matching
            // neither waits for a later step.
            if (next < taps.length && dialog != null && dialog.isShowing() && tap(taps[next], " in the dialog",
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE), dialog.getButton(AlertDialog.BUTTON_NEGATIVE))) {
                next++;
            }
            idle(100);
            printDialog();
            if (shownChanged) last = System.currentTimeMillis();
            shownChanged = false;
            game = gameView(a);
            system(a);
            // Launcher buttons are tapped only after 1 s without a new text, so a row still being
            // filled in is left alone.
            if (game == null && next < taps.length && System.currentTimeMillis() - last > 1000) {
                Button[] row = new Button[a.buttons.getChildCount()];
                for (int i = 0; i < row.length; i++) row[i] = (Button) a.buttons.getChildAt(i);
                if (tap(taps[next], "", row)) {
                    next++;
                    last = System.currentTimeMillis();
                }
            }
        }
        // A null view means the loop timed out.
        if (game == null) {
            System.out.println("[host] the launcher waits for a tap; stopping");
        } else if (game instanceof BgfxView) {
            BgfxView v = (BgfxView) game;
            SurfaceHolder holder = v.getHolder();
            System.out.println("[host] BgfxView " + v.getWidth() + "x" + v.getHeight() + ": surfaceCreated, surfaceChanged");
            // Robolectric creates no surface, so the host calls the holder callbacks itself with
            // the view's laid-out size.
            v.surfaceCreated(holder);
            v.surfaceChanged(holder, 0, v.getWidth(), v.getHeight());
            // Waits up to 5 s (50 steps of 100 ms) for the launcher's scroll view to leave its
            // parent.
            for (int i = 0; i < 50 && a.scroll.getParent() != null; i++) idle(100);
            System.out.println("[host] launcher " + (a.scroll.getParent() == null ? "gone after the first frame" : "still shown"));
            player(a, v);
            System.out.println("[host] surfaceDestroyed");
            v.surfaceDestroyed(holder);
        } else {
            // The GL thread doesn't run here, so the renderer is pulled out by reflection and
            // frames are drawn by hand: one before the player's input, one inside it and one
            // after.
            GLSurfaceView.Renderer r = renderer((GLSurfaceView) game);
            System.out.println("[host] GameView " + game.getWidth() + "x" + game.getHeight() + ": the renderer's surface and frames");
            r.onSurfaceCreated(null, null);
            r.onSurfaceChanged(null, game.getWidth(), game.getHeight());
            r.onDrawFrame(null);
            player(a, game);
            r.onDrawFrame(null);
            idle(500);
            System.out.println("[host] pause, resume");
            // Pauses and resumes the activity; the real sleep gives threads outside the looper
            // time to react.
            controller.pause().resume();
            Thread.sleep(300);
        }
        // A final pass catches activities or sessions started during play.
        system(a);
        controller.pause().stop().destroy();
        idle(100);
        if (tracePath != null) {
            System.out.println("[host] engine trace (" + tracePath + "):");
            try (RandomAccessFile f = new RandomAccessFile(tracePath, "r")) {
                f.seek(traceStart);
                String line;
                while ((line = f.readLine()) != null) System.out.println("  " + line);
            }
        }
    }

    /**
     * The system: opens each activity that the app starts (the user allows installs on the settings
     * page), and installs a committed session, as after the user confirms it.
     */
    private void system(MainActivity a) throws Exception {
        // getNextStartedActivity removes each intent it returns, so every started activity prints
        // once.
        for (Intent opened; (opened = shadowOf(a).getNextStartedActivity()) != null; ) {
            StringBuilder b = new StringBuilder("[system] opens ").append(opened.getAction());
            Intent wrapped = opened.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            // For a chooser, the wrapped action and the first line of its text are printed.
            if (Intent.ACTION_CHOOSER.equals(opened.getAction()) && wrapped != null) {
                b.append(": ").append(wrapped.getAction()).append(", \"")
                        .append(String.valueOf(wrapped.getStringExtra(Intent.EXTRA_TEXT)).split("\n")[0]).append('"');
            }
            System.out.println(b);
            // The unknown-sources settings page is answered by granting install permission, as the
            // user would.
            if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(opened.getAction())) {
                System.out.println("[user] allows installs from this app");
                shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
            }
        }
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        for (PackageInstaller.SessionInfo info : installer.getAllSessions()) {
            int id = info.getSessionId();
            // answer returns false until the session is committed; such a session is retried on
            // later calls and marked only once an answer is sent.
            if (answered.contains(id) || !TestHost.answer(installer, id, PackageInstaller.STATUS_SUCCESS)) continue;
            answered.add(id);
            System.out.println("[host] the system installs session " + id);
        }
    }

    /** The player taps the button with that label, if one of these has it. */
    private static boolean tap(String label, String where, Button... candidates) {
        // Labels must match exactly; the first match is clicked and reported, and false means no
        // candidate had it.
        for (Button b : candidates) {
            if (!b.getText().toString().equals(label)) continue;
            System.out.println("[player] taps " + label + where);
            b.performClick();
            return true;
        }
        return false;
    }

    /** A tap in the middle, the word "hello" through the input method, then Enter. */
    private void player(MainActivity a, View v) throws Exception {
        // The view's centre; a DOWN at t and an UP 50 ms later make one tap.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        System.out.println("[player] tap at " + x + "," + y);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        if (v instanceof GLSurfaceView) renderer((GLSurfaceView) v).onDrawFrame(null);
        idle(600);
        System.out.println("[host] soft keyboard shown: " + keyboard(a) + "; the window reports its height");
        // Reports a keyboard inset of a third of the view's height at the bottom, as the window
        // does when the soft keyboard opens.
        v.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, v.getHeight() / 3)).build());
        // Typing goes through the view's own InputConnection, and IME_ACTION_DONE serves as Enter.
        InputConnection ic = v.onCreateInputConnection(new EditorInfo());
        System.out.println("[player] types \"hello\", then Enter");
        ic.commitText("hello", 1);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        if (v instanceof GLSurfaceView) renderer((GLSurfaceView) v).onDrawFrame(null);
        idle(600);
        System.out.println("[host] soft keyboard shown: " + keyboard(a));
    }

    private void printDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns unless Robolectric's latest dialog is both new and showing, so each dialog
        // prints once, with its title, message and both button labels.
        if (d == null || d == dialog || !d.isShowing()) return;
        dialog = d;
        shownChanged = true;
        System.out.println("[dialog] " + shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage()
                + " [" + d.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                + d.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
    }

    /** The host's listeners, with nothing to do but what a caller overrides. */
    private static class Watcher implements Application.ActivityLifecycleCallbacks, TextWatcher,
            ViewGroup.OnHierarchyChangeListener {
        public void onActivityCreated(Activity a, Bundle b) {}
        public void onActivityStarted(Activity a) {}
        public void onActivityResumed(Activity a) {}
        public void onActivityPaused(Activity a) {}
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
        public void onActivityDestroyed(Activity a) {}
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        public void onTextChanged(CharSequence s, int start, int before, int count) {}
        public void afterTextChanged(Editable e) {}
        public void onChildViewAdded(View parent, View child) {}
        public void onChildViewRemoved(View parent, View child) {}
    }

    /**
     * Reads soft-input visibility from the shadow input method manager.
     */
    private static boolean keyboard(MainActivity a) {
        return shadowOf((android.view.inputmethod.InputMethodManager)
                a.getSystemService(android.content.Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
    }

    /**
     * Returns the first child of root that is a BgfxView or GameView, or null while only the
     * launcher shows.
     */
    private static View gameView(MainActivity a) {
        for (int i = 0; i < a.root.getChildCount(); i++) {
            View c = a.root.getChildAt(i);
            if (c instanceof BgfxView || c instanceof GameView) return c;
        }
        return null;
    }

    /** Prints the launcher's texts when they change. */
    private void print(MainActivity a) {
        StringBuilder b = new StringBuilder("[launcher] ").append(a.status.getText());
        if (a.detail.getText().length() > 0) b.append(" | ").append(a.detail.getText());
        ViewGroup row = a.buttons;
        for (int i = 0; i < row.getChildCount(); i++) b.append(" [").append(((Button) row.getChildAt(i)).getText()).append(']');
        // Once the launcher's scroll view has left the hierarchy, nothing more prints.
        if (b.toString().equals(shown) || a.scroll.getParent() == null) return;
        shown = b.toString();
        shownChanged = true;
        System.out.println(shown);
    }

    /** Lets the main looper run what the app posted and ms of its clock. */
    private static void idle(long ms) throws InterruptedException {
        // Advances both real time, for background threads, and the looper's clock, so posted work
        // due within ms runs.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Files.walk lists a directory before its contents, so each folder exists before its files are
     * copied; existing files are replaced. Resolving the relative path as a string lets the source
     * and target lie on different filesystems.
     */
    private static void copyTree(Path from, Path to) throws Exception {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : (Iterable<Path>) s::iterator) {
                Path dst = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(dst);
                else Files.copy(p, dst, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
