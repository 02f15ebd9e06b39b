/*
 * Tests CrashLog and Lang. A crash found in crash_log.txt is offered once at the next start and
 * sent as plain text, and the uncaught exception handler logs before handing on. A crash counts as
 * new only until it is offered, the report keeps the log's tail, and lang.ini picks the launcher's
 * language.
 */
package net.zalsavio.client;

import static net.zalsavio.client.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CrashLangTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        // Creates the parent dirs so names such as Data/lang.ini can be written.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
    }

    @Test
    public void aCrashIsOfferedAtTheNextStartAndSentAsText() throws Exception {
        File data = app.getExternalFilesDir(null);
        write(data, "crash_log.txt", "\n===== CRASH JAVA =====\nthread: main\njava.lang.IllegalStateException: boom\n");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lần trước game bị lỗi", shadowOf(offer).getTitle().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's queued work, so the started chooser is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom"));
        // Sending marked the crash as offered, so it isn't offered again at the next start.
        assertFalse("offered once", CrashLog.hasNewCrash(data));
    }

    @Test
    public void uncaughtExceptionIsLoggedThenHandedOn() throws Exception {
        File dir = Files.createTempDirectory("log").toFile();
        Field installed = CrashLog.class.getDeclaredField("installed");
        installed.setAccessible(true);
        // Resets CrashLog's private install flag through reflection, so install runs again in this
        // JVM.
        installed.set(null, false);
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        // A recording handler becomes the previous default, which install must call after logging;
        // the real handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        try {
            CrashLog.install(app, dir);
            RuntimeException boom = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), boom);
            assertSame(boom, handedOn[0]);
            String log = Files.readString(new File(dir, "crash_log.txt").toPath());
            assertTrue(log, log.contains("========== PHIEN MOI"));
            assertTrue(log, log.contains("===== CRASH JAVA =====\nthread: worker\njava.lang.RuntimeException: boom"));
            assertTrue(CrashLog.hasNewCrash(dir));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void newCrashIsOneWithAMarkerNotYetOffered() throws Exception {
        File dir = Files.createTempDirectory("log").toFile();
        write(dir, "crash_log.txt", "12:00:00.000  bgfx: init OK\n");
        // Lines without a crash marker aren't a crash, while a signal line is one until
        // markCrashOffered. A new session header alone keeps the old crash marked as offered, and
        // only a signal written after the header counts as new.
        assertFalse(CrashLog.hasNewCrash(dir));
        Files.writeString(new File(dir, "crash_log.txt").toPath(), "signal : 11\n", StandardOpenOption.APPEND);
        assertTrue(CrashLog.hasNewCrash(dir));
        CrashLog.markCrashOffered(dir);
        assertFalse(CrashLog.hasNewCrash(dir));
        Files.writeString(new File(dir, "crash_log.txt").toPath(), "\n\n========== PHIEN MOI\n", StandardOpenOption.APPEND);
        assertFalse("offered at an earlier start", CrashLog.hasNewCrash(dir));
        Files.writeString(new File(dir, "crash_log.txt").toPath(), "signal : 6\n", StandardOpenOption.APPEND);
        assertTrue(CrashLog.hasNewCrash(dir));
    }

    @Test
    public void reportHoldsTheDeviceAndTheLogsLastBytes() throws Exception {
        File dir = Files.createTempDirectory("log").toFile();
        // A log of 20,008 characters: the report drops the head, adds a cut marker and keeps
        // exactly the last 12,000 characters, ending in TAIL.
        write(dir, "crash_log.txt", "HEAD" + "x".repeat(20_000) + "TAIL");
        String report = CrashLog.reportText(app, dir);
        // The abi line shows the ABI list that Robolectric reports.
        assertTrue(report, report.contains("\ndevice  : ") && report.contains("\nabi     : [armeabi-v7a]"));
        assertTrue(report.endsWith("TAIL"));
        assertFalse(report.contains("HEAD"));
        assertEquals(12_000, report.length() - report.indexOf("…(cat bot phan dau)…\n") - "…(cat bot phan dau)…\n".length());
    }

    @Test
    public void launcherOpensWithTextsFromLangIni() throws Exception {
        File dir = Files.createTempDirectory("lang").toFile();
        // Expected language per case: 1 selects English even with CRLF; the spaced key followed by
        // Language=0 gives Vietnamese, and so does 10; the lowercase key before Language=1 gives
        // English. A missing file gives Vietnamese.
        String[][] cases = {{"Language=1\r\n", "en"}, {"Language = 1\nLanguage=0\n", "vi"},
            {"language=2\nLanguage=1\n", "en"}, {"Language=10\n", "vi"}};
        for (String[] c : cases) {
            write(dir, "Data/lang.ini", c[0]);
            Lang.load(dir);
            assertEquals(c[0], c[1], Lang.tr("vi", "en"));
        }
        Lang.load(Files.createTempDirectory("none").toFile());
        assertEquals("vi", Lang.tr("vi", "en"));

        write(app.getExternalFilesDir(null), "Data/lang.ini", "Language=1\n");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no TestHost running, the start ends at the Retry button with the English download
        // error, which shows that English texts reach the launcher.
        waitFor("Retry", () -> TestHost.buttons(a).equals("[Retry]"));
        assertTrue(a.status.getText().toString().startsWith("Could not download the update list"));
        // The screen's content holds the logo, status and bar, the detail line at index 3, then
        // the buttons row.
        ViewGroup screen = (ViewGroup) a.scroll.getChildAt(0);
        assertTrue(((ImageView) screen.getChildAt(0)).getDrawable() != null);
        assertSame(a.status, screen.getChildAt(1));
        assertTrue(screen.getChildAt(2) instanceof ProgressBar);
        assertSame(a.buttons, screen.getChildAt(4));
    }
}
