/*
 * Hosts a native bgfx renderer on a SurfaceView and feeds it surface lifecycle, touch, key and
 * soft-keyboard input. The first surfaceCreated starts a render thread. That thread initialises
 * the native side, draws frames while running is true, then shuts it down. Later surfaces are
 * handed to the live thread instead, and surfaceDestroyed waits for that thread to park. The loop
 * also polls the native side for keyboard requests and posts show or hide work to the UI thread,
 * where toggleKeyboard and the IME connection turn typed text into nativeBgfxKey calls, while
 * onDetachedFromWindow clears running and joins the thread.
 */
package net.zalsavio.client;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowInsets;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.text.Normalizer;

public class BgfxView extends SurfaceView implements SurfaceHolder.Callback {

    private final AssetManager assets;

    static {
        // Runs when the class loads, so the library is present before the constructor's call into
        // CrashLog.installNative and before any native method here.
        System.loadLibrary("mukteam");
    }

    public BgfxView(Context context) {
        super(context);
        // Later calls return early once a native install has succeeded, so only the first view
        // built does the work.
        CrashLog.installNative();
        this.assets = context.getAssets();
        getHolder().addCallback(this);
        // Focus in touch mode lets the view receive key events and be the target of the soft
        // keyboard.
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    /**
     * Written on the UI thread in onDetachedFromWindow and read by the render loop, hence
     * volatile.
     */
    private volatile boolean running = false;
    private Thread renderThread;
    /**
     * Taken and cleared after the first frame, then posted to the UI thread.
     */
    public Runnable onFirstFrame;
    /**
     * Read by the keyboard retry helpers, so a retry that fires after a hide does nothing.
     */
    private boolean kbShown = false;
    /**
     * Last non-zero value from nativeBgfxWantKeyboard; only the render thread reads or writes it.
     */
    private int lastKbSig = 0;


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A render thread that is still alive has parked on surface loss, so it gets the new
        // surface instead of a second thread being started; a thread that ended after a failed
        // init is replaced.
        if (renderThread == null || !renderThread.isAlive()) {
            running = true;
            renderThread = new Thread(new ActivityRunnable(this, holder, 0), "bgfx-render");
            renderThread.start();
        } else {
            nativeBgfxSurfaceChanged(holder.getSurface(), getWidth(), getHeight());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int fmt, int w, int h) {
        // Called after every creation and every size change, so the native side always has the
        // latest size.
        nativeBgfxResize(w, h);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The loss is signalled before the wait so the render thread can stop drawing and park
        // before the surface is given back.
        nativeBgfxSurfaceLost();
        final long start = System.currentTimeMillis();
        // Wait up to 4s for the render thread to park before returning the surface
        while (!nativeBgfxIsParked()) {
            // Without the cap, a render thread that never parks would block the UI thread forever;
            // past 4000 ms it logs and returns anyway.
            if (System.currentTimeMillis() - start > 4000) {
                Log.e("MuBgfx", "render-thread KHONG park kip 4s — van tra ve (nguy co crash)");
                break;
            }
            // Polls every 2 ms.
            try { Thread.sleep(2); } catch (InterruptedException ignored) {}
        }
    }

    private void renderLoop(SurfaceHolder holder) {
        Surface s = holder.getSurface();
        // Size comes from the view, not the holder; surfaceChanged corrects it if the two differ.
        int w = getWidth(), h = getHeight();
        CrashLog.step("bgfx: bat dau init " + w + "x" + h);
        // On failure the thread ends without nativeBgfxShutdown, and the next surfaceCreated sees
        // it dead and starts a new one.
        if (!nativeBgfxInit(s, assets, w, h)) {
            CrashLog.step("bgfx: init THAT BAI -> thoat render thread (man hinh den)");
            Log.e("MuBgfx", "bgfx init FAILED — thoát render thread");
            return;
        }
        CrashLog.step("bgfx: init OK -> vao vong lap frame");
        boolean firstFrame = true;
        while (running) {
            nativeBgfxFrame();
            if (firstFrame) {
                firstFrame = false;
                CrashLog.step("bgfx: frame dau tien XONG");
                // Taking and clearing the field makes the callback run at most once, and post
                // moves it onto the UI thread.
                Runnable cb = onFirstFrame;
                onFirstFrame = null;
                if (cb != null) post(cb);
            }

            // Non-zero signature means the native side wants the soft keyboard
            int want = nativeBgfxWantKeyboard();
            // A changed non-zero signature shows the keyboard again: 3 then 5 posts two shows, and
            // 5 then 0 posts one hide. An unchanged value posts nothing, so the UI thread is not
            // flooded every frame.
            if (want != 0) {
                if (want != lastKbSig) {
                    lastKbSig = want;
                    kbShown = true;
                    post(new BgfxRunnable(this, 0));
                }
            } else if (lastKbSig != 0) {
                lastKbSig = 0;
                kbShown = false;
                post(new BgfxRunnable(this, 1));
            }
        }
        // Reached only after running goes false, on the same thread that did the init.
        nativeBgfxShutdown();
    }

    private void toggleKeyboard(boolean show) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        if (!show) {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            return;
        }
        // Focus comes first so the IME attaches to this view; with a hardware keyboard, focus is
        // all that is done.
        requestFocus();
        if (hasHardwareKeyboard()) return;
        // restartInput makes the IME ask for a fresh connection through onCreateInputConnection
        // before the show request.
        imm.restartInput(this);
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        // Two delayed retries at 150 and 400 ms follow the immediate show request.
        postDelayed(new BgfxKeyboardRunnable(this, imm, 0), 150L);
        postDelayed(new BgfxKeyboardRunnable(this, imm, 1), 400L);
    }

