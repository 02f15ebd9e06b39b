package net.zalsavio.client;

import android.view.View;

/**
 * Kind 0 calls installPending, 1 runPatch, any other kind runDataPatch, all on the given
 * MainActivity$3.
 */
public final class MainActivity3ClickListener implements View.OnClickListener {
  public final int kind;
  public final MainActivity$3 activity;

  public MainActivity3ClickListener(MainActivity$3 activity, int kind) {
    this.kind = kind;
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    switch (kind) {
      case 0: {
        MainActivity$3.installPending(activity, v);
        break;
      }
      case 1: {
        MainActivity$3.runPatch(activity, v);
        break;
      }
      default: {
        MainActivity$3.runDataPatch(activity, v);
        break;
      }
    }
  }
}
