/*
 * Keeps a plain-text crash log in app storage. install starts each session with a device header,
 * trims an oversized file and chains a default uncaught-exception handler that appends Java stack
 * traces, while installNative passes the log path to a native handler. step appends timestamped
 * progress lines, which reach only logcat until install has set the file. hasNewCrash and
 * markCrashOffered share a second file holding the log length at the last offer, so a crash is
 * offered once, and reportText builds a shareable report from the log's last 12,000 bytes.
 */
package net.zalsavio.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public final class CrashLog {

    /**
     * Logs larger than 256 KiB are deleted at install, before the new header is written.
     */
    private static final long MAX_BYTES = 256 * 1024;
    /**
     * Byte limit for the tail read by hasNewCrash and reportText.
     */
    private static final int SHARE_MAX = 12_000;
    private static final String FILE_NAME = "crash_log.txt";
    private static final String SENT_NAME = "crash_sent.txt";

    private static File logFile;
    /**
     * Set before any work, so install runs at most once even if it fails.
     */
    private static boolean installed;
    /**
     * Set only on success, so a failed native install is retried on the next call.
     */
    private static boolean nativeInstalled;

    private CrashLog() {}

    /**
     * True only when the last 12,000 bytes contain a crash marker written after the log length
     * stored by markCrashOffered; with no length stored, or a log now shorter (deleted since), any
     * marker counts. Any read error gives false.
     */
    public static synchronized boolean hasNewCrash(File logDir) {
        try {
            File f = new File(logDir, FILE_NAME);
            if (!f.isFile() || f.length() == 0) return false;
            File sent = new File(logDir, SENT_NAME);
            String mark = sent.isFile() ? tail(sent, 64).trim() : "";
            // Anything other than digits counts as no offer.
            long offered = mark.matches("\\d+") ? Long.parseLong(mark) : 0;
            if (offered > f.length()) offered = 0;
            // Only bytes added since the offer are scanned, capped at 12,000. A 50,000-byte log
            // offered at 48,000 scans its last 2,000 bytes; a log no longer than the mark scans
            // nothing and gives false.
            String tail = tail(f, (int) Math.min(SHARE_MAX, f.length() - offered));
            return tail.contains("===== CRASH") || tail.contains("signal :");
        } catch (Throwable ignored) {}
        return false;
    }

    private static void header(Context ctx) {
        String vname = "?";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            // Any failure leaves "?" as the version.
            vname = pi.versionName + " (code " + pi.versionCode + ")";
        } catch (Throwable ignored) {}
        write("\n\n========== PHIEN MOI " + now() + " ==========\n"
                + "app     : " + vname + "\n"
                + "device  : " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")\n"
                + "android : " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n"
                + "abi     : " + Arrays.toString(Build.SUPPORTED_ABIS) + "\n");
    }

    public static synchronized void install(Context ctx, File logDir) {
        if (installed) return;
        installed = true;

        try {
            // A failure here is ignored, and the header and handler are still set up.
            if (logDir != null && !logDir.exists()) logDir.mkdirs();
            logFile = new File(logDir, FILE_NAME);
            if (logFile.exists() && logFile.length() > MAX_BYTES) {
                logFile.delete();
            }
        } catch (Throwable ignored) {}
        header(ctx);

        // The previous handler is captured so the default crash handling still runs after the
        // trace is logged.
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            try {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                write("\n===== CRASH JAVA =====\nthread: " + t.getName() + "\n"
                        + sw.toString() + "\n");
            } catch (Throwable ignored) {}
            if (prev != null) prev.uncaughtException(t, e);
        });
    }

    public static synchronized void installNative() {
        if (nativeInstalled) return;
        try {
            File lf = logFile;
            // Uses the file chosen by install when install ran first.
            nativeInstallCrashHandler(lf != null ? lf.getAbsolutePath() : "");
            nativeInstalled = true;
            // step records the outcome in the log either way.
            step("native crash handler DA CAI");
        } catch (Throwable t) {
            step("native crash handler LOI: " + t);
        }
    }

    public static synchronized void markCrashOffered(File logDir) {
        try {
            File lf = new File(logDir, FILE_NAME);
            // Overwrites the mark with the current log length, so hasNewCrash ignores any marker
            // written before now.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(logDir, SENT_NAME), false), "UTF-8")) {
                w.write(Long.toString(lf.length()));
            }
        } catch (Throwable ignored) {}
    }


    private static String now() {
        // A new formatter is made per call, since SimpleDateFormat instances are not thread-safe.
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    public static synchronized String reportText(Context ctx, File logDir) {
        StringBuilder b = new StringBuilder("BAO LOI THIEN DE\n");
        String vname = "?";
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            vname = pi.versionName + " (code " + pi.versionCode + ")";
        } catch (Throwable ignored) {}
        b.append("app     : ").append(vname).append('\n')
         .append("device  : ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
         .append(" (").append(Build.DEVICE).append(")\n")
         .append("android : ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
         .append("abi     : ").append(Arrays.toString(Build.SUPPORTED_ABIS)).append("\n\n");
        try {
            // On a read error, its text takes the place of the log in the report instead of
            // failing the call.
            b.append(tail(new File(logDir, FILE_NAME), SHARE_MAX));
        } catch (Throwable t) {
            b.append("(khong doc duoc log: ").append(t).append(')');
        }
        return b.toString();
    }


    public static void step(String msg) {
        Log.i("MuCrash", msg);
        // Goes to logcat even when write drops the line because no log file is set.
        write(now() + "  " + msg + "\n");
    }

    private static String tail(File f, int max) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
            long len = raf.length();
            // Example: for a 20,000-byte file with max 12,000, reading starts at 8,000 and takes
            // 12,000 bytes with a truncation prefix; a file under the limit is read whole with no
            // prefix.
            long start = Math.max(0, len - max);
            raf.seek(start);
            byte[] buf = new byte[(int) (len - start)];
            raf.readFully(buf);
            return (start > 0 ? "…(cat bot phan dau)…\n" : "") + new String(buf, "UTF-8");
        }
    }

    private static native void nativeInstallCrashHandler(String logPath);

    private static synchronized void write(String s) {
        // Lines written before install are dropped.
        if (logFile == null) return;
        // The file is opened in append mode and closed within each call, so each line is written
        // out before the call returns.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(logFile, true), "UTF-8")) {
            w.write(s);
        } catch (Throwable ignored) {}
    }
}
