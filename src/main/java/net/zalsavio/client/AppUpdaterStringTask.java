/*
 * Kind 0 passes the message to notifyStatus and any other kind passes it to notifyError, with
 * updater as the first argument; the fields are final, so each task carries exactly one message.
 */
package net.zalsavio.client;

// Runs an AppUpdater callback with a message, chosen by kind.
public final class AppUpdaterStringTask implements Runnable {
  public final int kind;
  public final AppUpdater updater;
  public final String message;

  public AppUpdaterStringTask(AppUpdater updater, String message, int kind) {
    this.kind = kind;
    this.updater = updater;
    this.message = message;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        AppUpdater.notifyStatus(updater, message);
        break;
      }
      default: {
        AppUpdater.notifyError(updater, message);
        break;
      }
    }
  }
}
