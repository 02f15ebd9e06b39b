/*
 * One Runnable class serves five callbacks, and target's type must match kind or the cast throws
 * ClassCastException: kind 0 expects an AppUpdater.Listener, 1 an AppUpdater, 2 a MainActivity, 3
 * a Patcher, and any other value a Patcher.Listener.
 */
package net.zalsavio.client;

// Runnable that dispatches by kind to an updater, activity or patcher callback.
public final class CallbackRunnable implements Runnable {
  public final int kind;
  public final Object target;

  public CallbackRunnable(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        ((AppUpdater.Listener) target).onNone();
        break;
      }
      case 1: {
        AppUpdater.invokeCheck((AppUpdater) target);
        break;
      }
      case 2: {
        MainActivity.scrollToButtonNow((MainActivity) target);
        break;
      }
      case 3: {
        Patcher.runPatch((Patcher) target);
        break;
      }
      default: {
        ((Patcher.Listener) target).onComplete();
        break;
      }
    }
  }
}
