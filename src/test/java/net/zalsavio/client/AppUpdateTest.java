/*
 * Tests the app update path with Robolectric against TestHost, which serves the files a test puts
 * into it and records the requests. The HeldSession shadow keeps each install session open until a
 * test answers it as the system would. Tests that start MainActivity build TestHost with 8000; the
 * others use 0 and pass host.url() to AppUpdater directly. Cases cover appver.txt rows and their
 * ABI column, MD5 checks and the cached APK, the package and version checks, the launcher's
 * buttons after success and after failure, the install confirmation and the way on to the data
 * patch.
 */
package net.zalsavio.client;

import static net.zalsavio.client.TestHost.buttons;
import static net.zalsavio.client.TestHost.md5;
import static net.zalsavio.client.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestHost.HeldSession.class)
public class AppUpdateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void allowInstalls() {
        // Reloads the language from the app's external files dir, the one the launcher reads,
        // before each test; the texts the tests expect are the Vietnamese ones.
        Lang.load(app.getExternalFilesDir(null));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** An APK that aapt makes from a bare manifest. */
    private static byte[] apk(String pkg, int versionCode) throws Exception {
        // Builds a real APK with aapt, so the package and version checks read an actual manifest.
        // It needs aapt on the PATH and the framework-res file, and fails the test if aapt exits
        // non-zero.
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.writeString(manifest.toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\"/>");
        File out = new File(dir, "out.apk");
        Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).inheritIO().start();
        assertEquals(0, p.waitFor());
        return Files.readAllBytes(out.toPath());
    }

    /** Runs one check against the host and returns what the listener heard last. */
    private String check(TestHost host) throws InterruptedException {
        List<String> heard = new ArrayList<>();
        new AppUpdater(app, host.url(), 1, new AppUpdater.Listener() {
            public void onStatus(String message) {}
            public void onProgress(long downloaded, long total) {}
            public void onReady(File apk, String md5, int version, boolean forced) {
                heard.add("ready " + apk.getName() + " v" + version + (forced ? " forced" : ""));
            }
            public void onError(String message) { heard.add("error " + message); }
            public void onNone() { heard.add("none"); }
        }).check();
        // Polls until the first callback arrives; status and progress are ignored, so only the
        // outcome counts.
        waitFor("the check", () -> !heard.isEmpty());
        return heard.get(0);
    }

    private static void installerDone() throws InterruptedException {
        // Waits until no thread named mu-install is alive, that is, until installPendingUpdate's
        // worker has finished.
        waitFor("the install thread", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("mu-install")));
    }

    /** The system's one answer to the committed session, with its status. */
    private void systemAnswers(MainActivity a, int status) throws Exception {
        PackageInstaller installer = a.getPackageManager().getPackageInstaller();
        // Takes the first session, so exactly one must be open; the test fails if TestHost.answer
        // returns false.
        assertTrue(TestHost.answer(installer, installer.getAllSessions().get(0).getSessionId(), status));
    }

    /** Starts the launcher against a host whose appver.txt names a newer APK, and taps Install. */
    private MainActivity installNewer(TestHost host, int version) throws Exception {
        byte[] apk = apk("net.zalsavio.client", version);
        host.files.put("client.apk", apk);
        // The row's fields are version, APK path, MD5 and a forced flag; a flag of 0 makes the
        // launcher offer both Install and Skip.
        host.put("appver.txt", version + "|client.apk|" + md5(apk) + "|0\n");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("Install", () -> buttons(a).equals("[Cài đặt][Bỏ qua]"));
        assertEquals("Có phiên bản mới v" + version, a.status.getText().toString());
        // The APK has been downloaded to the local update file before the buttons appear.
        assertTrue(AppUpdater.apkFile(a).isFile());
        a.buttons.getChildAt(0).performClick();
        installerDone();
        return a;
    }

    @Test
    public void launcherDownloadsInstallsAndCleansUp() throws Exception {
        try (TestHost host = new TestHost(8000)) {
            MainActivity a = installNewer(host, 2);
            systemAnswers(a, PackageInstaller.STATUS_SUCCESS);
            waitFor("the result", () -> a.status.getText().toString().startsWith("Đã cài bản mới"));
            // After a successful install, the downloaded APK is deleted.
            assertFalse(AppUpdater.apkFile(a).exists());
        }
    }

    @Test
    public void appverRowFollowsTheMachinesAbi() throws Exception {
        try (TestHost host = new TestHost(0)) {
            host.put("x86.apk", "x").put("any.apk", "a").put("arm.apk", "r");
            // The leading BOM and the # line are skipped. On the armeabi-v7a ABI, the row naming
            // that ABI wins over the higher row without one, and the x86 row is not taken. The
            // download is saved as update.apk whatever the remote name.
            host.put("appver.txt", "\uFEFF# rows\n5|x86.apk||0|x86\n4|any.apk||1\n3|arm.apk||0|armeabi-v7a\n");
            assertEquals("ready update.apk v3", check(host));
            assertTrue(AppUpdater.sFoundUrl.endsWith("/arm.apk"));
            host.put("appver.txt", "5|x86.apk||0|x86\n4|any.apk||1\n");
            // With no row for this ABI, the ABI-less row is taken, here with its forced flag of 1.
            assertEquals("ready update.apk v4 forced", check(host));
            host.put("appver.txt", "5|x86.apk||0|x86\n");
            // A row only for another ABI means no update.
            assertEquals("none", check(host));
        }
    }

    @Test
    public void nothingNewerOrNoAnswerMeansNone() throws Exception {
        try (TestHost host = new TestHost(0)) {
            host.put("appver.txt", "1|same.apk\n");
            // Each of these cases gives none rather than an error: the same version, a version
            // that isn't a number, a missing file, and a host that no longer answers.
            assertEquals("not newer", "none", check(host));
            host.put("appver.txt", "v2|x.apk\n");
            assertEquals("malformed", "none", check(host));
            host.files.remove("appver.txt");
            assertEquals("404", "none", check(host));
            host.close();
            assertEquals("network error", "none", check(host));
        }
    }

    @Test
    public void badRowsAndDownloadsAreErrors() throws Exception {
        try (TestHost host = new TestHost(0)) {
            host.put("appver.txt", "2\n");
            // A row with a version but no path is an error, not none.
            assertEquals("error appver.txt thiếu đường dẫn APK", check(host));
            host.put("client.apk", "changed on the way");
            host.put("appver.txt", "2|client.apk|0123456789ABCDEF0123456789ABCDEF|0\n");
            // The served bytes don't match the row's MD5. The error names MD5, and neither the APK
            // nor its .part file is left behind.
            assertTrue(check(host).contains("MD5"));
            assertFalse(AppUpdater.apkFile(app).exists());
            assertFalse(new File(app.getFilesDir(), "update.apk.part").exists());
        }
    }

    @Test
    public void matchingCachedApkIsNotDownloadedAgain() throws Exception {
        byte[] cached = "cached apk".getBytes();
        Files.write(AppUpdater.apkFile(app).toPath(), cached);
        try (TestHost host = new TestHost(0)) {
            // The row's MD5 matches the file already in place, so the check is ready without a
            // download; the only request is appver.txt.
            host.put("appver.txt", "2|client.apk|" + md5(cached).toLowerCase() + "|0\n");
            assertEquals("ready update.apk v2", check(host));
            assertEquals("[appver.txt]", host.requests.toString());
        }
    }

    @Test
    public void installRefusesAnotherPackageOrAnOlderVersion() throws Exception {
        for (Object[] c : new Object[][] {{"org.other.app", 2, "APK sai gói"}, {"net.zalsavio.client", 1, "không mới hơn"}}) {
            // A path that the parser has seen keeps its first answer, so each case has its own.
            File f = new File(app.getFilesDir(), c[0] + "-" + c[1] + ".apk");
            Files.write(f.toPath(), apk((String) c[0], (Integer) c[1]));
            try {
                // Called without an MD5: a wrong package and a version not above the installed one
                // each throw IOException with their own message.
                AppUpdater.install(app, f, null);
                fail("installed " + c[0]);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().contains((String) c[2]));
            }
        }
    }

    @Test
    public void failedInstallOffersRetrySkipAndReport() throws Exception {
        try (TestHost host = new TestHost(8000)) {
            MainActivity a = installNewer(host, 3);
            // A storage failure gives a reason text ending in the APK's address, Retry and Skip
            // buttons, and a dialog for sending the report.
            systemAnswers(a, PackageInstaller.STATUS_FAILURE_STORAGE);
            waitFor("the failure", () -> buttons(a).equals("[Thử lại][Bỏ qua]"));
            assertTrue(a.status.getText().toString().startsWith("Máy không đủ dung lượng"));
            assertTrue(a.status.getText().toString().endsWith("/client.apk"));
            AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Gửi báo lỗi", report.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

            // Retry installs the same pending APK again, and once the new answer succeeds the
            // status shows the installed message.
            a.buttons.getChildAt(0).performClick();
            installerDone();
            assertEquals(1, a.getPackageManager().getPackageInstaller().getAllSessions().size());
            systemAnswers(a, PackageInstaller.STATUS_SUCCESS);
            waitFor("the retried install", () -> a.status.getText().toString().startsWith("Đã cài bản mới"));
        }
    }

    @Test
    public void pendingUserActionOpensTheConfirmation() throws Exception {
        try (TestHost host = new TestHost(8000)) {
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
            // A broadcast to InstallResultReceiver with pending user action carries the system's
            // confirmation intent, which the launcher must start.
            app.sendBroadcast(new Intent(app, InstallResultReceiver.class)
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, confirm));
            waitFor("the confirmation", () -> {
                Intent started = shadowOf(a).peekNextStartedActivity();
                return started != null && confirm.getAction().equals(started.getAction());
            });
        }
    }

    @Test
    public void skipAndContinueStartTheDataPatch() throws Exception {
        try (TestHost host = new TestHost(8000)) {
            host.put("client.apk", "apk").put("appver.txt", "2|client.apk\n");
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("Skip", () -> buttons(a).equals("[Cài đặt][Bỏ qua]"));
            // Skip is the second button; the patch's start shows up as a request for filelist.txt.
            a.buttons.getChildAt(1).performClick();
            waitFor("the patch", () -> host.requests.contains("filelist.txt"));

            // Cleared so the next wait proves that the second launcher's patch ran, not the first
            // one's.
            host.requests.clear();
            // An empty path is an error, and its Continue button also leads to the patch.
            host.put("appver.txt", "2|\n");
            MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("Continue", () -> buttons(b).equals("[Tiếp tục]"));
            b.buttons.getChildAt(0).performClick();
            waitFor("the patch", () -> host.requests.contains("filelist.txt"));
        }
    }
}
