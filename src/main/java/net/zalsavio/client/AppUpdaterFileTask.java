package net.zalsavio.client;

import java.io.File;

/**
 * Kind 0 calls notifyReadyDownloaded; any other kind calls notifyReadyCached. Both receive file,
 * version, code and force as passed to the constructor.
 */
public final class AppUpdaterFileTask implements Runnable {
  public final int kind;
  public final AppUpdater updater;
  public final File file;
  public final String version;
  public final int code;
  public final boolean force;

  public AppUpdaterFileTask(AppUpdater updater, File file, String version, int code,
      boolean force, int kind) {
    this.kind = kind;
    this.updater = updater;
    this.file = file;
    this.version = version;
    this.code = code;
    this.force = force;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        AppUpdater u = updater;
        File f = file; String v = version; int vc = code; boolean fc = force;
        AppUpdater.notifyReadyDownloaded(u, f, v, vc, fc);
        break;
      }
      default: {
        AppUpdater u = updater;
        File f = file; String v = version; int vc = code; boolean fc = force;
        AppUpdater.notifyReadyCached(u, f, v, vc, fc);
        break;
      }
    }
  }
}
