/*
 * Relays the app update check's callbacks to the launcher screen. Status and download progress go
 * to the text and the bar. A ready update is stored in the activity's pending fields and offered
 * with Install and, unless forced, Skip buttons, and no update leads straight to the data patch.
 * The static methods take the listener and a clicked view and send the activity either to install
 * or to the patch.
 */
package net.zalsavio.client;

import android.view.View;

import java.io.File;

/** The launcher's side of the app update check (AppUpdater.Listener). */
public final class MainActivity$3 implements AppUpdater.Listener {
    public final MainActivity activity;

    public MainActivity$3(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStatus(String message) {
        activity.showStatus(message);
    }

    @Override
    public void onProgress(long downloaded, long total) {
        // A negative total means the size is unknown, so only the downloaded amount is shown:
        // 1572864 bytes gives "1.5 MB", and with a total of 3145728 it reads "1.5 / 3.0 MB".
        activity.showProgress(downloaded, total, total < 0
                ? MainActivity.mb(downloaded) + " MB"
                : MainActivity.mb(downloaded) + " / " + MainActivity.mb(total) + " MB");
    }

    @Override
    public void onNone() {
        activity.startDataPatch();
    }

    @Override
    public void onReady(File apk, String md5, int version, boolean forced) {
        activity.pendingApk = apk;
        activity.pendingMd5 = md5;
        activity.pendingForced = forced;
        activity.showStatus(Lang.tr("Có phiên bản mới v", "New version v") + version);
        activity.clearButtons();
        activity.addButton(Lang.tr("Cài đặt", "Install"), new MainActivity3ClickListener(this, 0));
        if (!forced) {
            activity.addButton(Lang.tr("Bỏ qua", "Skip"), new MainActivity3ClickListener(this, 1));
        }
    }

    @Override
    public void onError(String message) {
        activity.showStatus(message);
        activity.clearButtons();
        activity.addButton(Lang.tr("Tiếp tục", "Continue"), new MainActivity3ClickListener(this, 2));
    }

    public static void installPending(MainActivity$3 listener, View v) {
        listener.activity.installPendingUpdate();
    }

    public static void runPatch(MainActivity$3 listener, View v) {
        listener.activity.startDataPatch();
    }

    public static void runDataPatch(MainActivity$3 listener, View v) {
        listener.activity.startDataPatch();
    }
}
