/*
 * Click handler that passes the clicked View to one of three static methods of MainActivity$3:
 * kind 0 calls installPending, kind 1 calls runPatch, and any other kind calls runDataPatch.
 */
package net.zalsavio.client;

import android.view.View;

public final class MainActivity3ClickListener implements View.OnClickListener {
  public final int kind;
  public final MainActivity$3 listener;

  public MainActivity3ClickListener(MainActivity$3 listener, int kind) {
    this.kind = kind;
    this.listener = listener;
  }

  @Override
  public void onClick(View v) {
    switch (kind) {
      case 0: {
        MainActivity$3.installPending(listener, v);
        break;
      }
      case 1: {
        MainActivity$3.runPatch(listener, v);
        break;
      }
      default: {
        MainActivity$3.runDataPatch(listener, v);
        break;
      }
    }
  }
}
