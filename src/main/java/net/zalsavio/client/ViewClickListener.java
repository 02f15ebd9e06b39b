/*
 * Click handler that casts target according to kind: kinds 0 and 1 call MainActivity.retryInstall
 * and skipToDataPatch, and any other kind calls MainActivity$4.retryPatch; a target of the wrong
 * type throws ClassCastException.
 */
package net.zalsavio.client;

import android.view.View;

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
        MainActivity.retryInstall((MainActivity) target, v);
        break;
      }
      case 1: {
        MainActivity.skipToDataPatch((MainActivity) target, v);
        break;
      }
      default: {
        MainActivity$4.retryPatch((MainActivity$4) target, v);
        break;
      }
    }
  }
}
