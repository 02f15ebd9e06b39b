/*
 * Runnable that, by kind, either runs the BgfxView render loop with a SurfaceHolder (kind 0) or
 * opens MainActivity's install confirmation with an Intent (any other kind); view and data are
 * cast to match that kind.
 */
package net.zalsavio.client;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

public final class ActivityRunnable implements Runnable {
  public final int kind;
  public final KeyEvent.Callback view;
  public final Object data;

  public ActivityRunnable(KeyEvent.Callback view, Object data, int kind) {
    this.kind = kind;
    this.view = view;
    this.data = data;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        BgfxView.runRenderLoop((BgfxView) view, (SurfaceHolder) data);
        break;
      }
      default: {
        MainActivity.openInstallConfirm((MainActivity) view, (Intent) data);
        break;
      }
    }
  }
}
