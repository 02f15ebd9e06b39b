/*
 * Drives the Patcher and MainActivity against a local TestHost that serves a file list with a size
 * and an MD5 per row. Each test then checks three things: the downloaded files, the bookkeeping
 * files the Patcher writes into the data dir, and the requests the host recorded. setUp gives each
 * test a fresh temporary data dir. patch runs one Patcher, idling the main looper until its
 * listener hears complete or error. The tests cover a first download, conditional re-requests, a
 * missing or mismatched file, offline runs, a zip pack and the nopatch switch.
 */
package net.zalsavio.client;

import static net.zalsavio.client.TestHost.md5;
import static net.zalsavio.client.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatchTest {

    private static final String MAIN = "main v1";
    private static final String LANG = "Language=0\n";
    private File data;

    @Before
    public void setUp() throws Exception {
        // A new temporary folder per test keeps files and markers from one test out of the next,
        // and Lang.load reads from it before any Patcher runs.
        data = Files.createTempDirectory("data").toFile();
        Lang.load(data);
    }

    /**
     * Builds one file-list row "path|length|MD5\n". The length counts UTF-8 bytes, so content with
     * non-ASCII text gives a length larger than its character count.
     */
    private static String row(String path, String content) throws Exception {
        byte[] b = content.getBytes(StandardCharsets.UTF_8);
        return path + "|" + b.length + "|" + md5(b) + "\n";
    }

    /**
     * The list matches the served files exactly, so a first patch downloads two files. Port 8000
     * is where MainActivity connects on its own; 0 takes a free port.
     */
    private static TestHost host(int port) throws Exception {
        TestHost host = new TestHost(port);
        host.put("mu.main", MAIN).put("Data/lang.ini", LANG);
        host.put("filelist.txt", row("mu.main", MAIN) + row("Data/lang.ini", LANG));
        return host;
    }

    /** Runs the Patcher once; "complete: last status" or "error: message". */
    private String patch(String url) throws Exception {
        List<String> heard = new ArrayList<>();
        // Held in an array so the anonymous listener can overwrite it; onComplete pairs the last
        // status with "complete: ".
        String[] status = {""};
        new Patcher(data, url, 7, new Patcher.Listener() {
            public void onStatus(String message) { status[0] = message; }
            public void onProgress(int df, int tf, long db, long tb, String file) {}
            public void onComplete() { heard.add("complete: " + status[0]); }
            public void onError(String message) { heard.add("error: " + message); }
        }).start();
        // Only the first callback heard is returned, and waitFor fails the test if none comes
        // within 20 s.
        waitFor("the patch", () -> !heard.isEmpty());
        return heard.get(0);
    }

    private String read(String path) throws Exception {
        return Files.readString(new File(data, path).toPath());
    }

    @Test
    public void launcherBringsTheDataUpToDateThenStartsTheGame() throws Exception {
        try (TestHost host = host(8000)) {
            // setup takes the activity through create, start and resume, so the launcher starts
            // patching from port 8000 by itself.
            MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor("the game's view", () -> a.root.getChildAt(0) instanceof BgfxView);
            assertEquals("Hoàn tất", a.status.getText().toString());
            // The launcher patches its own data root, so read must look there rather than in the
            // setUp folder.
            data = a.dataRoot;
            assertEquals(MAIN, read("mu.main"));
            assertEquals(LANG, read("Data/lang.ini"));
            assertTrue(read(".filelist_applied.txt").contains(row("mu.main", MAIN)));
            // The host's Last-Modified is "v" plus the content's hash, so the stored value for the
            // list begins "filelist.txt|v".
            assertTrue(read(".goc_lm").startsWith("filelist.txt|v"));
            // The host serves no update.txt here, so its stored Last-Modified is empty.
            assertEquals("update.txt|", read(".capnhat_lm"));
            String history = read(".update_history.txt");
            // One run gives exactly one history line.
            assertEquals(1, history.split("\n").length);
            assertTrue(history, history.contains("| app v1 | tải 2 tệp |"));
        }
    }

    @Test
    public void laterRunsAskIfModifiedAndFollowUpdateTxt() throws Exception {
        try (TestHost host = host(0)) {
            host.put("update.txt", "# none yet\n");
            patch(host.url());
            // Clearing after the first run leaves only the second run's requests; both lists go
            // out with If-Modified-Since and get 304, so no file is fetched.
            host.requests.clear();
            assertEquals("complete: Đã là bản mới nhất", patch(host.url()));
            assertEquals("[filelist.txt ims, update.txt ims]", host.requests.toString());

            // The file list is unchanged and still answers 304; only update.txt names the new
            // mu.main, and that row alone leads to its download.
            host.put("mu.main", "main v2").put("update.txt", row("mu.main", "main v2"));
            host.requests.clear();
            assertEquals("complete: Hoàn tất", patch(host.url()));
            assertEquals("[filelist.txt ims, update.txt ims, mu.main]", host.requests.toString());
            assertEquals("main v2", read("mu.main"));
        }
    }

    @Test
    public void aFileTheHostLacksIsSkippedAndOneUnlikeItsMd5Refused() throws Exception {
        try (TestHost host = host(0)) {
            // gone.bmd is listed but not served, so the host answers 404; the run counts it as
            // skipped and still completes.
            host.put("filelist.txt", row("mu.main", MAIN) + row("gone.bmd", "gone"));
            assertEquals("complete: Hoàn tất (bỏ qua 1 tệp thiếu)", patch(host.url()));
            assertTrue(read(".update_history.txt").contains("(bỏ qua 1)"));

            // "main v9" has the same length as the listed "main v2" but a different MD5. The
            // download is refused and the old mu.main stays until the host serves matching
            // content.
            host.put("mu.main", "main v9").put("filelist.txt", row("mu.main", "main v2"));
            assertTrue(patch(host.url()).startsWith("error: Không tải được 1 tệp (vd: mu.main)"));
            assertEquals(MAIN, read("mu.main"));
            host.put("mu.main", "main v2");
            assertEquals("complete: Hoàn tất", patch(host.url()));
            assertEquals("main v2", read("mu.main"));
        }
    }

    @Test
    public void offlineUsesTheDataItHasOrOffersRetry() throws Exception {
        // The host is closed before any patch, so nothing answers at this URL and, with no data
        // yet, the run errors.
        TestHost first = host(0);
        String url = first.url();
        first.close();
        assertTrue(patch(url).startsWith("error: Không tải được danh sách cập nhật"));

        try (TestHost host = host(0)) {
            patch(host.url());
            url = host.url();
        }
        // Same dead URL, but after one successful run the Patcher completes on the data it already
        // has.
        assertEquals("complete: Không kết nối được máy chủ — dùng dữ liệu đã tải", patch(url));

        // No host listens on port 8000 yet, so the launcher waits with a single retry button.
        // Opening a host there and clicking it leads on to the game view.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("Retry", () -> TestHost.buttons(a).equals("[Thử lại]"));
        try (TestHost host = host(8000)) {
            a.buttons.getChildAt(0).performClick();
            waitFor("the game's view", () -> a.root.getChildAt(0) instanceof BgfxView);
        }
    }

    @Test
    public void zipPackIsFetchedAndExtracted() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("mu.main"));
            zip.write(MAIN.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("Data/lang.ini"));
            zip.write(LANG.getBytes(StandardCharsets.UTF_8));
            // The name climbs out of the extraction folder; the check below confirms nothing lands
            // beside the data dir.
            zip.putNextEntry(new ZipEntry("../outside.txt"));
            zip.write(1);
        }
        byte[] pack = bytes.toByteArray();
        try (TestHost host = host(0)) {
            host.files.put("packs/base.zip", pack);
            // An "@zip" row names the pack with its size and MD5, followed by rows for the files
            // it holds.
            host.put("filelist.txt", "@zip|packs/base.zip|" + pack.length + "|" + md5(pack) + "\n"
                    + row("mu.main", MAIN) + row("Data/lang.ini", LANG));
            // Once the pack is extracted, both listed files already match, so no file is fetched
            // on its own and the status reads as up to date.
            assertEquals("complete: Đã là bản mới nhất", patch(host.url()));
            assertEquals("[filelist.txt, update.txt, packs/base.zip]", host.requests.toString());
            assertEquals(LANG, read("Data/lang.ini"));
            assertFalse(new File(data, ".goinen").exists());
            assertFalse(new File(data.getParentFile(), "outside.txt").exists());
        }
    }

    @Test
    public void nopatchBesideMuMainSkipsThePatch() throws Exception {
        // mu.main together with nopatch.txt makes the Patcher skip the update without sending a
        // single request.
        Files.writeString(new File(data, "mu.main").toPath(), MAIN);
        Files.writeString(new File(data, "nopatch.txt").toPath(), "");
        try (TestHost host = host(0)) {
            assertEquals("complete: TEST: bỏ qua cập nhật (nopatch.txt)", patch(host.url()));
            assertTrue(host.requests.isEmpty());
        }
    }
}
