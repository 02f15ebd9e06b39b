package net.zalsavio.client;

// Runs on the UI thread (posted from the render thread) — toggle the keyboard there.
public final class RendererRunnable implements Runnable {
  public final int kind;
  public final GameView.Renderer renderer;

  public RendererRunnable(GameView.Renderer renderer, int kind) {
    this.kind = kind;
    this.renderer = renderer;
  }

  @Override
  public void run() {
    // Kind 0 shows the keyboard; any other kind hides it. Must run on the UI thread because
    // toggleKeyboard calls InputMethodManager.
    switch (kind) {
      case 0: {
        GameView.Renderer.showKeyboardFromRenderer(renderer);
        break;
      }
      default: {
        GameView.Renderer.hideKeyboardFromRenderer(renderer);
        break;
      }
    }
  }
}
