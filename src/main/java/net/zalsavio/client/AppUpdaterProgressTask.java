/*
 * Runnable that passes a downloaded and a total count to one of two AppUpdater progress callbacks:
 * kind 0 calls reportProgress, and any other kind calls reportDownloadProgress, each with the
 * stored updater first.
 */
package net.zalsavio.client;

public final class AppUpdaterProgressTask implements Runnable {
  public final int kind;
  public final AppUpdater updater;
  public final long downloaded;
  public final long total;

  public AppUpdaterProgressTask(AppUpdater updater, long downloaded, long total, int kind) {
    this.kind = kind;
    this.updater = updater;
    this.downloaded = downloaded;
    this.total = total;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        AppUpdater.reportProgress(updater, downloaded, total);
        break;
      }
      default: {
        AppUpdater.reportDownloadProgress(updater, downloaded, total);
        break;
      }
    }
  }
}
