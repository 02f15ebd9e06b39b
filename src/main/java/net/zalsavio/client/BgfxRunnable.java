/*
 * Kind 0 calls BgfxView.showKeyboardLater and any other kind calls hideKeyboardLater on the stored
 * view; the class keeps no other state.
 */
package net.zalsavio.client;

// Runs a BgfxView keyboard callback chosen by kind.
public final class BgfxRunnable implements Runnable {
  public final int kind;
  public final BgfxView view;

  public BgfxRunnable(BgfxView view, int kind) {
    this.kind = kind;
    this.view = view;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        BgfxView.showKeyboardLater(view);
        break;
      }
      default: {
        BgfxView.hideKeyboardLater(view);
        break;
      }
    }
  }
}
