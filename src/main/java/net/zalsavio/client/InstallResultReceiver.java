/*
 * Turns PackageInstaller result broadcasts into calls on MainActivity. A pending user action
 * forwards the system's confirmation Intent; success calls AppUpdater.cleanup and then reports
 * success with no message; any other status reports the status code and the system message. reason
 * maps a status code to text in whichever language Lang currently selects.
 */
package net.zalsavio.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

// Receives PackageInstaller results and forwards them to MainActivity; also maps status codes
// to a readable, bilingual reason.
public class InstallResultReceiver extends BroadcastReceiver {

  /** Human-readable (bilingual) reason for a PackageInstaller status code + system message. */
  public static String reason(int status, String msg) {
    // tail is appended only for the blocked case and the default case; for example,
    // STATUS_FAILURE_BLOCKED with msg "x" gives the blocked text followed by ": x", while a null
    // msg adds nothing.
    String tail = msg != null ? ": " + msg : "";
    switch (status) {
      case PackageInstaller.STATUS_FAILURE_BLOCKED:
        return Lang.tr("Hệ thống chặn cài đặt", "Installation blocked by the system") + tail;
      case PackageInstaller.STATUS_FAILURE_INVALID:
        return Lang.tr("Tệp cập nhật hỏng. Thử lại.", "The update file is corrupted. Try again.");
      case PackageInstaller.STATUS_FAILURE_ABORTED:
        return Lang.tr("Bạn đã huỷ cài đặt", "You cancelled the installation");
      case PackageInstaller.STATUS_FAILURE_STORAGE:
        return Lang.tr("Máy không đủ dung lượng để cài bản mới",
            "Not enough storage to install the new version");
      case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
        return Lang.tr("Bản cập nhật không hợp với máy này",
            "The update is not compatible with this device");
      // A conflict gets the signing-key mismatch message, and no system message is appended.
      case PackageInstaller.STATUS_FAILURE_CONFLICT:
        return Lang.tr("Không cài được: bản cập nhật ký bằng khoá khác bản đang chạy. "
            + "Báo quản trị.",
            "Cannot install: the update is signed with a different key than the installed app. "
            + "Contact the admin.");
      // Unlisted codes show the number itself, so status 1 in English gives "Installation failed
      // (1)" followed by the tail.
      default:
        return Lang.tr("Cài đặt thất bại (", "Installation failed (") + status + ")" + tail;
    }
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // Loaded first so that every Lang.tr call below uses the current language setting from the INI
    // file.
    Lang.load(context);
    // A missing status extra counts as STATUS_FAILURE and therefore falls through to the failure
    // branch.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_FAILURE);
    String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      // Without a confirmation Intent, the pending status itself is reported along with a fixed
      // explanatory message.
      if (confirm != null) MainActivity.postInstallConfirm(confirm);
      else MainActivity.postInstallResult(status, Lang.tr(
          "Hệ thống không trả hộp xác nhận cài đặt",
          "The system did not show the install confirmation"));
    } else if (status == PackageInstaller.STATUS_SUCCESS) {
      CrashLog.step("install: THANH CONG");
      AppUpdater.cleanup(context);
      MainActivity.postInstallResult(status, null);
    } else {
      CrashLog.step("install: THAT BAI status=" + status + " msg=" + msg);
      MainActivity.postInstallResult(status, msg);
    }
  }
}
