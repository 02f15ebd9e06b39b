/*
 * Stand-in for libmukteam, the native game engine and renderer, which is not ours and is not
 * rebuilt here. It exports exactly the native methods that GameView, BgfxView and CrashLog declare,
 * so that System.loadLibrary("mukteam") works under Robolectric, and it draws nothing.
 *
 * Every call is written as a line with its arguments to the file named by MUKTEAM_TRACE (stderr
 * when unset). Frames are counted and only the first is written. A frame sleeps about 16 ms, as a
 * renderer waiting for the display does. The keyboard signature is the number of touch-downs since
 * the last Enter (13): a tap asks for the keyboard, another tap asks again, Enter lets it go.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int touch_downs = 0;
static int parked = 0;
static long frames = 0;

static void trace(const char *fmt, ...) {
    const char *path = getenv("MUKTEAM_TRACE");
    pthread_mutex_lock(&lock);
    FILE *out = path && *path ? fopen(path, "a") : stderr;
    if (out) {
        va_list ap;
        va_start(ap, fmt);
        vfprintf(out, fmt, ap);
        va_end(ap);
        fputc('\n', out);
        if (out != stderr) fclose(out); else fflush(out);
    }
    pthread_mutex_unlock(&lock);
}

static void frame(const char *name) {
    pthread_mutex_lock(&lock);
    long n = ++frames;
    pthread_mutex_unlock(&lock);
    if (n == 1) trace("%s 1", name);
    struct timespec ts = {0, 16 * 1000 * 1000};
    nanosleep(&ts, NULL);
}

static void touch(const char *name, jint action, jint id, jfloat x, jfloat y) {
    trace("%s %d %d %.1f %.1f", name, action, id, x, y);
    if (action == 0) {
        pthread_mutex_lock(&lock);
        touch_downs++;
        pthread_mutex_unlock(&lock);
    }
}

static void key(const char *name, jint ch) {
    trace("%s %d", name, ch);
    if (ch == 13) {
        pthread_mutex_lock(&lock);
        touch_downs = 0;
        pthread_mutex_unlock(&lock);
    }
}

static jint want_keyboard(void) {
    pthread_mutex_lock(&lock);
    jint n = touch_downs;
    pthread_mutex_unlock(&lock);
    return n;
}

static void set_parked(int value) {
    pthread_mutex_lock(&lock);
    parked = value;
    pthread_mutex_unlock(&lock);
}

static const char *obj(jobject o) { return o ? "object" : "null"; }

/* ---- GameView (OpenGL ES) ---- */

JNIEXPORT void JNICALL Java_net_zalsavio_client_GameView_nativeInit(JNIEnv *env, jclass c, jobject am) {
    trace("nativeInit %s", obj(am));
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_GameView_nativeResize(JNIEnv *env, jclass c, jint w, jint h) {
    trace("nativeResize %d %d", w, h);
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_GameView_nativeFrame(JNIEnv *env, jclass c) {
    frame("nativeFrame");
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_GameView_nativeKey(JNIEnv *env, jclass c, jint ch) {
    key("nativeKey", ch);
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_GameView_nativeKeyState(JNIEnv *env, jclass c, jint code, jint action) {
    trace("nativeKeyState %d %d", code, action);
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_GameView_nativeTouch(JNIEnv *env, jclass c, jint action, jint id, jfloat x, jfloat y) {
    touch("nativeTouch", action, id, x, y);
}

JNIEXPORT jint JNICALL Java_net_zalsavio_client_GameView_nativeWantKeyboard(JNIEnv *env, jclass c) {
    return want_keyboard();
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_GameView_nativePause(JNIEnv *env, jclass c) {
    trace("nativePause");
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_GameView_nativeResume(JNIEnv *env, jclass c) {
    trace("nativeResume");
}

/* ---- BgfxView ---- */

JNIEXPORT jboolean JNICALL Java_net_zalsavio_client_BgfxView_nativeBgfxInit(JNIEnv *env, jclass c, jobject surface, jobject am, jint w, jint h) {
    set_parked(0);
    trace("nativeBgfxInit %s %s %d %d", obj(surface), obj(am), w, h);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_BgfxView_nativeBgfxFrame(JNIEnv *env, jclass c) {
    frame("nativeBgfxFrame");
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_BgfxView_nativeBgfxShutdown(JNIEnv *env, jclass c) {
    trace("nativeBgfxShutdown");
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_BgfxView_nativeBgfxResize(JNIEnv *env, jclass c, jint w, jint h) {
    trace("nativeBgfxResize %d %d", w, h);
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_BgfxView_nativeBgfxSurfaceChanged(JNIEnv *env, jclass c, jobject surface, jint w, jint h) {
    set_parked(0);
    trace("nativeBgfxSurfaceChanged %s %d %d", obj(surface), w, h);
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_BgfxView_nativeBgfxSurfaceLost(JNIEnv *env, jclass c) {
    set_parked(1);
    trace("nativeBgfxSurfaceLost");
}

JNIEXPORT jboolean JNICALL Java_net_zalsavio_client_BgfxView_nativeBgfxIsParked(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    int p = parked;
    pthread_mutex_unlock(&lock);
    return p ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_BgfxView_nativeBgfxTouch(JNIEnv *env, jclass c, jint action, jint id, jfloat x, jfloat y) {
    touch("nativeBgfxTouch", action, id, x, y);
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_BgfxView_nativeBgfxKey(JNIEnv *env, jclass c, jint ch) {
    key("nativeBgfxKey", ch);
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_BgfxView_nativeBgfxKeyState(JNIEnv *env, jclass c, jint code, jint pressed) {
    trace("nativeBgfxKeyState %d %d", code, pressed);
}

JNIEXPORT jint JNICALL Java_net_zalsavio_client_BgfxView_nativeBgfxWantKeyboard(JNIEnv *env, jclass c) {
    return want_keyboard();
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_BgfxView_nativeBgfxImeHeight(JNIEnv *env, jclass c, jint px) {
    trace("nativeBgfxImeHeight %d", px);
}

/* A string argument is written as its text, a null one as null. */
static void trace_string(JNIEnv *env, const char *name, jstring s) {
    const char *text = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    trace("%s %s", name, text ? text : "null");
    if (text) (*env)->ReleaseStringUTFChars(env, s, text);
}

JNIEXPORT void JNICALL Java_net_zalsavio_client_BgfxView_nativeSetDeviceId(JNIEnv *env, jclass c, jstring id) {
    trace_string(env, "nativeSetDeviceId", id);
}

/* ---- CrashLog ---- */

JNIEXPORT void JNICALL Java_net_zalsavio_client_CrashLog_nativeInstallCrashHandler(JNIEnv *env, jclass c, jstring path) {
    trace_string(env, "nativeInstallCrashHandler", path);
}
