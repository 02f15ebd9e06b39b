package net.zalsavio.client;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// The screen: an OpenGL ES surface rendered by the native code. Touch and key input is forwarded
// to native code. The renderer runs on a background thread; keyboard show/hide is posted and done
// on the UI thread. The soft keyboard is opened when the native side reports a new nonzero
// keyboard signature and closed when the signature returns to zero.
public class GameView extends GLSurfaceView {

  private final AssetManager assets;
  private boolean kbShown = false;
  /**
   * Written in onDrawFrame on the render thread, together with kbShown, which the delayed keyboard
   * retries read on the UI thread.
   */
  private int lastKbSig = 0;

  static {
    // Loaded when the class initializes, so every native method below is bound before the first
    // call; if the library is missing, class init fails with UnsatisfiedLinkError.
    System.loadLibrary("mukteam");
  }

  private static native void nativeInit(AssetManager am);
  private static native void nativeResize(int w, int h);
  private static native void nativeFrame();
  // Called with typed chars / backspace (8) / enter (13).
  private static native void nativeKey(int ch);
  // Key state event: Android key code, action 1 = down, 0 = up.
  private static native void nativeKeyState(int keyCode, int action);
  private static native void nativeTouch(int action, int id, float x, float y);
  // Nonzero while the native UI wants the keyboard; a changed value reopens it.
  private static native int nativeWantKeyboard();
  private static native void nativePause();
  private static native void nativeResume();

  public GameView(Context context) {
    super(context);
    // Runs before setRenderer, so before any nativeInit or nativeFrame call from this view.
    CrashLog.installNative();
    assets = context.getAssets();
    setEGLContextClientVersion(3);
    // 8-bit RGB, no alpha, 24-bit depth, no stencil.
    setEGLConfigChooser(8, 8, 8, 0, 24, 0);
    // Keep the GL context alive across pause/resume.
    setPreserveEGLContextOnPause(true);
    // GLSurfaceView requires the client version and config chooser above to be set before
    // setRenderer, which starts the render thread.
    setRenderer(new Renderer());
    setRenderMode(RENDERMODE_CONTINUOUSLY);
    // Both are needed for key events and the IME to reach this view, in touch mode too.
    setFocusable(true);
    setFocusableInTouchMode(true);
  }

  private boolean hasHardwareKeyboard() {
    int kb = getResources().getConfiguration().keyboard;
    // A physical keyboard is attached: use it instead of the soft IME.
    return kb == android.content.res.Configuration.KEYBOARD_QWERTY
        || kb == android.content.res.Configuration.KEYBOARD_12KEY;
  }

  // Show/hide the soft keyboard requested by the native UI. Always runs on the UI thread
  // (posted from the renderer) so the InputMethodManager calls are valid.
  private void toggleKeyboard(boolean show) {
    InputMethodManager imm =
        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // No input method service means no keyboard change at all, not even a hide.
    if (imm == null) return;
    if (!show) {
      imm.hideSoftInputFromWindow(getWindowToken(), 0);
      return;
    }
    // The IME attaches to the focused view, so focus is requested before restartInput and
    // showSoftInput.
    requestFocus();
    boolean hw = hasHardwareKeyboard();
    Log.i("MuKey", "toggleKeyboard: hardwareKeyboard=" + hw
        + " -> " + (hw ? "skip soft IME (type on host keyboard)" : "show soft IME"));
    if (hw) return;
    // Re-bind the InputConnection before showing the keyboard.
    imm.restartInput(this);
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    // Repeat the show request after short delays.
    postDelayed(new KeyboardRunnable(this, imm, 0), 150);
    postDelayed(new KeyboardRunnable(this, imm, 1), 400);
  }

  public static void restartKeyboardInput(GameView view, InputMethodManager manager) {
    view.restartKeyboardIfShown(manager);
  }

  public static void showKeyboardInput(GameView view, InputMethodManager manager) {
    view.showKeyboardIfShown(manager);
  }

