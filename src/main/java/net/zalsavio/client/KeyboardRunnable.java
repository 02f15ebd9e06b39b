/*
 * GameView.toggleKeyboard posts kind 0 after 150 ms and kind 1 after 400 ms. Kind 0 restarts input
 * and then shows the keyboard, while kind 1 only shows it; each acts only while kbShown is set and
 * the view is focused.
 */
package net.zalsavio.client;

import android.view.inputmethod.InputMethodManager;

// Runnables posted to the UI thread — invoke GameView keyboard helpers by kind.
public final class KeyboardRunnable implements Runnable {
  public final int kind;
  public final GameView view;
  public final InputMethodManager manager;

  public KeyboardRunnable(GameView view, InputMethodManager manager, int kind) {
    this.kind = kind;
    this.view = view;
    this.manager = manager;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        GameView.restartKeyboardInput(view, manager);
        break;
      }
      default: {
        GameView.showKeyboardInput(view, manager);
        break;
      }
    }
  }
}
