/*
 * Tests the game's screen with Robolectric by reading the trace file named by the MUKTEAM_TRACE
 * environment variable, where the engine's native calls each leave one line. Each test remembers
 * the trace length at its start, and engine() returns only what was appended since the last read,
 * so every check sees just its own calls. launch starts the launcher on prepared data and waits
 * for a game view; the tests then drive surfaces, touches, keys and the input method directly.
 */
package net.zalsavio.client;

import static net.zalsavio.client.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputMethodManager;

/** The game's screen after the data patch, against the stand-in engine's trace (MUKTEAM_TRACE). */
@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {

    private final File trace = new File(System.getenv("MUKTEAM_TRACE"));
    private long mark;
    private ActivityController<MainActivity> controller;
    private MainActivity a;

    @Before
    public void markTrace() {
        mark = trace.length();
    }

    @After
    public void closeLauncher() {
        // Closing the launcher shuts the engine down; the field is null when a test has already
        // done so.
        if (controller != null) controller.pause().stop().destroy();
    }

    /** What the engine was told since the last call. */
    private String engine() throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(trace, "r")) {
            // Reads from mark to the current end and moves mark there; the byte count must fit in
            // an int.
            byte[] b = new byte[(int) (f.length() - mark)];
            f.seek(mark);
            f.readFully(b);
            mark = f.length();
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    /** Starts the launcher on data that needs no patch, up to the game's view. */
    private View launch(String... markers) throws Exception {
        File data = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // mu.main and nopatch.txt are written empty before the start, and extra markers such as
        // gles.txt go beside them.
        for (String name : new String[] {"mu.main", "nopatch.txt"}) Files.writeString(new File(data, name).toPath(), "");
        for (String name : markers) Files.writeString(new File(data, name).toPath(), "");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // Both paths leave the game view at index 0 of root: the bgfx view is inserted there, and
        // the GL view is added after the scroll view is gone.
        waitFor("the game's view", () -> a.root.getChildAt(0) instanceof BgfxView || a.root.getChildAt(0) instanceof GameView);
        return a.root.getChildAt(0);
    }

    /** The launched BgfxView with its render thread, the engine's keyboard signature at 0. */
    private BgfxView rendering() throws Exception {
        BgfxView v = (BgfxView) launch();
        v.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
        v.surfaceCreated(v.getHolder());
        // The launcher's scroll view leaves root on the first frame, so a null parent means the
        // engine has drawn.
        waitFor("the first frame", () -> a.scroll.getParent() == null);
        return v;
    }

    private static void tap(View v, float x, float y) {
        // Down, then up at the same point; the engine's trace shows these as actions 0 and 2.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void afterThePatchTheEngineDrawsAndHearsThePlayer() throws Exception {
        BgfxView v = (BgfxView) launch();
        assertTrue("the launcher stays over the view until its first frame", a.scroll.getParent() != null);
        v.surfaceCreated(v.getHolder());
        waitFor("the first frame", () -> a.scroll.getParent() == null);
        tap(v, 12, 34);
        v.onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
        String said = engine();
        // init receives the view's size, and "hi" reaches the engine as key codes 104 and 105, the
        // code points of h and i.
        assertTrue(said, said.contains("nativeBgfxInit null object " + v.getWidth() + " " + v.getHeight() + "\n"));
        assertTrue(said, said.contains("nativeBgfxTouch 0 0 12.0 34.0\nnativeBgfxTouch 2 0 12.0 34.0\n"));
        assertTrue(said, said.endsWith("nativeBgfxKey 104\nnativeBgfxKey 105\n"));
    }

    @Test
    public void softKeyboardFollowsTheEnginesSignature() throws Exception {
        BgfxView v = rendering();
        InputConnection ic = v.onCreateInputConnection(new EditorInfo());
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        ShadowInputMethodManager keyboard = shadowOf(imm);
        tap(v, 1, 1);
        // A tap shows the keyboard, a tap after hiding shows it again, and the Done action hides
        // it.
        waitFor("the keyboard", keyboard::isSoftInputVisible);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        tap(v, 1, 1);
        waitFor("the keyboard again", keyboard::isSoftInputVisible);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("the keyboard to go", () -> !keyboard.isSoftInputVisible());

        Configuration config = v.getResources().getConfiguration();
        config.keyboard = Configuration.KEYBOARD_QWERTY;
        try {
            // With a hardware keyboard the view offers no input connection; the shared
            // configuration is reset in finally for later tests.
            assertNull(v.onCreateInputConnection(new EditorInfo()));
        } finally {
            config.keyboard = Configuration.KEYBOARD_NOKEYS;
        }
    }

    @Test
    public void inputReachesTheEngineAsItShould() throws Exception {
        BgfxView v = (BgfxView) launch();
        // Drains the trace left by the launch.
        engine();
        InputConnection ic = v.onCreateInputConnection(new EditorInfo());
        // Composing text is replaced with backspaces and sent in composed form. "a" sends 97. "a"
        // with a combining acute erases it with 8 and sends 225. Committing that plus b erases
        // again with 8, then sends 225 and 98.
        ic.setComposingText("a", 1);
        ic.setComposingText("a\u0301", 1);
        ic.commitText("a\u0301b", 1);
        assertEquals("nativeBgfxKey 97\nnativeBgfxKey 8\nnativeBgfxKey 225\n"
                + "nativeBgfxKey 8\nnativeBgfxKey 225\nnativeBgfxKey 98\n", engine());

        // Volume and media keys are not consumed, which leaves them to the system.
        assertFalse("volume is the system's", v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertFalse(v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
        // Back pressed and Escape released both reach the engine as key 111, first down and then
        // up.
        v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        v.onKeyUp(KeyEvent.KEYCODE_ESCAPE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ESCAPE));
        assertEquals("nativeBgfxKeyState 111 1\nnativeBgfxKeyState 111 0\n", engine());

        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        ids[0].id = 0;
        ids[1].id = 1;
        at[0].x = 5;
        at[1].x = 7;
        // A cancel with two pointers reports each pointer as action 2 at its own x.
        v.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        assertEquals("nativeBgfxTouch 2 0 5.0 0.0\nnativeBgfxTouch 2 1 7.0 0.0\n", engine());
    }

    @Test
    public void aLostSurfaceParksTheEngineAndDetachingShutsItDown() throws Exception {
        BgfxView v = rendering();
        engine();
        // surfaceDestroyed must return within a second.
        long start = System.currentTimeMillis();
        v.surfaceDestroyed(v.getHolder());
        assertTrue("waited for the park", System.currentTimeMillis() - start < 1000);
        v.surfaceCreated(v.getHolder());
        // A recreated surface is reported as lost and then changed with the view's size, and
        // destroying the launcher ends the trace with shutdown.
        assertEquals("nativeBgfxSurfaceLost\nnativeBgfxSurfaceChanged null "
                + v.getWidth() + " " + v.getHeight() + "\n", engine());
        controller.pause().stop().destroy();
        controller = null;
        assertTrue(engine().endsWith("nativeBgfxShutdown\n"));
    }

    @Test
    public void glesTxtStartsTheGlRenderer() throws Exception {
        GameView v = (GameView) launch("gles.txt");
        // The GL path removes the launcher at once, so root holds only the view.
        assertEquals(1, a.root.getChildCount());
        GLSurfaceView.Renderer r = TestHost.renderer(v);
        // The renderer is driven by hand: creation and a 640 by 360 resize, then Done and a tap
        // before a frame. The engine hears these as key 13 and a touch.
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, 640, 360);
        v.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
        tap(v, 3, 4);
        r.onDrawFrame(null);
        waitFor("the keyboard", shadowOf((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))::isSoftInputVisible);
        String said = engine();
        assertTrue(said, said.contains("nativeInit object\nnativeResize 640 360\nnativeKey 13\nnativeTouch 0 0 3.0 4.0\n"));

        assertFalse("volume is the system's", v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        // Pausing and resuming the activity reaches the engine as nativePause and nativeResume;
        // heard collects across polls because each engine() call moves mark.
        controller.pause();
        controller.resume();
        StringBuilder heard = new StringBuilder();
        waitFor("pause and resume on the GL thread", () -> {
            try {
                return heard.append(engine()).toString().equals("nativePause\nnativeResume\n");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        v.onCreateInputConnection(new EditorInfo()).performEditorAction(EditorInfo.IME_ACTION_DONE);
    }
}
