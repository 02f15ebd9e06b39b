/*
 * Brings a local game data folder up to date with two server manifests, a base list (which may
 * also name zip pack parts) and an optional update list, working on a background thread and
 * reporting back through a Listener via main-looper posts. run reads the local applied marker,
 * fetches both lists with If-Modified-Since when stored timestamps allow, and first installs pack
 * parts through runGoiNen when many base bytes are missing or an earlier pack run was interrupted.
 * It then merges the lists, keeps the entries needDownload flags, and downloads them on a
 * six-thread pool in up to two passes; finish then rewrites the marker and the stored
 * Last-Modified lines. Files under dataRoot (the applied marker, .goc_lm, .capnhat_lm and
 * .goinen/done.txt) carry state between runs, so later runs can resume or skip work.
 */
package net.zalsavio.client;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One instance drives one patch run; the volatile cancelled flag is never reset, and worker loops
 * check it between buffers.
 */
public class Patcher {

    /**
     * onProgress is posted to the main looper by postProgress, and its byte value is read from a
     * shared counter when the post runs, so it can be ahead of doneFiles.
     */
    public interface Listener {

        void onStatus(String message);

        void onProgress(int doneFiles, int totalFiles, long doneBytes, long totalBytes, String currentFile);

        void onComplete();

        void onError(String message);

    }

    /**
     * When this file and an applied marker both exist, run falls back to local data if the server
     * cannot be reached; needDownload also refetches it whenever there is no marker.
     */
    private static final String CRITICAL_FILE = "mu.main";

    private static final String GOC_LIST = "filelist.txt";

    /**
     * Update manifest; fetchList treats it as optional, so a 404 gives an empty result.
     */
    private static final String CAPNHAT_LIST = "update.txt";

    /**
     * Holds one path|size|md5 line per installed file; readAppliedHashes and finish read it, and
     * writeApplied replaces it as a whole.
     */
    private static final String APPLIED_MARKER = ".filelist_applied.txt";

    /**
     * Holds "filelist.txt|<Last-Modified>" for the next conditional request; lmFor ignores the
     * line if the name part is different.
     */
    private static final String GOC_LM = ".goc_lm";

    private static final String CAPNHAT_LM = ".capnhat_lm";

    /**
     * writeHistory appends one line per completed run here.
     */
    private static final String HISTORY_MARKER = ".update_history.txt";

    /**
     * Staging folder for pack parts and their done.txt progress file.
     */
    private static final String GOINEN_DIR = ".goinen";

    /**
     * Pack threshold as a fraction of base bytes: with 1000 MB listed and 400 MB missing, 400 >
     * 300, so packs are used.
     */
    private static final double GOINEN_MIN = 0.30;

    /**
     * A download loop posts progress only after the shared byte counter has grown by at least 256
     * KiB since its last post.
     */
    private static final long UI_BYTES_STEP = 256 * 1024;

    /**
     * Pool size of each runPass; pack parts download one at a time.
     */
    private static final int THREADS = 6;

    private static final int CONN_TIMEOUT = 15000;

    private static final int READ_TIMEOUT = 30000;

    /**
     * Attempts per file in downloadOne; downloadPart has its own limit of six.
     */
    private static final int RETRIES = 3;

    private final File dataRoot;

    private final String baseUrl;

    private final int appVersion;

    private final Listener listener;

    /**
     * Bound to the main looper, so every listener callback posted through it runs on the UI
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Volatile so pool threads and the patch thread see cancel() without locking.
     */
    private volatile boolean cancelled = false;

    public Patcher(File dataRoot, String baseUrl, int appVersion, Listener listener) {

        this.dataRoot = dataRoot;

        // A trailing slash is added, so baseUrl + relative path always has exactly one separator
        // at the join.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";

        this.appVersion = appVersion;

        this.listener = listener;

    }

    public void cancel() {

        cancelled = true;

    }

    public void start() {

        // The work runs on a separate thread named mu-patcher, and start returns at once.
        new Thread(new CallbackRunnable(this, 3), "mu-patcher").start();

    }

    /**
     * These static entry points reach the private run and listener from outside the instance.
     */
    public static void runPatch(Patcher patcher) {

        patcher.run();

    }

    public static void relayError(Patcher patcher, String message) {

        patcher.listener.onError(message);

    }

    public static void relayStatus(Patcher patcher, String message) {

        patcher.listener.onStatus(message);

    }

