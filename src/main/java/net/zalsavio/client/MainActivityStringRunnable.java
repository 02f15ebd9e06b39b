/*
 * Kind 0 passes the message to MainActivity.reportInstallFailure and any other kind passes it to
 * reportInstallError, together with the stored activity; the message is forwarded unchanged,
 * including null.
 */
package net.zalsavio.client;

// Runs a MainActivity callback with a message, chosen by kind.
public final class MainActivityStringRunnable implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final String message;

  public MainActivityStringRunnable(MainActivity activity, String message, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.message = message;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        MainActivity.reportInstallFailure(activity, message);
        break;
      }
      default: {
        MainActivity.reportInstallError(activity, message);
        break;
      }
    }
  }
}