  // Delayed retries only act while the keyboard is still wanted and the view has focus.
  private void restartKeyboardIfShown(InputMethodManager manager) {
    if (kbShown && isFocused()) {
      manager.restartInput(this);
      manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  private void showKeyboardIfShown(InputMethodManager manager) {
    if (kbShown && isFocused()) {
      manager.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    int kc = e.getKeyCode();
    // Logging only; every key event still goes to super.
    if (kc == KeyEvent.KEYCODE_ENTER
        || kc == KeyEvent.KEYCODE_ESCAPE || kc == KeyEvent.KEYCODE_BACK) {
      Log.i("MuKey", "dispatchKeyEvent kc=" + kc + " action=" + e.getAction()
          + " isTextEditor=" + onCheckIsTextEditor());
    }
    return super.dispatchKeyEvent(e);
  }

  @Override
  public boolean onCheckIsTextEditor() {
    // true = soft IME active (touch / virtual keyboard). false = hardware keys use onKeyDown only.
    return !hasHardwareKeyboard();
  }

  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
    // Hardware keyboard: no input connection; onKeyDown handles the keys.
    if (hasHardwareKeyboard()) return null;
    // IME_ACTION_DONE makes the IME's enter arrive through performEditorAction, which sends 13.
    outAttrs.inputType = InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
    outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        | EditorInfo.IME_FLAG_NO_FULLSCREEN
        | EditorInfo.IME_ACTION_DONE;
    // With false (not a full editor) no text is kept here; each commit goes straight to nativeKey
    // and is not echoed back to the IME.
    return new BaseInputConnection(this, false) {
      @Override
      public boolean commitText(CharSequence text, int newCursorPosition) {
        // charAt yields UTF-16 units, so a character outside the BMP reaches nativeKey as two
        // surrogate calls.
        for (int i = 0; i < text.length(); i++) nativeKey(text.charAt(i));
        return true;
      }
      @Override
      public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // afterLength is ignored. Example: deleteSurroundingText(2, 0) sends 8 twice.
        for (int i = 0; i < beforeLength; i++) nativeKey(8);
        return true;
      }
      @Override
      public boolean performEditorAction(int actionCode) {
        nativeKey(13);
        return true;
      }
      @Override
      public boolean sendKeyEvent(KeyEvent e) {
        // Only key-down is forwarded. Key-up events are consumed and dropped, and a key with no
        // Unicode char (uc == 0) sends nothing.
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
          if (e.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            nativeKey(8);
          } else if (e.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            nativeKey(13);
          } else {
            int uc = e.getUnicodeChar();
            if (uc != 0) nativeKey(uc);
          }
        }
        return true;
      }
    };
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // BACK and ESCAPE are both sent to the game as Escape; BACK never backgrounds the app.
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
      Log.i("MuKey", "BACK/ESC kc=" + keyCode + " -> VK_ESCAPE (toggle window, no background)");
      // BACK is rewritten to the ESCAPE key code, so native code sees one key; onKeyUp sends the
      // matching release.
      nativeKeyState(KeyEvent.KEYCODE_ESCAPE, 1);
      return true;
    }
    // The system sets the volume and controls playback.
    if (BgfxView.isSystemKey(keyCode)) return super.onKeyDown(keyCode, event);
    if (keyCode == KeyEvent.KEYCODE_ENTER) {
      Log.i("MuKey", "onKeyDown ENTER -> nativeKeyState(66)+nativeKey(13)");
    }
    // Forward the key state and the typed character at key-down.
    nativeKeyState(keyCode, 1);
    int ch;
    if (keyCode == KeyEvent.KEYCODE_DEL) {
      ch = 8;
    } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
      ch = 13;
    } else {
      // getUnicodeChar applies the event's meta state (shift gives upper case) and returns 0 for
      // non-printing keys, which are then skipped.
      ch = event.getUnicodeChar();
    }
    if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
      Log.i("MuKey", "letter kc=" + keyCode + " u=" + ch + " '" + (char) ch
          + "' shift=" + event.isShiftPressed() + " meta=" + event.getMetaState());
    }
    if (ch != 0) nativeKey(ch);   // printable chars / backspace / enter → keyboard
    return true;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
      nativeKeyState(KeyEvent.KEYCODE_ESCAPE, 0);
      return true;
    }
    if (BgfxView.isSystemKey(keyCode)) return super.onKeyUp(keyCode, event);
    nativeKeyState(keyCode, 0);
    return true;
  }

  @Override
  public void onPause() {
    // nativePause is queued before the GL thread pauses, and nativeResume after it restarts, so
    // native pause and resume bracket the span when the thread is stopped.
    queueEvent(new PauseResumeRunnable(0));
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    queueEvent(new PauseResumeRunnable(1));
  }

  /**
   * Called from PauseResumeRunnable. They are on the render thread only when reached through
   * queueEvent.
   */
  public static void pauseGame() { pauseOnRenderThread(); }
  public static void resumeGame() { resumeOnRenderThread(); }

  // Run on the render thread via queueEvent.
  private static void pauseOnRenderThread() { nativePause(); }
  private static void resumeOnRenderThread() { nativeResume(); }

  /**
   * Action codes passed to nativeTouch.
   */
  private static final int PI_DOWN = 0;
  private static final int PI_MOVE = 1;
  private static final int PI_UP = 2;

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_POINTER_DOWN: {
        // DOWN and POINTER_DOWN concern only the pointer at the action index.
        int i = e.getActionIndex();
        // Take focus on touch so key events reach this view.
        if (!isFocused()) requestFocus();
        nativeTouch(PI_DOWN, e.getPointerId(i), e.getX(i), e.getY(i));
        return true;
      }
      case MotionEvent.ACTION_MOVE:
        // One MOVE event carries every active pointer, so each one is reported.
        for (int i = 0; i < e.getPointerCount(); i++) {
          nativeTouch(PI_MOVE, e.getPointerId(i), e.getX(i), e.getY(i));
        }
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_POINTER_UP: {
        int i = e.getActionIndex();
        nativeTouch(PI_UP, e.getPointerId(i), e.getX(i), e.getY(i));
        return true;
      }
      case MotionEvent.ACTION_CANCEL:
        // CANCEL is reported as PI_UP for every pointer, so native code releases them all.
        for (int i = 0; i < e.getPointerCount(); i++) {
          nativeTouch(PI_UP, e.getPointerId(i), e.getX(i), e.getY(i));
        }
        return true;
      default:
        return true;
    }
  }

  public final class Renderer implements GLSurfaceView.Renderer {
    private Renderer() {}

    public static void showKeyboardFromRenderer(GameView.Renderer renderer) {
      renderer.showKeyboardOnFrame();
    }

    public static void hideKeyboardFromRenderer(GameView.Renderer renderer) {
      renderer.hideKeyboardOnFrame();
    }

    /**
     * These call toggleKeyboard directly, which must run on the UI thread, so they are reached
     * through a posted RendererRunnable.
     */
    private void showKeyboardOnFrame() { toggleKeyboard(true); }
    private void hideKeyboardOnFrame() { toggleKeyboard(false); }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      // Runs on every surface creation, including when the EGL context is recreated despite
      // setPreserveEGLContextOnPause.
      nativeInit(assets);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
      nativeResize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
      nativeFrame();
      // Open the keyboard when focus gains, close when it clears. Post to the UI thread
      // because the InputMethodManager calls are UI-thread-only.
      int sig = nativeWantKeyboard();
      // Example: 5, 5 posts nothing more; 5 then 7 posts a second show; 7 then 0 posts one hide;
      // 0, 0 posts nothing.
      if (sig != 0) {
        if (sig != lastKbSig) {
          lastKbSig = sig;
          kbShown = true;
          post(new RendererRunnable(this, 0));
        }
      } else if (lastKbSig != 0) {
        lastKbSig = 0;
        kbShown = false;
        post(new RendererRunnable(this, 1));
      }
    }
  }
}
