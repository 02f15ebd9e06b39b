/*
 * Relays the data patch's callbacks to the launcher screen: status text, byte progress with a file
 * count line, a Retry button on error, and the game's start once the patch completes.
 */
package net.zalsavio.client;

import android.view.View;

/** The launcher's side of the game data patch (Patcher.Listener). */
public final class MainActivity$4 implements Patcher.Listener {
    public final MainActivity activity;

    public MainActivity$4(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStatus(String message) {
        activity.showStatus(message);
    }

    @Override
    public void onProgress(int doneFiles, int totalFiles, long doneBytes, long totalBytes,
            String currentFile) {
        // The bar follows bytes, not files: 3 of 10 files with 1572864 of 3145728 bytes fills half
        // the bar, with a line like "3/10 files, 1.5/3.0 MB, " followed by the current file.
        activity.showProgress(doneBytes, totalBytes, doneFiles + "/" + totalFiles
                + Lang.tr(" tệp, ", " files, ") + MainActivity.mb(doneBytes) + "/"
                + MainActivity.mb(totalBytes) + " MB, " + currentFile);
    }

    @Override
    public void onComplete() {
        activity.startGame();
    }

    @Override
    public void onError(String message) {
        activity.showStatus(message);
        activity.clearButtons();
        activity.addButton(Lang.tr("Thử lại", "Retry"), new ViewClickListener(this, 2));
    }

    public static void retryPatch(MainActivity$4 listener, View v) {
        listener.activity.startDataPatch();
    }
}
