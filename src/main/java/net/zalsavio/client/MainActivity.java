/*
 * Runs the launcher. onCreate loads the language, installs the crash log, builds the screen in
 * code and starts the update check, whose listener either offers an update or calls
 * startDataPatch. The patch listener calls startGame once the data is complete; startGame puts a
 * game view into root and takes the launcher's scroll view away. The pending fields carry an
 * offered update from the check to installPendingUpdate and to the retry after a failed install,
 * and sInstance lets install results that arrive outside the activity reach the live launcher on
 * its UI thread.
 */
package net.zalsavio.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * The launcher: checks for a new app version, brings the game data up to date, then starts the
 * game's screen (BgfxView, or GameView when the data dir holds gles.txt). The screen is built in
 * code; every text goes through Lang.tr.
 */
public class MainActivity extends Activity {

    /** The running launcher, for InstallResultReceiver's static calls. */
    static volatile MainActivity sInstance;

    /**
     * The app's external files dir, which holds the crash log, the data the patch keeps up to date
     * and the gles.txt marker.
     */
    File dataRoot;
    String serverUrl;
    /**
     * Stays 0 if the package lookup fails; both the update check and the patch receive it.
     */
    int versionCode;

    // The update waiting to be installed.
    File pendingApk;
    String pendingMd5;
    boolean pendingForced;

    /**
     * Set while a patch runs and cleared in startGame, so onDestroy cancels only a patch that is
     * still in progress.
     */
    Patcher patcher;
    GameView gameView;

