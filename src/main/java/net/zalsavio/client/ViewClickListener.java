package net.zalsavio.client;

import android.view.View;

/**
 * Kinds 0 and 1 need a MainActivity as target; any other kind needs a MainActivity$4. A mismatch
 * throws ClassCastException.
 */
public final class ViewClickListener implements View.OnClickListener {
  public final int kind;
  public final Object target;

  public ViewClickListener(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public void onClick(View v) {
    switch (kind) {
      case 0: {
        MainActivity a = (MainActivity) target;
        MainActivity.retryInstall(a, v);
        break;
      }
      case 1: {
        MainActivity a = (MainActivity) target;
        MainActivity.skipToDataPatch(a, v);
        break;
      }
      default: {
        MainActivity$4 b = (MainActivity$4) target;
        MainActivity$4.retryPatch(b, v);
        break;
      }
    }
  }
}
