package net.zalsavio.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Cập nhật ứng dụng ngay trong app.
 * <p>
 * Đọc appver.txt dưới baseUrl, nếu có bản mới hơn thì tải APK nền (executor riêng) vào bộ nhớ trong,
 * kiểm MD5 (nếu có) rồi báo sẵn sàng qua {@link Listener}. Cài bằng PackageInstaller, kết quả gửi tới
 * {@link InstallResultReceiver}.
 */
public final class AppUpdater {

    private static final int CONN_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;
    private static final String APK_TMP = "update.apk";

    /** Đường dẫn APK tìm được ở lần kiểm tra gần nhất (null nếu chưa có). */
    public static volatile String sFoundUrl;

    public interface Listener {
        /** Đang làm gì. */
        void onStatus(String message);

        /** Đã có APK sẵn sàng cài. */
        void onReady(File apk, String md5, int version, boolean forced);

        /** Tải: downloaded/total bytes (total -1 nếu server không báo). */
        void onProgress(long downloaded, long total);

        /** Có lỗi khi kiểm tra hoặc tải. */
        void onError(String message);

        /** Không có bản mới. */
        void onNone();
    }

    private final Context ctx;
    private final String baseUrl; // luôn kết thúc bằng '/'
    private final int curVer;
    private final Listener listener;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService pool = Executors.newSingleThreadExecutor();

    public AppUpdater(Context ctx, String baseUrl, int curVer, Listener listener) {
        this.ctx = ctx.getApplicationContext();
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        this.curVer = curVer;
        this.listener = listener;
    }

    /** Xoá APK đã tải và phần tải dở. */
    public static void cleanup(Context ctx) {
        new File(ctx.getFilesDir(), APK_TMP).delete();
        new File(ctx.getFilesDir(), APK_TMP + ".part").delete();
    }

    public void check() {
        sFoundUrl = null;
        pool.execute(new CallbackRunnable(this, 1));
    }

    public static void invokeCheck(AppUpdater updater) {
        updater.runCheck();
    }

    public static void notifyStatus(AppUpdater updater, String message) {
        updater.listener.onStatus(message);
    }

    public static void notifyError(AppUpdater updater, String message) {
        updater.listener.onError(message);
    }

    public static void notifyReadyDownloaded(AppUpdater updater, File apk, String md5, int version,
            boolean forced) {
        updater.listener.onReady(apk, md5, version, forced);
    }

    public static void notifyReadyCached(AppUpdater updater, File apk, String md5, int version,
            boolean forced) {
        updater.listener.onReady(apk, md5, version, forced);
    }

    public static void reportProgress(AppUpdater updater, long downloaded, long total) {
        updater.listener.onProgress(downloaded, total);
    }

    public static void reportDownloadProgress(AppUpdater updater, long downloaded, long total) {
        updater.listener.onProgress(downloaded, total);
    }

    private void runCheck() {
        try {
            doCheck();
        } catch (Throwable t) {
            // doCheck() tự báo none/fail ở các nhánh đã biết — đây chỉ bắt lỗi ngoài dự kiến.
            fail(Lang.tr("Lỗi kiểm tra bản mới: ", "Update check error: ") + t);
        } finally {
            pool.shutdown();
        }
    }