    FrameLayout root;
    ScrollView scroll;
    TextView status;
    ProgressBar bar;
    TextView detail;
    LinearLayout buttons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        dataRoot = getExternalFilesDir(null);
        // Must run before buildScreen and the update check, which read their texts through
        // Lang.tr.
        Lang.load(this);
        // Asked before install() writes the new session's header, which changes the log.
        boolean crashed = CrashLog.hasNewCrash(dataRoot);
        CrashLog.install(this, dataRoot);
        serverUrl = getString(R.string.server_url);
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            CrashLog.step("versionCode loi: " + e);
        }
        buildScreen();
        if (crashed) {
            new AlertDialog.Builder(this)
                    .setTitle(Lang.tr("Lần trước game bị lỗi", "The game crashed last time"))
                    .setMessage(Lang.tr("Gửi báo lỗi để giúp sửa lỗi?",
                            "Send the crash report to help fix it?"))
                    .setPositiveButton(Lang.tr("Gửi", "Send"), new DialogClickListener(this, dataRoot, 0))
                    .setNegativeButton(Lang.tr("Để sau", "Later"), null)
                    .show();
        }
        // Started last, after the screen exists, because the listener's callbacks write into
        // status and buttons.
        new AppUpdater(this, serverUrl, versionCode, new MainActivity$3(this)).check();
    }

    private void buildScreen() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels; on a display of density 2.0 the padding is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.mu_logo);
        content.addView(logo);

        status = new TextView(this);
        status.setTextColor(Color.WHITE);
        status.setTextSize(18);
        status.setText(Lang.tr("Đang khởi động...", "Starting..."));
        content.addView(status);

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // The bar runs from 0 to 1000, so showProgress can fill it in steps of a tenth of a
        // percent.
        bar.setMax(1000);
        content.addView(bar);

        detail = new TextView(this);
        detail.setTextColor(Color.LTGRAY);
        content.addView(detail);

        buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(buttons);

        scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.rgb(20, 20, 28));
        scroll.addView(content);
        root = new FrameLayout(this);
        root.addView(scroll);
        setContentView(root);
    }

    void showStatus(String text) {
        status.setText(text);
    }

    /** Sets the bar to done of total (indeterminate while total is unknown) with a detail line. */
    void showProgress(long done, long total, String text) {
        // Example: done 512 of total 2048 gives 512*1000/2048 = 250, a quarter of the bar. The
        // product is taken in long, so multi-gigabyte byte counts don't overflow before the
        // division. A total of 0 leaves the bar as it was and avoids dividing by zero.
        bar.setIndeterminate(total < 0);
        if (total > 0) bar.setProgress((int) (done * 1000 / total));
        detail.setText(text);
    }

    static String mb(long bytes) {
        // Converts bytes to mebibytes with one decimal, e.g. 1572864 gives "1.5"; Locale.US keeps
        // the decimal point a dot whatever the device's locale.
        return String.format(Locale.US, "%.1f", bytes / 1048576.0);
    }

    void clearButtons() {
        buttons.removeAllViews();
    }

    void addButton(String text, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setText(text);
        b.setOnClickListener(listener);
        buttons.addView(b);
        scroll.post(new CallbackRunnable(this, 2));
    }

    public static void scrollToButtonNow(MainActivity a) {
        a.scroll.fullScroll(View.FOCUS_DOWN);
    }

    /** Installs the pending APK on a background thread once the system allows installs. */
    void installPendingUpdate() {
        // While installs are not yet allowed, the buttons stay in place so the user can tap
        // Install again after granting permission.
        if (!AppUpdater.ensureCanInstall(this)) {
            showStatus(Lang.tr("Hãy cho phép cài ứng dụng từ nguồn này, rồi bấm Cài đặt lần nữa.",
                    "Allow installing apps from this source, then tap Install again."));
            return;
        }
        clearButtons();
        showStatus(Lang.tr("Đang cài bản mới...", "Installing the new version..."));
        // Copied into finals so the install thread uses the update that was offered at the time of
        // the tap.
        final File apk = pendingApk;
        final String md5 = pendingMd5;
        // Installing runs off the UI thread, and errors come back through runOnUiThread. The
        // thread's name lets the tests wait for it to end.
        new Thread(() -> {
            try {
                AppUpdater.install(this, apk, md5);
            } catch (IOException e) {
                runOnUiThread(new MainActivityStringRunnable(this, e.getMessage(), 1));
            }
        }, "mu-install").start();
    }

    void startDataPatch() {
        clearButtons();
        // Each call builds a new Patcher, so Retry, Skip and Continue each start a fresh run.
        patcher = new Patcher(dataRoot, serverUrl, versionCode, new MainActivity$4(this));
        patcher.start();
    }

    /** The data is ready: the game's view takes over from the launcher. */
    void startGame() {
        // The patch is done, so onDestroy has nothing left to cancel.
        patcher = null;
        BgfxView.nativeSetDeviceId(
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        // gles.txt in the data dir selects the GL view, which replaces the launcher at once.
        // Otherwise the bgfx view goes in at index 0, under the scroll view.
        if (new File(dataRoot, "gles.txt").exists()) {
            CrashLog.step("game: GameView (gles.txt)");
            gameView = new GameView(this);
            root.removeView(scroll);
            root.addView(gameView);
        } else {
            CrashLog.step("game: BgfxView");
            BgfxView view = new BgfxView(this);
            // The launcher stays on top until the engine has drawn its first frame.
            view.onFirstFrame = () -> root.removeView(scroll);
            root.addView(view, 0);
        }
    }

    /**
     * Reads sInstance once into a local, so a launcher destroyed in the meantime can't turn it
     * null between the check and the call. With no launcher alive, the confirmation is dropped.
     */
    public static void postInstallConfirm(Intent confirm) {
        MainActivity a = sInstance;
        if (a != null) a.runOnUiThread(new ActivityRunnable(a, confirm, 1));
    }

    public static void openInstallConfirm(MainActivity a, Intent intent) {
        a.startActivity(intent);
    }

    public static void postInstallResult(int status, String msg) {
        MainActivity a = sInstance;
        if (a == null) return;
        if (status == android.content.pm.PackageInstaller.STATUS_SUCCESS) {
            a.runOnUiThread(() -> a.showStatus(Lang.tr("Đã cài bản mới. Hãy mở lại game.",
                    "The update is installed. Open the game again.")));
        } else {
            a.runOnUiThread(new MainActivityStringRunnable(a,
                    InstallResultReceiver.reason(status, msg), 0));
        }
    }

    public static void reportInstallFailure(MainActivity a, String reason) {
        a.showInstallProblem(Lang.tr("Cài đặt thất bại", "Installation failed"), reason);
    }

    public static void reportInstallError(MainActivity a, String message) {
        a.showInstallProblem(Lang.tr("Lỗi cài đặt", "Install error"), message);
    }

    /**
     * Appends the address of the chosen APK when the check found one, so the user can fetch it by
     * hand. Retry always comes back, Skip only when the update isn't forced, and the same text
     * also appears in a dialog that can send the report.
     */
    private void showInstallProblem(String title, String text) {
        String found = AppUpdater.sFoundUrl;
        if (found != null) {
            text += Lang.tr("\n\nCó thể tải APK thủ công tại: ",
                    "\n\nYou can download the APK by hand from: ") + found;
        }
        showStatus(text);
        clearButtons();
        addButton(Lang.tr("Thử lại", "Retry"), new ViewClickListener(this, 0));
        if (!pendingForced) addButton(Lang.tr("Bỏ qua", "Skip"), new ViewClickListener(this, 1));
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(Lang.tr("Gửi báo lỗi", "Send error report"),
                        new DialogClickListener(this, dataRoot, 1))
                .setNegativeButton(Lang.tr("Đóng", "Close"), null)
                .show();
    }

    public static void retryInstall(MainActivity a, View v) {
        a.installPendingUpdate();
    }

    public static void skipToDataPatch(MainActivity a, View v) {
        a.startDataPatch();
    }

    /**
     * Marked as offered before the send screen opens, so the same crash isn't offered again at the
     * next start.
     */
    public static void sendPendingCrashReport(MainActivity a, File logDir, DialogInterface d, int w) {
        CrashLog.markCrashOffered(logDir);
        sendErrorReport(a, logDir, d, w);
    }

    public static void sendErrorReport(MainActivity a, File logDir, DialogInterface d, int w) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, CrashLog.reportText(a, logDir));
        a.startActivity(Intent.createChooser(send, Lang.tr("Gửi báo lỗi", "Send error report")));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (gameView != null) gameView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gameView != null) gameView.onResume();
    }

    @Override
    protected void onDestroy() {
        // A patch still running when the launcher goes away is cancelled.
        if (patcher != null) patcher.cancel();
        // Cleared only if it still points at this launcher, so a newer launcher that has already
        // taken the slot keeps it.
        if (sInstance == this) sInstance = null;
        super.onDestroy();
    }
}
