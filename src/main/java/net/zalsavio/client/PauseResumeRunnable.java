/*
 * GameView queues kind 0 from onPause and kind 1 from onResume onto the render thread, where they
 * call nativePause or nativeResume.
 */
package net.zalsavio.client;

public final class PauseResumeRunnable implements Runnable {
  public final int kind;

  public PauseResumeRunnable(int kind) {
    this.kind = kind;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        GameView.pauseGame();
        break;
      }
      default: {
        GameView.resumeGame();
        break;
      }
    }
  }
}
