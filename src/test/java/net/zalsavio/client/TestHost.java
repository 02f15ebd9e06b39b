package net.zalsavio.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.Button;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * A local update host for the tests: serves files from a map, answers If-Modified-Since with 304
 * while a file is unchanged (its Last-Modified follows its content), and records each request as
 * "path" or "path ims".
 */
final class TestHost implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    /** Port 0 takes a free port; 8000 is the port of the launcher's server_url. */
    TestHost(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    TestHost put(String path, String text) {
        files.put(path, text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return this;
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath().substring(1);
        String ims = x.getRequestHeaders().getFirst("If-Modified-Since");
        requests.add(path + (ims != null ? " ims" : ""));
        byte[] body = files.get(path);
        String lm = body == null ? null : "v" + Arrays.hashCode(body);
        if (body == null) {
            x.sendResponseHeaders(404, -1);
        } else if (lm.equals(ims)) {
            x.sendResponseHeaders(304, -1);
        } else {
            x.getResponseHeaders().add("Last-Modified", lm);
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        }
        x.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** The renderer that GLSurfaceView's GL thread would drive, which can't run here. */
    static GLSurfaceView.Renderer renderer(GLSurfaceView v) throws Exception {
        Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
        f.setAccessible(true);
        return (GLSurfaceView.Renderer) f.get(v);
    }

    /** The system's one answer to a committed session, with its status; false before the commit. */
    static boolean answer(PackageInstaller installer, int sessionId, int status) throws Exception {
        IntentSender receiver = ((HeldSession) Shadow.extract(installer.openSession(sessionId))).receiver;
        if (receiver != null) receiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
                new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
        return receiver != null;
    }

    /**
     * The system's installer: a committed session waits for the system's one answer, which
     * StartApp and the tests send. Registered with @Config(shadows = TestHost.HeldSession.class).
     */
    @Implements(PackageInstaller.Session.class)
    public static class HeldSession extends ShadowPackageInstaller.ShadowSession {
        IntentSender receiver;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            receiver = statusReceiver;
        }
    }

    /** The labels of the launcher's buttons, in order. */
    static String buttons(MainActivity a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.buttons.getChildCount(); i++) {
            b.append('[').append(((Button) a.buttons.getChildAt(i)).getText()).append(']');
        }
        return b.toString();
    }
}