    /** Kiểm tra: đọc appver.txt, tải APK về rồi báo sẵn sàng cài; lỗi mạng khi đọc appver.txt được coi là không có bản mới. */
    private void doCheck() {
        status(Lang.tr("Đang kiểm tra phiên bản...", "Checking version..."));
        String data;
        try {
            data = fetchAppVer();
        } catch (java.io.FileNotFoundException nf) {
            CrashLog.step("appver.txt: khong co tren host -> bo qua");
            none(); // chưa phát hành appver.txt — không phải lỗi
            return;
        } catch (IOException io) {
            CrashLog.step("appver.txt: loi mang " + io + " -> bo qua");
            none();
            return;
        }
        if (data == null) {
            CrashLog.step("appver.txt: rong");
            none();
            return;
        }
        String[] p = data.split("\\|");
        int srvVer;
        try {
            srvVer = Integer.parseInt(p[0].trim());
        } catch (Exception e) {
            // Dòng sai khuôn: chỉ ghi log và bỏ qua cập nhật, không báo lỗi.
            CrashLog.step("appver.txt SAI KHUON, bo qua cap nhat. Dong doc duoc: [" + data + "]");
            none();
            return;
        }
        if (srvVer <= curVer) {
            CrashLog.step("appver: " + srvVer + " <= " + curVer + " -> khong co ban moi");
            none();
            return;
        }
        final String url = p.length > 1 ? p[1].trim() : "";
        if (url.isEmpty()) {
            fail(Lang.tr("appver.txt thiếu đường dẫn APK", "appver.txt is missing the APK path"));
            return;
        }
        final String link = (url.startsWith("http://") || url.startsWith("https://"))
                ? url : baseUrl + Uri.encode(url, "/"); // url tương đối: mã hoá, giữ '/'
        sFoundUrl = link;
        final String md5 = p.length > 2 ? p[2].trim().toUpperCase() : ""; // trống = bỏ qua kiểm MD5
        final boolean forced = p.length > 3 && "1".equals(p[3].trim()); // cột 4 = "1": cập nhật bắt buộc
        final File tmp = new File(apkDir(), APK_TMP);

        // Đã có APK khớp MD5 → không tải lại
        if (!md5.isEmpty() && tmp.isFile() && md5.equals(md5Of(tmp))) {
            CrashLog.step("appver: da co update.apk khop MD5 -> khong tai lai");
            ui.post(new AppUpdaterFileTask(this, tmp, md5, srvVer, forced, 1));
            return;
        }
        status(Lang.tr("Đang tải bản mới (v", "Downloading new version (v") + srvVer + ")...");
        // Tải vào .part rồi mới đổi tên → tmp luôn là file hoàn chỉnh.
        File part = new File(apkDir(), APK_TMP + ".part");
        try {
            download(link, part);
        } catch (Throwable dl) {
            part.delete();
            fail(Lang.tr("Tải bản mới thất bại: ", "Download failed: ") + dl);
            return;
        }
        if (!md5.isEmpty() && !md5.equals(md5Of(part))) {
            part.delete();
            fail(Lang.tr(
                    "Bản tải về hỏng (MD5 lệch). Thử lại sau.",
                    "The download is corrupted (MD5 mismatch). Try again later."));
            return;
        }
        tmp.delete();
        if (!part.renameTo(tmp)) {
            part.delete();
            fail(Lang.tr("Không ghi được tệp cập nhật",
                    "Could not write the update file"));
            return;
        }
        ui.post(new AppUpdaterFileTask(this, tmp, md5, srvVer, forced, 0));
    }

    // --- Tải về bộ nhớ trong của app ---
    private File apkDir() {
        return ctx.getFilesDir();
    }

