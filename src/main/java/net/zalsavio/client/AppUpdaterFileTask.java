package net.zalsavio.client;

import java.io.File;

/**
 * Kind 0 calls notifyReadyDownloaded; any other kind calls notifyReadyCached. Both receive file,
 * md5, version and forced as passed to the constructor.
 */
public final class AppUpdaterFileTask implements Runnable {
  public final int kind;
  public final AppUpdater updater;
  public final File file;
  public final String md5;
  public final int version;
  public final boolean forced;

  public AppUpdaterFileTask(AppUpdater updater, File file, String md5, int version,
      boolean forced, int kind) {
    this.kind = kind;
    this.updater = updater;
    this.file = file;
    this.md5 = md5;
    this.version = version;
    this.forced = forced;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        AppUpdater.notifyReadyDownloaded(updater, file, md5, version, forced);
        break;
      }
      default: {
        AppUpdater.notifyReadyCached(updater, file, md5, version, forced);
        break;
      }
    }
  }
}
