/*
 * Dialog button handler that forwards the dialog and the clicked button index, together with the
 * stored activity and file, to MainActivity: kind 0 goes to sendPendingCrashReport, and any other
 * kind goes to sendErrorReport.
 */
package net.zalsavio.client;

import android.content.DialogInterface;

import java.io.File;

public final class DialogClickListener implements DialogInterface.OnClickListener {
  public final int kind;
  public final MainActivity activity;
  public final File file;

  public DialogClickListener(MainActivity activity, File file, int kind) {
    this.kind = kind;
    this.activity = activity;
    this.file = file;
  }

  @Override
  public void onClick(DialogInterface d, int w) {
    switch (kind) {
      case 0: {
        MainActivity.sendPendingCrashReport(activity, file, d, w);
        break;
      }
      default: {
        MainActivity.sendErrorReport(activity, file, d, w);
        break;
      }
    }
  }
}
