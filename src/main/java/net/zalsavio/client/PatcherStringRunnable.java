/*
 * Kind 0 hands the message to Patcher.relayError and any other kind hands it to relayStatus, so an
 * unknown kind is treated as a status message rather than an error.
 */
package net.zalsavio.client;

// Runs a Patcher callback with a message, chosen by kind.
public final class PatcherStringRunnable implements Runnable {
  public final int kind;
  public final Patcher patcher;
  public final String message;

  public PatcherStringRunnable(Patcher patcher, String message, int kind) {
    this.kind = kind;
    this.patcher = patcher;
    this.message = message;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        Patcher.relayError(patcher, message);
        break;
      }
      default: {
        Patcher.relayStatus(patcher, message);
        break;
      }
    }
  }
}
