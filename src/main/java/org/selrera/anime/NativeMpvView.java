/*
 * Hosts mpv video output in a TextureView and exposes frame capture from it. initialize configures
 * and starts mpv, then attachTexture binds a Surface wrapping the view's SurfaceTexture, either at
 * once or from onSurfaceTextureAvailable. A path passed to playWhenSurfaceReady before that point
 * is held and loaded on attach. The capture methods copy pixels with PixelCopy, from the external
 * surface chosen by useHdrSurface when one is set, otherwise from the video surface, with
 * getBitmap as a fallback. Synchronized methods and the paused-frame redraw share the view's
 * monitor. The volatile size and generation fields let asynchronous copy callbacks detect that the
 * surface changed.
 */
package org.selrera.anime;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.TextureView;

import is.xyz.mpv.MPVLib;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public final class NativeMpvView extends TextureView implements TextureView.SurfaceTextureListener {
  private boolean initialized;
  private boolean surfaceReady;
  private String pendingFilePath;
  private Surface videoSurface;
  /**
   * Counts presented frames; callers can compare two readings of frameSerial() to tell whether a
   * new frame arrived.
   */
  private final AtomicLong frameSerial = new AtomicLong();
  private boolean pixelCopyAvailable = true;
  /**
   * Cleared when a bottom-strip copy of the video surface fails as source-invalid or throws; reset
   * by attachTexture and every resize.
   */
  private boolean pixelCopyEdgesAvailable = true;
  /**
   * Volatile because capture methods and PixelCopy callbacks read these without the lock; the
   * surface size is zero after releaseSurface.
   */
  private volatile int surfaceWidth, surfaceHeight, hdrWidth, hdrHeight;
  /**
   * Bumped on each attach, resize and release; captureAmbientBottom records it and rejects a
   * result if it changed before the callback.
   */
  private volatile long surfaceGeneration;
  /**
   * Non-null while mpv renders into an external surface set by useHdrSurface; captures then read
   * from it instead of the video surface.
   */
  private volatile Surface hdrSurface;
  private volatile Runnable frameListener;

  public NativeMpvView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOpaque(false);
    setSurfaceTextureListener(this);
  }

  public void setFrameListener(Runnable listener) { frameListener = listener; }

  public long frameSerial() { return frameSerial.get(); }

  /**
   * Options are set before init and the runtime settings after it. attachTexture does nothing
   * until initialized is true, so a texture that became available earlier is attached at the end.
   */
  public synchronized void initialize(String configDir, String cacheDir) {
    MPVLib.INSTANCE.create(getContext());
    MPVLib.INSTANCE.setOptionString("config", "no");
    MPVLib.INSTANCE.setOptionString("config-dir", configDir);
    MPVLib.INSTANCE.setOptionString("gpu-shader-cache-dir", cacheDir);
    MPVLib.INSTANCE.setOptionString("icc-cache-dir", cacheDir);
    initOptions();
    MPVLib.INSTANCE.init();
    initialized = true;
    MPVLib.INSTANCE.setOptionString("force-window", "no");
    MPVLib.INSTANCE.setOptionString("idle", "yes");
    SurfaceTexture texture = getSurfaceTexture();
    // onSurfaceTextureAvailable may already have fired before initialization, when attachTexture
    // returned early, so attach here.
    if (isAvailable() && texture != null) {
      attachTexture(texture, getWidth(), getHeight());
    }
  }

  /** Playback options; no external config or scripts are loaded. */
  private void initOptions() {
    MPVLib.INSTANCE.setOptionString("profile", "fast");
    MPVLib.INSTANCE.setOptionString("vo", "gpu");
    MPVLib.INSTANCE.setOptionString("gpu-context", "android");
    MPVLib.INSTANCE.setOptionString("opengl-es", "yes");
    // Emulators get software decoding; all other devices let mpv pick hardware decoding.
    MPVLib.INSTANCE.setOptionString("hwdec", isEmulator() ? "no" : "auto");
    MPVLib.INSTANCE.setOptionString("hwdec-codecs", "h264,hevc,mpeg4,mpeg2video,vp8,vp9,av1");
    MPVLib.INSTANCE.setOptionString("ao", "audiotrack,opensles");
    MPVLib.INSTANCE.setOptionString("config", "no");
    MPVLib.INSTANCE.setOptionString("load-scripts", "no");
    MPVLib.INSTANCE.setOptionString("ytdl", "no");
    MPVLib.INSTANCE.setOptionString("keep-open", "yes");
    MPVLib.INSTANCE.setOptionString("keepaspect", "yes");
    // Clear any aspect override so keepaspect uses the video's own aspect.
    MPVLib.INSTANCE.setOptionString("video-aspect-override", "-1");
    MPVLib.INSTANCE.setOptionString("panscan", "0.0");
    MPVLib.INSTANCE.setOptionString("framedrop", "vo");
    MPVLib.INSTANCE.setOptionString("cache", "yes");
    MPVLib.INSTANCE.setOptionString("cache-pause", "yes");
    MPVLib.INSTANCE.setOptionString("cache-secs", "120");
    MPVLib.INSTANCE.setOptionString("demuxer-max-bytes", "150M");
    MPVLib.INSTANCE.setOptionString("demuxer-seekable-cache", "yes");
    MPVLib.INSTANCE.setOptionString("network-timeout", "15");
    MPVLib.INSTANCE.setOptionString("volume-max", "100");
    MPVLib.INSTANCE.setOptionString("user-agent",
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36");
    File shaderCache = new File(getContext().getCacheDir(), "mpv-gpu-shaders");
    // If the directory cannot be created, the gpu-shader-cache-dir set from cacheDir in initialize
    // stays in effect.
    if (!shaderCache.isDirectory() && !shaderCache.mkdirs()) return;
    MPVLib.INSTANCE.setOptionString("gpu-shader-cache-dir", shaderCache.getAbsolutePath());
  }

  /**
   * Loads at once only with a valid attached surface; otherwise stores the path, replacing any
   * earlier pending one, for attachTexture to load.
   */
  public synchronized void playWhenSurfaceReady(String filePath) {
    if (surfaceReady && videoSurface != null && videoSurface.isValid()) {
      pendingFilePath = null;
      MPVLib.INSTANCE.command("loadfile", filePath, "replace");
    } else {
      pendingFilePath = filePath;
    }
  }

  public synchronized void stopPlayback() {
    // Clearing the pending path keeps a later surface attach from starting playback.
    pendingFilePath = null;
    removeCallbacks(redrawPausedFrame);
    if (initialized) MPVLib.INSTANCE.command("stop");
  }

  /** Switches mpv to software decoding. */
  public void forceSoftwareDecoding() {
    if (initialized) MPVLib.INSTANCE.setPropertyString("hwdec", "no");
  }

  public Bitmap captureFrame(int width, int height) {
    // Returns null when the texture is unavailable or either size is not positive.
    if (!isAvailable() || width <= 0 || height <= 0) return null;
    return getBitmap(width, height);
  }

  /**
   * Without an external surface the TextureView bitmap is read and the callback runs on the
   * calling thread. With one, the copy is asynchronous on the handler, and a failed bitmap is
   * recycled so the callback receives null.
   */
  void capturePlaybackFrame(int width, int height, Handler handler, Consumer<Bitmap> callback) {
    Surface targetHdrSurface = hdrSurface;
    if (targetHdrSurface == null) {
      callback.accept(captureFrame(width, height));
      return;
    }
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    copyHdr(targetHdrSurface, null, bitmap, handler, success -> {
      if (!success) bitmap.recycle();
      callback.accept(success ? bitmap : null);
    });
  }

  /**
   * Success also requires hdrSurface to still be the same surface when the copy finishes, so a
   * switch during the copy reports false. A throw from request is reported through the handler.
   */
  private void copyHdr(Surface target, Rect source, Bitmap bitmap, Handler handler, Consumer<Boolean> callback) {
    try {
      PixelCopy.request(target, source, bitmap,
          result -> callback.accept(hdrSurface == target && result == PixelCopy.SUCCESS), handler);
    } catch (RuntimeException ignored) {
      handler.post(() -> callback.accept(false));
    }
  }

  /**
   * Tries the external surface, then PixelCopy of the video surface, then the TextureView's
   * getBitmap. A missing or invalid surface reports false.
   */
  public void captureAmbient(Bitmap bitmap, Handler handler, Consumer<Boolean> callback) {
    Surface targetHdrSurface = hdrSurface;
    if (targetHdrSurface != null) {
      copyHdr(targetHdrSurface, null, bitmap, handler, callback);
      return;
    }
    if (!isAvailable() || videoSurface == null || !videoSurface.isValid()) {
      handler.post(() -> callback.accept(false));
      return;
    }
    if (pixelCopyAvailable) {
      try {
        PixelCopy.request(videoSurface, bitmap, result -> {
          if (result == PixelCopy.SUCCESS) callback.accept(true);
          else if (result == PixelCopy.ERROR_SOURCE_INVALID) post(() -> {
            pixelCopyAvailable = false;
            captureAmbient(bitmap, handler, callback);
          });
          else callback.accept(false);
        }, handler);
        return;
      } catch (IllegalArgumentException ignored) {
        // An argument rejection also disables PixelCopy for this surface and falls through to
        // getBitmap; attachTexture re-enables it.
        pixelCopyAvailable = false;
      }
    }
    // Fall back to reading the TextureView's own bitmap.
    boolean success = false;
    try {
      if (isAvailable()) { getBitmap(bitmap); success = true; }
    } catch (RuntimeException ignored) {}
    // Copied into an effectively final local so the lambda can capture it.
    boolean result = success;
    handler.post(() -> callback.accept(result));
  }

  /**
   * Copies a thin bottom strip. For a 1920x1080 surface, ambientBottomStrip gives Rect(0, 1076,
   * 1920, 1078): two rows, two rows above the edge.
   */
  public void captureAmbientBottom(Bitmap bitmap, Handler handler, Consumer<Boolean> callback) {
    Surface targetHdrSurface = hdrSurface;
    if (targetHdrSurface != null) {
      int[] strip = NativeVideoGeometry.ambientBottomStrip(hdrWidth, hdrHeight);
      copyHdr(targetHdrSurface, new Rect(strip[0], strip[1], strip[2], strip[3]), bitmap, handler, callback);
      return;
    }
    Surface target = videoSurface;
    // Snapshots are taken before the asynchronous copy so the callback can compare them with the
    // live fields.
    long captureGeneration = surfaceGeneration;
    int captureWidth = surfaceWidth, captureHeight = surfaceHeight;
    // PixelCopy with a source Rect on a Surface needs API 26. This path has no getBitmap fallback
    // and reports false instead.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !pixelCopyAvailable || !pixelCopyEdgesAvailable
        || target == null || !target.isValid() || captureWidth <= 0 || captureHeight <= 0) {
      handler.post(() -> callback.accept(false));
      return;
    }
    int[] strip = NativeVideoGeometry.ambientBottomStrip(captureWidth, captureHeight);
    Rect source = new Rect(strip[0], strip[1], strip[2], strip[3]);
    try {
      PixelCopy.request(target, source, bitmap, result -> {
        // A result counts only if the surface and generation are unchanged, so a stale failure
        // does not disable strip copies for a newer surface.
        boolean current = target == videoSurface && captureGeneration == surfaceGeneration;
        if (current && result == PixelCopy.ERROR_SOURCE_INVALID) pixelCopyEdgesAvailable = false;
        callback.accept(current && result == PixelCopy.SUCCESS);
      }, handler);
    } catch (RuntimeException ignored) {
      if (target == videoSurface && captureGeneration == surfaceGeneration) pixelCopyEdgesAvailable = false;
      handler.post(() -> callback.accept(false));
    }
  }

  /**
   * Clears the listener and pending redraw and unregisters the texture listener so no later
   * callback reattaches. mpv is detached before the surface is released and mpv destroyed.
   */
  public synchronized void destroy() {
    frameListener = null;
    removeCallbacks(redrawPausedFrame);
    setSurfaceTextureListener(null);
    if (!initialized) {
      releaseSurface();
      return;
    }
    // Rendering is stopped and the surface detached before the surface is released.
    detachOutput();
    releaseSurface();
    MPVLib.INSTANCE.destroy();
    initialized = false;
  }

  @Override
  public synchronized void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    attachTexture(surfaceTexture, width, height);
  }

  @Override
  public synchronized void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    // Logs the new size with the current frame count.
    Log.d("SelreraMotion", "surface size " + width + "x" + height + " serial=" + frameSerial);
    // A resize starts a new generation, so in-flight strip copies are discarded and strip copies
    // are allowed again.
    pixelCopyEdgesAvailable = true;
    surfaceWidth = width;
    surfaceHeight = height;
    surfaceGeneration += 1;
    if (!initialized) return;
    // While an HDR surface is attached, its own size stays in effect.
    if (hdrSurface == null) {
      MPVLib.INSTANCE.setPropertyString("android-surface-size", width + "x" + height);
    }
    // Re-posting with a delay of 120 ms means a burst of resizes triggers a single paused-frame
    // redraw.
    removeCallbacks(redrawPausedFrame);
    postDelayed(redrawPausedFrame, 120);
  }

  @Override
  public synchronized boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    // Detaches only if mpv is running and a surface was attached.
    if (initialized && surfaceReady) detachOutput();
    removeCallbacks(redrawPausedFrame);
    releaseSurface();
    // Returning true lets the TextureView release the SurfaceTexture itself.
    return true;
  }

  /** Stops rendering and detaches mpv from the surface. Errors are ignored so teardown goes on. */
  private void detachOutput() {
    try {
      // Output is switched off before the surface is detached.
      MPVLib.INSTANCE.setPropertyString("vo", "null");
      MPVLib.INSTANCE.setPropertyString("force-window", "no");
      MPVLib.INSTANCE.detachSurface();
    } catch (RuntimeException ignored) {
    }
  }

  @Override public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) { framePresented(); }

  void framePresented() {
    // The volatile listener is read once into a local so a concurrent destroy cannot null it
    // between check and call.
    long serial = frameSerial.incrementAndGet();
    if (Log.isLoggable("SelreraFrames", Log.DEBUG)) {
      Log.d("SelreraFrames", "frame " + serial);
    }
    Runnable listener = frameListener;
    if (listener != null) listener.run();
  }

  /**
   * A null surface switches back to the video surface and does nothing if already there. Returns
   * false when mpv or the video surface is not ready or the target is invalid. The width and
   * height become mpv's surface size for either target. Color targets are bt.709/sRGB for an
   * external surface and auto otherwise.
   */
  synchronized boolean useHdrSurface(Surface surface, int width, int height) {
    if (!initialized || !surfaceReady || videoSurface == null) return false;
    if (surface == null && hdrSurface == null) return true;
    Surface target = surface != null ? surface : videoSurface;
    if (!target.isValid()) return false;
    // As in detachOutput, output stops before detaching. It is re-enabled only after the new
    // surface and size are set.
    MPVLib.INSTANCE.setPropertyString("vo", "null");
    MPVLib.INSTANCE.detachSurface();
    hdrWidth = width;
    hdrHeight = height;
    hdrSurface = surface;
    MPVLib.INSTANCE.attachSurface(target);
    MPVLib.INSTANCE.setPropertyString("target-prim", surface == null ? "auto" : "bt.709");
    MPVLib.INSTANCE.setPropertyString("target-trc", surface == null ? "auto" : "srgb");
    MPVLib.INSTANCE.setPropertyString("android-surface-size", width + "x" + height);
    MPVLib.INSTANCE.setPropertyString("force-window", "yes");
    MPVLib.INSTANCE.setPropertyString("vo", "gpu");
    return true;
  }

  /**
   * Only while an external surface is attached; updates both the capture strip size and mpv's
   * output size.
   */
  synchronized void hdrSize(int width, int height) {
    if (!initialized || hdrSurface == null) return;
    hdrWidth = width; hdrHeight = height;
    MPVLib.INSTANCE.setPropertyString("android-surface-size", width + "x" + height);
  }

  /**
   * Returns early until initialized. Otherwise it releases any previous surface, resets the copy
   * flags, starts a new generation, enables output and then loads the pending path.
   */
  private void attachTexture(SurfaceTexture texture, int width, int height) {
    if (!initialized) return;
    releaseSurface();
    videoSurface = new Surface(texture);
    pixelCopyAvailable = true;
    pixelCopyEdgesAvailable = true;
    surfaceWidth = width;
    surfaceHeight = height;
    surfaceGeneration += 1;
    MPVLib.INSTANCE.attachSurface(videoSurface);
    MPVLib.INSTANCE.setPropertyString("android-surface-size", width + "x" + height);
    MPVLib.INSTANCE.setPropertyString("force-window", "yes");
    MPVLib.INSTANCE.setPropertyString("vo", "gpu");
    surfaceReady = true;
    if (pendingFilePath != null) {
      MPVLib.INSTANCE.command("loadfile", pendingFilePath, "replace");
      pendingFilePath = null;
    }
  }

  // Redraws the paused frame after a surface resize by seeking in place.
  private final Runnable redrawPausedFrame = () -> {
    // Locks the same monitor as the synchronized methods so the state check and seek cannot
    // interleave with attach or release.
    synchronized (NativeMpvView.this) {
      // Boolean.TRUE.equals treats a null property result as not paused. An exact zero relative
      // seek re-renders the current frame at the new size.
      if (initialized && surfaceReady && Boolean.TRUE.equals(MPVLib.INSTANCE.getPropertyBoolean("pause"))) {
        MPVLib.INSTANCE.command("seek", "0", "relative+exact");
      }
    }
  };

  /**
   * Zeroing the size and bumping the generation invalidates pending strip copies. Callers detach
   * mpv first when it is running.
   */
  private void releaseSurface() {
    surfaceWidth = surfaceHeight = 0; surfaceGeneration += 1;
    surfaceReady = false;
    hdrSurface = null;
    if (videoSurface != null) {
      videoSurface.release();
      videoSurface = null;
    }
  }

  private static boolean isEmulator() {
    // Build fields that are null are treated as empty strings so the prefix and substring checks
    // cannot throw.
    String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT.toLowerCase();
    String model = Build.MODEL == null ? "" : Build.MODEL.toLowerCase();
    String hardware = Build.HARDWARE == null ? "" : Build.HARDWARE.toLowerCase();
    return fingerprint.startsWith("generic") || fingerprint.contains("emulator")
        || model.contains("sdk_gphone") || hardware.contains("goldfish") || hardware.contains("ranchu");
  }
}