    /**
     * Runs the whole flow, and any exception that escapes becomes a single fail message. A
     * cancelled run returns without posting done or fail.
     */
    private void run() {

        try {

            // The folder is created first so that the later marker, staging and data writes have a
            // parent.
            if (!dataRoot.exists()) dataRoot.mkdirs();

            File nopatch = new File(dataRoot, "nopatch.txt");

            File critical = new File(dataRoot, CRITICAL_FILE);

            // This test switch needs both nopatch.txt and mu.main, so a fresh install is still
            // patched even if the flag file is present.
            if (nopatch.exists() && critical.exists()) {

                status(Lang.tr("TEST: bỏ qua cập nhật (nopatch.txt)", "TEST: skipping update (nopatch.txt)"));

                done();

                return;

            }

            File gocLmFile = new File(dataRoot, GOC_LM);

            File capLmFile = new File(dataRoot, CAPNHAT_LM);

            // Bước 1: nạp danh sách applied trước khi hỏi mạng; chưa có thì
            // hỏi filelist.txt không kèm If-Modified-Since.
            Map<String, String> appliedBefore = readAppliedHashes();

            ManifestResult goc;

            ManifestResult cap;

            status(Lang.tr("Đang kiểm tra cập nhật...", "Checking for updates..."));

            try {

                // Without an applied marker the stored timestamp is not sent, so a 304 can never
                // skip a data folder that was never recorded.
                goc = fetchGoc(appliedBefore.isEmpty() ? null : readLine(gocLmFile));

                // Bước 2: update.txt mỗi lần chạy; chỉ gửi If-Modified-Since khi filelist.txt trả 304.
                cap = fetchList(CAPNHAT_LIST, goc.notModified ?
                        lmFor(readLine(capLmFile), CAPNHAT_LIST) : null, true
                );

            } catch (Exception e) {

                // The offline fallback needs both a marker and mu.main; if either is missing, the
                // error is shown, because no complete data is known to exist.
                if (!appliedBefore.isEmpty() && critical.exists()) {

                    status(Lang.tr("Không kết nối được máy chủ — dùng dữ liệu đã tải",
                            "Cannot connect to the server — using downloaded data"));

                    done();

                } else {

                    fail(Lang.tr("Không tải được danh sách cập nhật từ máy chủ.\n",
                            "Could not download the update list from the server.\n") + safeMsg(e)
                            + Lang.tr("\n\nKiểm tra mạng rồi thử lại.", "\n\nCheck your network and try again."));

                }

                return;

            }

            // Bước 3: cả hai 304
            if (goc.notModified && cap.notModified) {

                status(Lang.tr("Đã là bản mới nhất", "Already up to date"));

                done();

                return;

            }

            // Only a fresh 200 base list leads finish to rebuild the marker from scratch and store
            // a new base timestamp.
            boolean writeGocLm = !goc.notModified;

            int packParts = 0;

            // Packs are considered only when a new base list arrived and it listed at least one
            // @zip part with a hash.
            if (!goc.notModified && !goc.parts.isEmpty()) {

                // need[0] is the byte total of base entries that are absent or the wrong length,
                // and need[1] is the total of all base entries.
                long[] need = missingBytes(goc.entries);

                // A matching done.txt that already lists finished parts forces the pack path, even
                // below the threshold, so the interrupted work resumes.
                boolean dangDo = goinenDangDo(goc.parts);

                if (dangDo || need[0] > need[1] * GOINEN_MIN) {

                    // runGoiNen posts its own failure message, and it also returns false on
                    // cancel, so run only has to stop.
                    if (!runGoiNen(goc, need[0])) return;

                    packParts = goc.parts.size();

                    // Gói nén đã ghi applied — nạp lại để vòng quét chỉ còn lấy phần lẻ.
                    appliedBefore = readAppliedHashes();

                }

            }

            // With a 304 on the base list only update entries are checked; otherwise merge lets an
            // update entry replace the base entry with the same path.
            List<Entry> list = !goc.notModified ? merge(goc.entries, cap.entries) : cap.entries;

            List<Entry> need = new ArrayList<>();

            long totalBytes = 0;

            for (Entry entry : list) {

                // totalBytes sums only the entries to fetch, and it is the denominator for
                // progress in both passes.
                if (needDownload(entry, appliedBefore)) {

                    need.add(entry);

                    totalBytes += entry.size;

                }

            }

            // finish still runs when nothing is fetched, so the marker and timestamps match the
            // new lists and later runs can get 304s.
            if (need.isEmpty()) {

                finish(writeGocLm, goc, cap, list);

                // With nothing downloaded, a history line is written only if packs were applied.
                if (packParts > 0) writeHistory(0, 0, need, packParts);

                status(Lang.tr("Đã là bản mới nhất", "Already up to date"));

                done();

                return;

            }

            int totalFiles = need.size();

            // These counters are shared by all pool threads and both passes: done counts fetched
            // or skipped files, fileNF counts files the server lacks, and retry collects network
            // failures.
            AtomicInteger done = new AtomicInteger(0);

            AtomicLong doneBytes = new AtomicLong(0);

            AtomicInteger fileNF = new AtomicInteger(0);

            Queue<Entry> retry = new ConcurrentLinkedQueue<>();

            status(Lang.tr("Đang tải dữ liệu game...", "Downloading game data..."));

            runPass(need, retry, done, doneBytes, fileNF, totalFiles, totalBytes);

            // There is one extra pass for failed files; its failures refill retry, and that queue
            // alone decides whether the run fails.
            if (!retry.isEmpty() && !cancelled) {

                List<Entry> second = new ArrayList<>(retry);

                retry.clear();

                status(Lang.tr("Đang tải lại ", "Retrying ") + second.size()
                        + Lang.tr(" tệp lỗi mạng...", " files that failed..."));

                runPass(second, retry, done, doneBytes, fileNF, totalFiles, totalBytes);

            }

            // On cancel nothing is written, so the marker and timestamps stay as they were.
            if (cancelled) return;

            // Marker and timestamps are left unwritten here, so the next run again compares the
            // server lists against the files on disk.
            if (!retry.isEmpty()) {

                fail(Lang.tr("Không tải được ", "Could not download ") + retry.size()
                        + Lang.tr(" tệp (vd: ", " files (e.g. ") + retry.peek().path + ")"
                        + Lang.tr("\n\nKiểm tra mạng rồi thử lại — phần đã tải được GIỮ LẠI, lần sau chỉ tải phần thiếu.",
                        "\n\nCheck your network and try again — downloaded files are KEPT, next time only the missing ones are fetched.")
                );

                return;

            }

            // The marker is written only after every needed file has been fetched or counted as
            // missing.
            finish(writeGocLm, goc, cap, list);

            writeHistory(totalFiles, fileNF.get(), need, packParts);

            status(fileNF.get() > 0
                    ? Lang.tr("Hoàn tất (bỏ qua ", "Done (skipped ") + fileNF.get()
                    + Lang.tr(" tệp thiếu)", " missing files)")
                    : Lang.tr("Hoàn tất", "Done"));

            done();

        } catch (Exception e) {

            fail(Lang.tr("Lỗi cập nhật: ", "Update error: ") + safeMsg(e));

        }

    }

