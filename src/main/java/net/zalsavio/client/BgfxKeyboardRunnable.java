/*
 * Kind 0 calls BgfxView.restartAndShowInput and any other kind calls showSoftInputIfShown, both
 * with the stored view and InputMethodManager; kind is fixed at construction, so an instance
 * always takes the same branch.
 */
package net.zalsavio.client;

import android.view.inputmethod.InputMethodManager;

// Runs a BgfxView input-method helper chosen by kind.
public final class BgfxKeyboardRunnable implements Runnable {
  public final int kind;
  public final BgfxView view;
  public final InputMethodManager manager;

  public BgfxKeyboardRunnable(BgfxView view, InputMethodManager manager, int kind) {
    this.kind = kind;
    this.view = view;
    this.manager = manager;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        BgfxView.restartAndShowInput(view, manager);
        break;
      }
      default: {
        BgfxView.showSoftInputIfShown(view, manager);
        break;
      }
    }
  }
}