    /**
     * These static entry points give code outside this class access to the private render and
     * keyboard methods.
     */
    public static void runRenderLoop(BgfxView view, SurfaceHolder holder) {
        view.renderLoop(holder);
    }

    public static void showKeyboardLater(BgfxView view) {
        view.toggleKeyboard(true);
    }

    public static void hideKeyboardLater(BgfxView view) {
        view.toggleKeyboard(false);
    }

    public static void restartAndShowInput(BgfxView view, InputMethodManager imm) {
        view.restartAndShowInputIfFocused(imm);
    }

    public static void showSoftInputIfShown(BgfxView view, InputMethodManager imm) {
        view.showSoftInputIfShown(imm);
    }

    private void showSoftInputIfShown(InputMethodManager imm) {
        // Skips if the native side no longer wants the keyboard or focus has moved, so a late
        // retry cannot reopen it.
        if (!kbShown || !isFocused()) return;
        imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }

    private void restartAndShowInputIfFocused(InputMethodManager imm) {
        if (kbShown && isFocused()) {
            imm.restartInput(this);
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        int imeHeight;
        // API 30 and later report the IME inset directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            imeHeight = insets.getInsets(WindowInsets.Type.ime()).bottom;
        } else {
            Rect visible = new Rect();
            getWindowVisibleDisplayFrame(visible);
            int rootHeight = getRootView().getHeight();
            // Example: a root of 2400 px with visible bottom 1400 gives 1000 px of keyboard. A
            // visible bottom of 2300 gives 100, which is under 2400/5 = 480 and becomes 0.
            imeHeight = rootHeight - visible.bottom;
            // A gap of at most a fifth of the view is not counted as keyboard
            if (imeHeight <= rootHeight / 5) imeHeight = 0;
        }
        // Sent on every insets dispatch, including 0 when the keyboard closes.
        nativeBgfxImeHeight(imeHeight);
        return super.onApplyWindowInsets(insets);
    }

    /**
     * With a hardware keyboard the view does not claim to be a text editor, so no soft keyboard is
     * raised for it.
     */
    @Override
    public boolean onCheckIsTextEditor() { return !hasHardwareKeyboard(); }