    /**
     * Each pass uses a fresh fixed pool that is shut down and awaited, so every task has finished
     * before the caller reads retry. Tasks that start after cancel return at once, leaving their
     * entries neither done nor retried.
     */
    private void runPass(final List<Entry> need, final Queue<Entry> retry, final AtomicInteger done,
                         final AtomicLong doneBytes, final AtomicInteger fileNF, final int totalFiles, final long totalBytes) throws InterruptedException {

        ExecutorService pool = Executors.newFixedThreadPool(THREADS);

        for (final Entry entry : need) {

            pool.execute(() -> {

                if (cancelled) return;

                try {

                    // downloadOne adds streamed bytes to doneBytes as they arrive, so the bar
                    // moves during large files.
                    downloadOne(entry, doneBytes, totalBytes, done, totalFiles);

                    postProgress(done.incrementAndGet(), totalFiles, doneBytes, totalBytes, entry.path);

                } catch (FileNotFoundException fnf) {

                    // A file missing on the server counts as handled; downloadOne has already
                    // removed this try's bytes, so adding the full size keeps the bar able to
                    // reach totalBytes.
                    fileNF.incrementAndGet();

                    doneBytes.addAndGet(entry.size);

                    postProgress(done.incrementAndGet(), totalFiles, doneBytes, totalBytes, entry.path);

                } catch (Exception e) {

                    // Failed tries have already taken back their bytes in downloadOne, so a retry
                    // does not count them twice.
                    retry.add(entry);

                }

            });

        }

        pool.shutdown();

        pool.awaitTermination(6, TimeUnit.HOURS);

    }

    /**
     * lmFor yields null when the stored line names another list, and the request then goes out
     * unconditionally.
     */
    private ManifestResult fetchGoc(String ifModifiedSince) throws IOException {

        return fetchList(GOC_LIST, lmFor(ifModifiedSince, GOC_LIST), false);

    }

    /**
     * A 304 gives notModified with empty lists; a 404 gives an empty result when optional and
     * otherwise a FileNotFoundException; other non-200 codes throw. A 200 records Last-Modified
     * and sorts the lines into pack parts and entries.
     */
    private ManifestResult fetchList(String name, String ifModifiedSince, boolean optional) throws IOException {

        HttpURLConnection conn = (HttpURLConnection) new URL(baseUrl + name).openConnection();

        conn.setConnectTimeout(CONN_TIMEOUT);

        conn.setReadTimeout(READ_TIMEOUT);

        conn.setInstanceFollowRedirects(true);

        if (ifModifiedSince != null && !ifModifiedSince.isEmpty()) {

            conn.setRequestProperty("If-Modified-Since", ifModifiedSince);

        }

        conn.connect();

        int status = conn.getResponseCode();

        ManifestResult mr = new ManifestResult();

        mr.name = name;

        try {

            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {

                mr.notModified = true;

                return mr;

            }

            if (status == HttpURLConnection.HTTP_NOT_FOUND) {

                // The missing update list leaves lastModified null, and finish then stores
                // "update.txt|" with an empty time.
                if (optional) return mr;

                throw new FileNotFoundException(name);

            }

            if (status != HttpURLConnection.HTTP_OK) {

                throw new IOException("HTTP " + status);

            }

            mr.lastModified = conn.getHeaderField("Last-Modified");

            // Entries from update.txt are tagged, because needDownload checks their MD5 on a first
            // run.
            boolean isCap = CAPNHAT_LIST.equals(name);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {

                String line;

                while ((line = reader.readLine()) != null) {

                    line = line.trim();

                    // @zip|đường/dẫn|kích cỡ|md5
                    if (line.startsWith("@zip|")) {

                        // The prefix is cut off first, because parseEntry rejects any line that
                        // starts with '@'.
                        Entry part = parseEntry(line.substring(5));

                        // Parts without an MD5 are dropped, since downloadPart can only accept a
                        // part whose hash matches.
                        if (part != null && !part.hash.isEmpty()) mr.parts.add(part);

                        continue;

                    }

                    // parseEntry returns null for blank, '#' or malformed lines, so they are
                    // skipped without error.
                    Entry entry = parseEntry(line);

                    if (entry != null) {

                        entry.capNhat = isCap;

                        mr.entries.add(entry);

                    }

                }

            }

            // An empty base list is an error, while an empty update list is normal.
            if (mr.entries.isEmpty() && !optional) throw new IOException(name + Lang.tr(" rỗng", " is empty"));

            return mr;

        } finally {

            // The connection is closed in the finally block on every path, including the early 304
            // and 404 returns.
            conn.disconnect();

        }

    }

    private static String safe(String s) {

        return s == null ? "" : s;

    }