    private void download(String link, File out) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        c.setConnectTimeout(CONN_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        c.setInstanceFollowRedirects(true);
        c.connect();
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException("HTTP " + code);
        }
        final long total = c.getContentLength(); // -1 nếu không báo
        InputStream in = c.getInputStream();
        FileOutputStream fos = new FileOutputStream(out);
        try {
            byte[] buf = new byte[65536];
            long done = 0, reported = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                fos.write(buf, 0, n);
                done += n;
                if (done - reported > (512 * 1024)) { // báo tiến độ mỗi ~0.5MB
                    reported = done;
                    ui.post(new AppUpdaterProgressTask(this, done, total, 0));
                }
            }
            ui.post(new AppUpdaterProgressTask(this, done, total, 1)); // báo lần cuối khi tải xong
        } finally {
            try {
                fos.close();
            } catch (IOException ignored) {
            }
            try {
                in.close();
            } catch (IOException ignored) {
            }
            c.disconnect();
        }
    }

    public static File apkFile(Context ctx) {
        return new File(ctx.getFilesDir(), APK_TMP);
    }

    public static String md5Of(File f) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(f);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    // --- Cài đặt ---
    /**
     * Cài APK đã tải qua PackageInstaller: kiểm tra tên gói, versionCode phải mới hơn bản đang chạy
     * và MD5 (nếu có), rồi commit session tới {@link InstallResultReceiver}.
     */
    public static void install(Context ctx, File apk, String md5) throws IOException {
        android.content.pm.PackageInfo apkInfo = ctx.getPackageManager()
                .getPackageArchiveInfo(apk.getPath(), 0);
        int runVer = 0;
        try {
            runVer = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Throwable ignoredV) {
        }
        if (apkInfo == null) {
            throw new IOException(Lang.tr(
                "Tệp cập nhật hỏng, không đọc được",
                "The update file is corrupted and cannot be read"));
        }
        // Tên gói phải trùng bản đang chạy, nếu không sẽ cài thành ứng dụng thứ hai.
        if (!ctx.getPackageName().equals(apkInfo.packageName)) {
            throw new IOException(Lang.tr("APK sai gói (", "Wrong APK package (")
                + apkInfo.packageName + " ≠ " + ctx.getPackageName()
                + Lang.tr(
                    ") — cài vào sẽ thành ứng dụng thứ hai. Báo quản trị dựng lại bản cập nhật.",
                    ") — it would install as a second app. Ask the admin to rebuild the update."));
        }
        if (apkInfo.versionCode <= runVer) {
            throw new IOException(Lang.tr(
                "APK không mới hơn bản đang chạy (v", "The APK is not newer than the running version (v")
                + apkInfo.versionCode + " ≤ v" + runVer + ")");
        }

        if (md5 != null && !md5.isEmpty() && !md5.equals(md5Of(apk))) {
            throw new IOException(Lang.tr(
                    "Tệp cập nhật đã bị đổi sau khi tải. Thử lại.",
                    "The update file changed after download. Try again."));
        }

        // Bỏ các session cũ của chính app trước khi tạo session mới.
        PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        try {
            for (PackageInstaller.SessionInfo orphanSi : installer.getMySessions()) {
                try {
                    installer.abandonSession(orphanSi.getSessionId());
                } catch (Throwable ignoredO) {
                }
            }
        } catch (Throwable ignoredOs) {
        }

        // Luồng: tạo session → ghi APK → commit tới InstallResultReceiver.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setSize(apk.length());
        try {
            params.setAppPackageName(ctx.getPackageName());
        } catch (Throwable ignored) {
        }
        PackageInstaller.Session session = null;
        int sessionId = -1;
        try {
            sessionId = installer.createSession(params);
            session = installer.openSession(sessionId);
            OutputStream out = session.openWrite("apk", 0, apk.length());
            FileInputStream in = new FileInputStream(apk);
            try {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                session.fsync(out);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            Intent result = new Intent(ctx, InstallResultReceiver.class);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE; // bộ cài cần điền kết quả vào Intent
            }
            PendingIntent pi = PendingIntent.getBroadcast(ctx, sessionId, result, flags);
            session.commit(pi.getIntentSender());
        } catch (Throwable t) {
            if (session != null) {
                session.close();
            }
            if (sessionId >= 0) {
                try {
                    installer.abandonSession(sessionId); // không để lại session mồ côi
                } catch (Throwable ignoredT) {
                }
            }
            throw t;
        }
        session.close();
    }

    public static boolean canInstall(Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ctx.getPackageManager().canRequestPackageInstalls();
    }

    public static boolean ensureCanInstall(Activity act) {
        if (canInstall(act)) {
            return true;
        }
        // Mở trang "cho phép cài từ nguồn này"; một số ROM có thể không có trang này.
        try { act.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            android.net.Uri.parse("package:" + act.getPackageName()))); } catch (Throwable e) {
            CrashLog.step("ACTION_MANAGE_UNKNOWN_APP_SOURCES loi: " + e);
        }
        return false;
    }

    /**
     * Đọc appver.txt. Mỗi dòng: "mã|url|md5|bắt-buộc|abi"; bỏ dòng trống và dòng bắt đầu bằng '#'.
     * Chọn theo thứ tự: dòng có abi trùng ABI chính của máy, dòng không ghi abi, dòng có abi máy chạy được.
     * Trả null nếu không có dòng nào phù hợp.
     */
    private String fetchAppVer() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "appver.txt").openConnection();
        c.setConnectTimeout(CONN_TIMEOUT);
        c.setReadTimeout(READ_TIMEOUT);
        c.setInstanceFollowRedirects(true);
        c.connect();
        int code = c.getResponseCode();
        try {
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new java.io.FileNotFoundException("appver.txt");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            java.util.ArrayList<String> rows = new java.util.ArrayList<>();
            String line;
            boolean head = true;
            while ((line = r.readLine()) != null) {
                // Bỏ BOM ở đầu dòng đầu tiên.
                if (head) {
                    head = false;
                    if (!line.isEmpty() && line.charAt(0) == '\uFEFF') {
                        line = line.substring(1);
                    }
                }
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    rows.add(line);
                }
            }
            String abi = abiChinh();
            for (String s : rows) { // (1) đúng ABI chính của máy
                if (abi.equalsIgnoreCase(abiOf(s))) return s;
            }
            for (String s : rows) { // (2) dòng không ghi ABI
                if (abiOf(s).isEmpty()) return s;
            }
            for (String s : rows) { // (3) ABI máy chạy được
                if (abiChayDuoc(abiOf(s))) return s;
            }
            return null;
        } finally {
            c.disconnect();
        }
    }

    /** Máy có chạy được ABI này không (theo Build.SUPPORTED_ABIS). */
    private static boolean abiChayDuoc(String fieldAbi) {
        String[] chays = Build.SUPPORTED_ABIS;
        if (chays == null) return false;
        for (String abiChay : chays) {
            if (abiChay != null && abiChay.equalsIgnoreCase(fieldAbi)) return true;
        }
        return false;
    }

    /** ABI chính của máy, hoặc "" nếu không biết. */
    private static String abiChinh() {
        String[] a = Build.SUPPORTED_ABIS;
        return (a != null && a.length > 0 && a[0] != null) ? a[0] : "";
    }

    /** Cột thứ năm (abi) của một dòng appver.txt, hoặc "" nếu không có. */
    private static String abiOf(String row) {
        String[] c = row.split("\\|");
        return c.length > 4 ? c[4].trim() : "";
    }

    private void status(final String msg) { ui.post(new AppUpdaterStringTask(this, msg, 0)); }

    private void fail(final String msg) { ui.post(new AppUpdaterStringTask(this, msg, 1)); }

    private void none() { ui.post(new CallbackRunnable(listener, 0)); }
}