    private boolean hasHardwareKeyboard() {
        int k = getResources().getConfiguration().keyboard;
        return k == android.content.res.Configuration.KEYBOARD_QWERTY
                || k == android.content.res.Configuration.KEYBOARD_12KEY;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // No connection is made with a hardware keyboard; its keys arrive through onKeyDown and
        // onKeyUp instead.
        if (hasHardwareKeyboard()) return null;
        outAttrs.inputType = android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        // Done is the action key, and the no-fullscreen and no-extract flags keep the IME from
        // replacing the game view with its own editing screen.
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        return new BaseInputConnection(this, false) {
            // Count of composing characters already sent, which are erased with backspaces when
            // the composition is replaced or committed.
            private int composingLen = 0;

            private int sendNFC(CharSequence text) {
                // NFC merges combining marks, so the returned count matches what was sent: 'e'
                // plus a combining acute (two units) goes out as one 'é' and later needs one
                // backspace.
                String n = Normalizer.normalize(text, Normalizer.Form.NFC);
                for (int i = 0; i < n.length(); i++) {
                    nativeBgfxKey(n.charAt(i));
                }
                return n.length();
            }

            @Override
            public boolean commitText(CharSequence text, int newCursorPosition) {
                // The composing text is erased before the committed text goes out, since the
                // native side only receives characters and backspaces.
                for (int i = 0; i < composingLen; i++) nativeBgfxKey('\b');
                composingLen = 0;
                sendNFC(text);
                return true;
            }
            @Override
            public boolean setComposingText(CharSequence text, int newCursorPosition) {
                for (int i = 0; i < composingLen; i++) nativeBgfxKey('\b');
                // Example: composing "ab" and then "abc" sends 2 backspaces and then all 3
                // characters, leaving composingLen at 3.
                composingLen = sendNFC(text);
                return true;
            }
            // Keeps what was sent and forgets its length, so the next composition does not erase
            // it.
            @Override
            public boolean finishComposingText() { composingLen = 0; return true; }
            @Override
            public boolean deleteSurroundingText(int before, int after) {
                // Only characters before the cursor are deleted; the after count is ignored.
                for (int i = 0; i < before; i++) nativeBgfxKey('\b');
                return true;
            }
            @Override
            public boolean performEditorAction(int actionCode) {
                // Every editor action, Done included, becomes a carriage return.
                nativeBgfxKey('\r');
                return true;
            }
            @Override
            public boolean sendKeyEvent(KeyEvent event) {
                // Only key-down events are forwarded, and every event is reported as handled.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                        nativeBgfxKey('\b');
                    } else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        nativeBgfxKey('\r');
                    } else {
                        int uc = event.getUnicodeChar();
                        // getUnicodeChar gives 0 for keys with no character, and those keys are
                        // dropped.
                        if (uc != 0) nativeBgfxKey(uc);
                    }
                }
                return true;
            }
        };
    }

    private static native void nativeBgfxImeHeight(int px);

    @Override
    public void onDetachedFromWindow() {
        // Stops the loop; the join waits at most 3000 ms, and the reference is dropped even if the
        // thread is still running.
        running = false;
        if (renderThread != null) {
            try { renderThread.join(3000); } catch (InterruptedException ignored) {}
            renderThread = null;
        }
        super.onDetachedFromWindow();
    }


    private static native void nativeBgfxKeyState(int scancode, int pressed);

    private static native void nativeBgfxKey(int keyCode);
    private static native int nativeBgfxWantKeyboard();

    /**
     * Action codes passed to nativeBgfxTouch.
     */
    private static final int PI_DOWN = 0;
    private static final int PI_MOVE = 1;
    private static final int PI_UP = 2;

    public static native void nativeSetDeviceId(String deviceId);

    /** Volume and media keys, which the game views leave to the system. */
    static boolean isSystemKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: case KeyEvent.KEYCODE_VOLUME_DOWN: case KeyEvent.KEYCODE_VOLUME_MUTE:
            case KeyEvent.KEYCODE_MUTE: case KeyEvent.KEYCODE_HEADSETHOOK: case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE: case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT: case KeyEvent.KEYCODE_MEDIA_PREVIOUS: case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: case KeyEvent.KEYCODE_MEDIA_RECORD:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Escape both report the Escape key and send no character; returning true keeps
        // Back from its default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            nativeBgfxKeyState(KeyEvent.KEYCODE_ESCAPE, 1);
            return true;
        }
        // The system sets the volume and controls playback.
        if (isSystemKey(keyCode)) return super.onKeyDown(keyCode, event);
        // Raw key state goes out for every other key. A character is sent as well when the key
        // produces one.
        nativeBgfxKeyState(keyCode, 1);
        // Delete and Enter map to backspace and carriage return, matching the IME path.
        int ch;
        if (keyCode == KeyEvent.KEYCODE_DEL) ch = '\b';
        else if (keyCode == KeyEvent.KEYCODE_ENTER) ch = '\r';
        else ch = event.getUnicodeChar();
        if (ch != 0) nativeBgfxKey(ch);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
            nativeBgfxKeyState(KeyEvent.KEYCODE_ESCAPE, 0);
            return true;
        }
        if (isSystemKey(keyCode)) return super.onKeyUp(keyCode, event);
        nativeBgfxKeyState(keyCode, 0);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            int idx = event.getActionIndex();
            // A touch takes focus, so later keys and the soft keyboard target this view.
            if (!isFocused()) requestFocus();
            // For down and up, only the pointer at the action index changed; the pointer id, not
            // the index, identifies it across events.
            nativeBgfxTouch(PI_DOWN, event.getPointerId(idx), event.getX(idx), event.getY(idx));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            int idx = event.getActionIndex();
            nativeBgfxTouch(PI_UP, event.getPointerId(idx), event.getX(idx), event.getY(idx));
        } else if (action == MotionEvent.ACTION_MOVE) {
            // A move can carry several pointers, so each one is reported.
            for (int i = 0; i < event.getPointerCount(); i++)
                nativeBgfxTouch(PI_MOVE, event.getPointerId(i), event.getX(i), event.getY(i));
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // Cancel lifts every pointer so none stays pressed on the native side.
            for (int i = 0; i < event.getPointerCount(); i++)
                nativeBgfxTouch(PI_UP, event.getPointerId(i), event.getX(i), event.getY(i));
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }

    private static native void nativeBgfxFrame();
    private static native boolean nativeBgfxInit(Object surface, Object assetManager,
                                                 int w, int h);
    private static native void nativeBgfxShutdown();
    private static native void nativeBgfxResize(int w, int h);
    private static native void nativeBgfxTouch(int action, int pointerId, float x, float y);
    private static native void nativeBgfxSurfaceChanged(Object surface, int w, int h);


    private static native void nativeBgfxSurfaceLost();

    /**
     * Polled by surfaceDestroyed after nativeBgfxSurfaceLost.
     */
    private static native boolean nativeBgfxIsParked();
}