    /**
     * Builds the pack-set fingerprint as the MD5 of the uppercased part hashes, each followed by a
     * comma in list order; for hashes ab and cd the input is "AB,CD,". Changing, adding or
     * reordering a part changes the id, and done.txt progress is then discarded.
     */
    private static String packId(List<Entry> parts) {

        StringBuilder sb = new StringBuilder();

        for (Entry e : parts) {

            sb.append(e.hash.toUpperCase(Locale.US)).append(',');

        }

        try {

            MessageDigest md = MessageDigest.getInstance("MD5");

            StringBuilder hex = new StringBuilder(32);

            byte[] digest = md.digest(sb.toString().getBytes("UTF-8"));

            for (byte b : digest) hex.append(String.format("%02X", b & 0xff));

            return hex.toString();

        } catch (Exception e) {

            // If MD5 or UTF-8 is unavailable, the string hash still gives a stable, if weaker, id.
            return Integer.toHexString(sb.toString().hashCode());

        }

    }

    /**
     * True only when done.txt carries the current id and lists at least one finished part; a part
     * that is still partial on disk does not count.
     */
    private boolean goinenDangDo(List<Entry> parts) {

        return !goinenDone(parts).isEmpty();

    }

    /**
     * done.txt starts with "id=<packId>", and each later line is the path of a part that was
     * extracted. A missing file, a different id or a read error gives an empty set, which
     * runGoiNen treats as a fresh start.
     */
    private Set<String> goinenDone(List<Entry> parts) {

        HashSet<String> done = new HashSet<>();

        File f = new File(new File(dataRoot, GOINEN_DIR), "done.txt");

        if (!f.exists()) return done;

        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {

            String head = r.readLine();

            if (head == null || !head.trim().equals("id=" + packId(parts))) return done;

            String line;

            while ((line = r.readLine()) != null) {

                line = line.trim();

                if (!line.isEmpty()) done.add(line);

            }

        } catch (Exception ignored) {
        }

        return done;

    }

    // Tải và giải nén các gói nén; false khi bị huỷ hoặc lỗi
    private boolean runGoiNen(ManifestResult mr, long missingBytes) throws IOException {

        List<Entry> parts = mr.parts;

        File stage = new File(dataRoot, GOINEN_DIR);

        File doneFile = new File(stage, "done.txt");

        Set<String> done = goinenDone(parts);

        // On a fresh start, stage files not named like a current part are deleted, so
        // half-downloaded parts survive for Range resume; writing the header then truncates
        // done.txt.
        if (done.isEmpty()) {

            if (stage.exists()) {

                HashSet<String> keep = new HashSet<>();

                for (Entry p : parts) keep.add(new File(p.path).getName());

                File[] old = stage.listFiles();

                if (old != null) for (File f : old) {

                    if (!keep.contains(f.getName())) f.delete();

                }

            }

            stage.mkdirs();

            writeLine(doneFile, "id=" + packId(parts) + "\n");

        }

        long totalBytes = 0, maxPart = 0, doneBytes = 0;

        for (Entry p : parts) {

            totalBytes += p.size;

            maxPart = Math.max(maxPart, p.size);

            if (done.contains(p.path)) doneBytes += p.size;

        }

        // Space needed is the missing bytes, plus the largest part (a zip sits on disk while it is
        // extracted), plus 64 MiB; 2048 MiB missing with a 500 MiB part needs 2612 MiB.
        long needFree = missingBytes + maxPart + (64L << 20);

        long free = dataRoot.getUsableSpace();

        // getUsableSpace returns 0 when the size cannot be read, and the free > 0 test skips the
        // check in that case instead of failing.
        if (free > 0 && free < needFree) {

            fail(Lang.tr("Máy không đủ dung lượng trống để tải dữ liệu game.\nCần khoảng ",
                            "Not enough free storage to download the game data.\nNeeds about ") +
                            gbText(needFree) + Lang.tr(", máy còn ", ", available ") + gbText(free)
                            + Lang.tr(".\n\nXoá bớt ứng dụng/ảnh rồi thử lại.", ".\n\nFree up some space and try again.")
            );

            return false;

        }

        // The bar starts at the bytes of finished parts, so a resumed run shows its earlier
        // progress.
        AtomicLong bar = new AtomicLong(doneBytes);

        int n = parts.size(), idx = 0;

        for (Entry p : parts) {

            idx++;

            // idx still counts skipped parts, so the (i/n) tags keep each part's position in the
            // list.
            if (done.contains(p.path)) continue;

            if (cancelled) return false;

            File part = new File(stage, new File(p.path).getName());

            String tag = " (" + idx + "/" + n + ")";

            status(Lang.tr("Đang tải dữ liệu gốc", "Downloading base data") + tag + "...");

            postProgress(idx - 1, n, bar, totalBytes, p.path);

            String err = downloadPart(p, part, bar, totalBytes, idx - 1, n);

            if (cancelled) return false;

            if (err != null) {

                fail(Lang.tr("Không tải được dữ liệu gốc", "Could not download the base data") + tag + ":\n" + err +
                                Lang.tr("\n\nKiểm tra mạng rồi thử lại — phần đã tải được GIỮ LẠI, lần sau tải tiếp.",
                                "\n\nCheck your network and try again — downloaded data is KEPT, next time it resumes.")
                );

                return false;

            }

            status(Lang.tr("Đang giải nén dữ liệu", "Extracting data") + tag + "...");

            if (!extractZip(part)) return false;

            // A part is recorded only after it has been extracted, so a crash during extraction
            // re-extracts that part on the next run.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(doneFile, true), "UTF-8")) {

                w.write(p.path + "\n");

            }

            // The zip is deleted only after its path is recorded, so the space can be freed
            // without losing track of it.
            part.delete();

            postProgress(idx, n, bar, totalBytes, p.path);

        }

        // Xong cả gói: ghi applied toàn bộ rồi dọn dẹp.
        writeApplied(mr.entries);

        // Clearing the stage, done.txt included, means later runs see no pack run in progress;
        // stage.delete succeeds only once the folder is empty.
        File[] left = stage.listFiles();

        if (left != null) for (File f : left) f.delete();

        stage.delete();

        return true;

    }

    // Tải một mảnh gói nén, nối tiếp phần đã có bằng Range.
    // Trả null khi xong (hoặc bị huỷ), chuỗi lỗi nếu thất bại.
    private String downloadPart(Entry p, File part, AtomicLong bar, long totalBytes, int doneParts, int totalParts) {

        // Số byte của mảnh này đã tính vào thanh tiến độ
        long mine = 0;

        // Bytes left from an earlier run count toward the bar at once, and mine keeps this part's
        // share so later corrections keep bar exact.
        if (part.isFile()) mine = Math.min(part.length(), p.size);

        bar.addAndGet(mine);

        String lastErr = null;

        boolean md5Retried = false;

        for (int attempt = 0; attempt < 6 && !cancelled; attempt++) {

            long resume = part.isFile() ? part.length() : 0;

            // A file longer than the listed size cannot be resumed, so it is dropped and the part
            // is downloaded again in full.
            if (resume > p.size) {

                part.delete();

                resume = 0;

            }

            // Keeps bar matching the real file length, for example after a failed try wrote only
            // part of a response.
            if (resume != mine) {

                bar.addAndGet(resume - mine);

                mine = resume;

            }

            HttpURLConnection conn = null;

            try {

                // A file that is already full length skips the request and goes straight to the
                // size and MD5 checks.
                if (resume < p.size) {

                    conn = (HttpURLConnection) new URL(baseUrl + encodePath(p.path)).openConnection();

                    conn.setConnectTimeout(CONN_TIMEOUT);

                    conn.setReadTimeout(READ_TIMEOUT);

                    conn.setInstanceFollowRedirects(true);

                    if (resume > 0) conn.setRequestProperty("Range", "bytes=" + resume + "-");

                    int code = conn.getResponseCode();

                    if (code == HttpURLConnection.HTTP_NOT_FOUND) {

                        return Lang.tr("máy chủ thiếu tệp ", "server is missing ") + p.path;

                    }

                    boolean append;

                    // 206 appends to the file. A 200 means the server sent the whole part, so this
                    // part's counted bytes are taken back and the file is overwritten.
                    if (code == HttpURLConnection.HTTP_PARTIAL && resume > 0) {

                        append = true;

                    } else if (code == HttpURLConnection.HTTP_OK) {

                        bar.addAndGet(-mine);

                        mine = 0;

                        append = false;

                    } else {

                        // Other codes throw, and the catch then waits and retries.
                        throw new IOException("HTTP " + code);

                    }

                    try (InputStream in = conn.getInputStream();
                         FileOutputStream out = new FileOutputStream(part, append)) {

                        byte[] buf = new byte[65536];

                        long last = bar.get();

                        int len;

                        while ((len = in.read(buf)) > 0) {

                            if (cancelled) return null;

                            out.write(buf, 0, len);

                            mine += len;

                            long now = bar.addAndGet(len);

                            if (now - last >= UI_BYTES_STEP) {

                                postProgress(doneParts, totalParts, bar, totalBytes, p.path);

                                last = now;

                            }

                        }

                    }

                }

                // A stream that ended early leaves a short file, which throws and is resumed on
                // the next try.
                if (part.length() != p.size) {

                    throw new IOException(Lang.tr("thiếu dữ liệu", "incomplete data"));

                }

                String md5 = md5Of(part);

                if (md5 != null && md5.equalsIgnoreCase(p.hash)) return null;

                // On a mismatch the file is deleted and its bytes are taken off the bar before any
                // new try.
                part.delete();

                bar.addAndGet(-mine);

                mine = 0;

                // Sai MD5 lần đầu: tải lại từ đầu mà không tính vào số lần thử
                if (!md5Retried) {

                    md5Retried = true;

                    // Decrementing attempt makes the clean re-download free; a second mismatch
                    // returns the error at once.
                    attempt--;

                    continue;

                }

                return Lang.tr("dữ liệu tải về bị lỗi (sai MD5) ", "downloaded data is corrupted (MD5 mismatch) ") + p.path;

            } catch (IOException e) {

                lastErr = safeMsg(e);

                try {

                    // The backoff grows as 1000 << min(attempt, 4): waits of 1, 2, 4, 8, 16 and 16
                    // s over attempts 0 to 5.
                    Thread.sleep(1000L << Math.min(attempt, 4));

                } catch (InterruptedException ignored) {
                }

            } finally {

                if (conn != null) conn.disconnect();

            }

        }

        // lastErr is null only when cancel ended the loop before any error, and runGoiNen checks
        // cancelled before reading this text.
        return lastErr != null ? lastErr : Lang.tr("tải thất bại", "download failed");

    }

    // Giải nén vào dataRoot, bỏ qua mục thư mục và đường dẫn thoát ra ngoài.
    private boolean extractZip(File zip) {

        // Entry names are decoded as UTF-8, so non-ASCII paths come out the same as in the
        // manifests.
        try (ZipInputStream z = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip), 65536), StandardCharsets.UTF_8)) {

            ZipEntry ze;

            byte[] buf = new byte[65536];

            while ((ze = z.getNextEntry()) != null) {

                if (cancelled) return false;

                // Backslashes are turned into slashes before the checks, so Windows-style names
                // are tested the same way.
                String name = ze.getName().replace('\\', '/');

                // Wrapping the name in slashes catches ".." as any whole segment: "../a" becomes
                // "/../a/", and "a/.." becomes "/a/../", both of which contain "/../".
                if (ze.isDirectory() || name.isEmpty() || name.startsWith("/") || ("/" + name + "/").contains("/../")) {

                    continue;

                }

                File out = new File(dataRoot, name);

                File dir = out.getParentFile();

                if (dir != null && !dir.exists()) dir.mkdirs();

                // Existing files are overwritten in place by the extracted content.
                try (FileOutputStream fos = new FileOutputStream(out)) {

                    int len;

                    while ((len = z.read(buf)) > 0) {

                        fos.write(buf, 0, len);

                    }

                }

            }

            return true;

        } catch (Exception e) {

            // Dữ liệu hỏng = không tin cái zip; lần sau tải lại từ đầu
            zip.delete();

            // The zip is already deleted, so the next run downloads this part again from scratch.
            fail(Lang.tr("Lỗi giải nén dữ liệu: ", "Error extracting data: ") + safeMsg(e)
                    + Lang.tr("\n\nKiểm tra dung lượng trống rồi thử lại.", "\n\nCheck free storage and try again."));

            return false;

        }

    }

    /**
     * Returns {missing, total}, judging only by presence and length, with no hashing, so this
     * check stays cheap before the pack decision.
     */
    private long[] missingBytes(List<Entry> entries) {

        long missing = 0, total = 0;

        for (Entry e : entries) {

            total += e.size;

            File f = new File(dataRoot, e.path);

            if (!f.isFile() || f.length() != e.size) missing += e.size;

        }

        return new long[]{missing, total};

    }

    /**
     * Divides by 2^30, so 1610612736 bytes prints as "1.5 GB".
     */
    private static String gbText(long bytes) {

        return String.format(Locale.US, "%.1f GB", bytes / 1073741824.0);

    }

    private void downloadOne(Entry entry, AtomicLong doneBytes, long totalBytes, AtomicInteger done, int totalFiles) throws IOException {

        File out = new File(dataRoot, entry.path);

        File dir = out.getParentFile();

        if (dir != null && !dir.exists()) dir.mkdirs();

        // The temp file sits next to the target, so renameTo moves within the same folder.
        File tmp = new File(out.getAbsolutePath() + ".part");

        IOException lastErr = null;

        for (int attempt = 0; attempt < RETRIES; attempt++) {

            if (cancelled) return;

            long thisTry = 0;

            HttpURLConnection conn = null;

            try {

                conn = open(baseUrl + encodePath(entry.path));

                // The temp file is reopened without append, so every try starts from byte zero.
                try (InputStream in = conn.getInputStream(); FileOutputStream fos = new FileOutputStream(tmp)) {

                    byte[] buf = new byte[65536];

                    int len;

                    long lastReport = 0;

                    while ((len = in.read(buf)) > 0) {

                        // Cancel takes back this try's bytes, so the shared counter counts only
                        // completed work.
                        if (cancelled) {

                            doneBytes.addAndGet(-thisTry);

                            return;

                        }

                        fos.write(buf, 0, len);

                        thisTry += len;

                        long now = doneBytes.addAndGet(len);

                        if (now - lastReport >= UI_BYTES_STEP) {

                            postProgress(done.get(), totalFiles, doneBytes, totalBytes, entry.path);

                            lastReport = now;

                        }

                    }

                }

                // A file that differs from its manifest MD5 is not installed; the try is repeated.
                if (!entry.hash.isEmpty() && !entry.hash.equalsIgnoreCase(md5Of(tmp))) {

                    throw new IOException(Lang.tr("sai MD5 ", "MD5 mismatch ") + entry.path);

                }

                // File.renameTo behaves differently across platforms, so the target is deleted
                // first and copyFile is the fallback.
                if (out.exists()) out.delete();

                if (!tmp.renameTo(out)) {

                    copyFile(tmp, out);

                    tmp.delete();

                }

                return;

            } catch (FileNotFoundException f) {

                // Tệp không tồn tại trên máy chủ: không tải lại được — ghi nhận, cho qua
                doneBytes.addAndGet(-thisTry);

                tmp.delete();

                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first; the file is then reported once and not retried.
                throw f;

            } catch (IOException e) {

                lastErr = e;

                doneBytes.addAndGet(-thisTry);

                tmp.delete();

                try {

                    // Waits 0.5, 1 and 1.5 s after failed tries 1 to 3.
                    Thread.sleep((attempt + 1) * 500L);

                } catch (InterruptedException ig) {
                }

            } finally {

                if (conn != null) conn.disconnect();

            }

        }

        throw lastErr != null ? lastErr : new IOException(Lang.tr("tải thất bại", "download failed"));

    }

    /**
     * Encodes each segment and keeps the slashes: "data/a b.bmd" becomes "data/a%20b.bmd".
     */
    private static String encodePath(String path) {

        StringBuilder sb = new StringBuilder();

        for (String seg : path.split("/")) {

            if (sb.length() > 0) sb.append('/');

            sb.append(Uri.encode(seg));

        }

        return sb.toString();

    }

    private static void copyFile(File src, File dst) throws IOException {

        try (InputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {

            byte[] buf = new byte[65536];

            int len;

            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);

        }

    }

    /**
     * A new base list makes result start empty, so only current entries survive; after a 304 the
     * old marker entries stay and list entries overwrite theirs. The stored timestamps are written
     * after the marker.
     */
    private void finish(boolean writeGocLm, ManifestResult goc, ManifestResult cap, List<Entry> list) throws IOException {

        Map<String, Entry> applied = new LinkedHashMap<>();

        File marker = new File(dataRoot, APPLIED_MARKER);

        if (marker.exists()) {

            try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(marker), "UTF-8"))) {

                String line;

                while ((line = r.readLine()) != null) {

                    Entry e = parseEntry(line);

                    if (e != null) applied.put(e.path, e);

                }

            } catch (Exception ignored) {
            }

        }

        // goc 304 thì giữ nguyên applied cũ; goc mới thì dựng lại từ đầu

        Map<String, Entry> result = writeGocLm ? new LinkedHashMap<>() : applied;

        for (Entry e : list) {

            Entry old = applied.get(e.path);

            // Mục không có md5 mà cùng kích cỡ: giữ md5 đã ghi lần trước
            if (e.hash.isEmpty() && old != null && !old.hash.isEmpty() && old.size == e.size) {

                // An entry with no hash in the lists but the same size keeps its older hash, so
                // later hash comparisons still work.
                result.put(e.path, old);

            } else {

                result.put(e.path, e);

            }

        }

        writeApplied(result.values());

        if (writeGocLm) {

            writeLine(new File(dataRoot, GOC_LM), goc.name + "|" + safe(goc.lastModified));

        }

        // The update timestamp is rewritten on every finish; an empty time is stored as
        // "update.txt|", which lmFor reads back as "" and fetchList then sends no header.
        writeLine(new File(dataRoot, CAPNHAT_LM), CAPNHAT_LIST + "|" + safe(cap.lastModified));

    }

    /**
     * Checks in order: a wrong length or missing file, a marker line without a hash, a marker hash
     * that differs, then entries absent from the marker. For example, with size matching, marker
     * hash AB and manifest hash CD, the file is fetched.
     */
    private boolean needDownload(Entry entry, Map<String, String> applied) {

        File f = new File(dataRoot, entry.path);

        if (!f.exists() || f.length() != entry.size) return true;

        // null means the marker has no line for this path, and "" means its line had no hash.
        String prevHash = applied.get(entry.path);

        // Marker có dòng không có hash: so md5 thật thay vì tải lại.
        if (prevHash != null && prevHash.isEmpty() && entry.hash != null && !entry.hash.isEmpty()) {

            String cur = md5Of(f);

            return cur == null || !cur.equalsIgnoreCase(entry.hash);

        }

        if (prevHash != null && entry.hash != null && !entry.hash.isEmpty() &&
                !prevHash.equalsIgnoreCase(entry.hash)) {

            return true;

        }

        if (prevHash == null) {

            // Có marker mà tệp chưa từng được ghi: tải lại
            if (!applied.isEmpty()) return true;

            // Lần đầu (chưa có marker): giữ khi size khớp, trừ mu.main luôn tải lại.
            if (entry.path.equalsIgnoreCase(CRITICAL_FILE)) return true;

            // Tệp trong update.txt: so md5 để chắc đúng bản.
            if (entry.capNhat && entry.hash != null && !entry.hash.isEmpty()) {

                String cur = md5Of(f);

                return cur == null || !cur.equalsIgnoreCase(entry.hash);

            }

        }

        // A matching size with either no conflicting hash, or a base entry on a first run, keeps
        // the file.
        return false;

    }

    /**
     * Returns uppercase hex, or null on any read error; every caller treats null as a mismatch.
     */
    private static String md5Of(File f) {

        try (InputStream in = new FileInputStream(f)) {

            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] buf = new byte[65536];

            int len;

            while ((len = in.read(buf)) > 0) md.update(buf, 0, len);

            StringBuilder sb = new StringBuilder(32);

            for (byte b : md.digest()) sb.append(String.format("%02X", b & 0xff));

            return sb.toString();

        } catch (Exception e) {

            return null;

        }

    }

    // Ghi một dòng lịch sử cập nhật

    private void writeHistory(int total, int skipped, List<Entry> need, int packParts) {

        File h = new File(dataRoot, HISTORY_MARKER);

        StringBuilder names = new StringBuilder();

        // Lists the first six paths and then a count: ten files give six names and ", +4 tệp".
        int show = Math.min(need.size(), 6);

        for (int i = 0; i < show; i++) {

            if (i > 0) names.append(", ");

            names.append(need.get(i).path);

        }

        if (need.size() > show) names.append(", +").append(need.size() - show).append(" tệp");

        // The local time comes first, then the app version, the pack-part count, and the
        // downloaded and skipped counts.
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",

                Locale.US).format(new Date()) + " | app v" + appVersion + " | " +

                (packParts > 0 ? "gói nền " + packParts + " mảnh + " : "") +

                "tải " + total + " tệp" +

                (skipped > 0 ? " (bỏ qua " + skipped + ")" : "") + " | " + names + "\n";

        // The file is opened in append mode, and errors are ignored so that history never fails a
        // run.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(h, true), "UTF-8")) {

            w.write(line);

        } catch (Exception ignored) {
        }

    }

    /**
     * Rewrites the whole marker. An empty hash is written as "path|size|", which split drops,
     * giving parseEntry two fields and an empty hash.
     */
    private void writeApplied(Collection<Entry> entries) throws IOException {

        File marker = new File(dataRoot, APPLIED_MARKER);

        try (Writer w = new OutputStreamWriter(new FileOutputStream(marker), "UTF-8")) {

            for (Entry e : entries) {

                w.write(e.path + "|" + e.size + "|" + safe(e.hash) + "\n");

            }

        }

    }

    /**
     * Splits at the first '|' only, so the stored value keeps any later bars, and returns null
     * when the name part is another list.
     */
    private static String lmFor(String storedLine, String name) {

        if (storedLine == null) return null;

        String[] p = storedLine.split("\\|", 2);

        return (p.length == 2 && p[0].trim().equalsIgnoreCase(name)) ? p[1].trim() : null;

    }

    /**
     * Returns the trimmed first line, or null when the file is missing, empty or unreadable.
     */
    private static String readLine(File f) {

        if (!f.exists()) return null;

        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"))) {

            String s = r.readLine();

            return s == null ? null : s.trim();

        } catch (Exception e) {

            return null;

        }

    }

    /**
     * Overwrites the file and skips null or empty lines, so an empty value never replaces a stored
     * one.
     */
    private static void writeLine(File f, String line) {

        if (line == null || line.isEmpty()) return;

        try (Writer w = new OutputStreamWriter(new FileOutputStream(f), "UTF-8")) {

            w.write(line);

        } catch (Exception ignored) {
        }

    }

    /**
     * When notModified is set, both lists are empty and lastModified stays null.
     */
    public static final class ManifestResult {

        boolean notModified = false;

        final List<Entry> entries = new ArrayList<>();

        // Các dòng @zip|...: rỗng = không có gói nén
        final List<Entry> parts = new ArrayList<>();

        String lastModified = null;

        String name = null;

    }

    /**
     * path is relative to dataRoot, uses forward slashes and has no ".." segment; hash may be
     * empty.
     */
    public static final class Entry {

        final String path;

        final long size;

        final String hash;

        /**
         * Set only for entries parsed from update.txt.
         */
        boolean capNhat = false;

        public Entry(String path, long size, String hash) {

            this.path = path;

            this.size = size;

            this.hash = hash;

        }

    }

    /**
     * A 404 becomes FileNotFoundException, so callers can tell files the server lacks from
     * transient errors; the connection is closed before any throw.
     */
    private HttpURLConnection open(String url) throws IOException {

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

        conn.setConnectTimeout(CONN_TIMEOUT);

        conn.setReadTimeout(READ_TIMEOUT);

        conn.setInstanceFollowRedirects(true);

        // keep-alive: cho các luồng tải tái dùng kết nối
        conn.setRequestProperty("Connection", "keep-alive");

        conn.connect();

        int status = conn.getResponseCode();

        if (status == HttpURLConnection.HTTP_NOT_FOUND) {

            conn.disconnect();

            throw new FileNotFoundException(url);

        }

        if (status != HttpURLConnection.HTTP_OK) {

            conn.disconnect();

            throw new IOException("HTTP " + status);

        }

        return conn;

    }

    /**
     * Falls back to the exception's class name, so the messages shown never end with an empty
     * reason.
     */
    private static String safeMsg(Throwable e) {

        String m = e.getMessage();

        return (m == null || m.isEmpty()) ? e.getClass().getSimpleName() : m;

    }

    /**
     * doneBytes is read when the post runs on the main thread, not when it is queued, so the bar
     * shows the latest total.
     */
    private void postProgress(int doneFiles, int totalFiles, AtomicLong doneBytes, long totalBytes, String currentFile) {

        ui.post(() -> listener.onProgress(doneFiles, totalFiles, doneBytes.get(), totalBytes,
                currentFile));

    }

    /**
     * Maps each path to its hash, which may be empty. A missing marker or a read error gives an
     * empty or partial map, and run treats an empty map as no marker.
     */
    private Map<String, String> readAppliedHashes() {

        HashMap<String, String> map = new HashMap<>();

        File marker = new File(dataRoot, APPLIED_MARKER);

        if (!marker.exists()) return map;

        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(marker), "UTF-8"))) {

            String line;

            while ((line = r.readLine()) != null) {

                Entry e = parseEntry(line);

                if (e != null) map.put(e.path, e.hash);

            }

        } catch (Exception ignored) {
        }

        return map;

    }

    private void status(String message) {

        ui.post(new PatcherStringRunnable(this, message, 1));

    }

    /**
     * Posting a failure does not stop the caller, so each call site returns right after it.
     */
    private void fail(String message) {

        ui.post(new PatcherStringRunnable(this, message, 0));

    }

    private void done() {

        ui.post(new CallbackRunnable(listener, 4));

    }

    /**
     * Entries from b replace those from a with the same path, but the path keeps its first
     * position; with a=[x,y] and b=[y',z] the result is [x,y',z].
     */
    private static List<Entry> merge(List<Entry> a, List<Entry> b) {

        LinkedHashMap<String, Entry> map = new LinkedHashMap<>();

        for (Entry e : a) map.put(e.path, e);

        for (Entry e : b) map.put(e.path, e);

        return new ArrayList<>(map.values());

    }

    /**
     * Parses "path|size[|md5]". A leading '/' is stripped, so "/data/x.bmd|1024|AB" gives path
     * data/x.bmd, size 1024 and hash AB. Comments, '@' lines, paths with "..", lines with fewer
     * than two fields and non-numeric sizes give null.
     */
    private static Entry parseEntry(String line) {

        if (line == null) return null;

        line = line.trim();

        if (line.isEmpty() || line.charAt(0) == '#' || line.charAt(0) == '@') return null;

        String[] p = line.split("\\|");

        if (p.length < 2) return null;

        String path = p[0].trim().replace('\\', '/');

        while (path.startsWith("/")) path = path.substring(1);

        if (path.isEmpty() || ("/" + path + "/").contains("/../")) return null;

        long size;

        try {

            size = Long.parseLong(p[1].trim());

        } catch (NumberFormatException e) {

            return null;

        }

        String hash = p.length >= 3 ? p[2].trim() : "";

        return new Entry(path, size, hash);

    }

}
