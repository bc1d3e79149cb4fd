/*
 * Plays video through libmpv in a native view layered beside a WebView, and places it over the
 * rectangle the page reports. Page rectangles arrive through bounds, animateBounds and
 * animateFullscreen. Each converts CSS pixels to view pixels, fits the rectangle to the video
 * aspect and passes it to present and applyPresentation, which scale and translate the view
 * instead of laying it out again. Playback commands, property reads and encoding run on a worker
 * HandlerThread, while view work runs on the main looper. mediaGeneration and mediaId tag queued
 * work so results for an earlier file are dropped. After initialize, a 200 ms poll on the worker
 * emits state snapshots, recovers the decoder and captures ambient colours and glass frames.
 */
package org.selrera.anime;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import is.xyz.mpv.MPVLib;
import is.xyz.mpv.MPVNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Registered as a libmpv observer in initialize and removed in destroy; of libmpv's callbacks,
 * only the file-start and file-loaded events change any state.
 */
final class NativeSurfacePlayer implements MPVLib.EventObserver {
  /**
   * Sent to libmpv as the user-agent on every load, replacing whatever the previous file used.
   */
  static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120.0.0.0 Mobile Safari/537.36";
  /**
   * Caps how far the mini-flight clock moves per Choreographer frame. After a 200 ms stall the
   * flight advances only 34 ms, so it slows down instead of jumping.
   */
  private static final long FLIGHT_MAX_STEP_MS = 34;
  /**
   * Compared with miniLandedAt in bounds: a value at or after the landing time ends the landing
   * hold early.
   */
  static volatile long touchedAt;
  /**
   * How long restorePending stays set after the page leaves mini mode without a flight. While it
   * is set, the layer stays above the page and texture resizes are not scheduled.
   */
  private static final long RESTORE_WINDOW_MS = 1500;
  /**
   * How long a freshly landed mini overlay keeps its landing rectangle before page rectangles take
   * over again.
   */
  private static final long MINI_LANDING_HOLD_MS = 450;
  /**
   * Longest wait for the page's visual-state callback before a synced non-mini flight starts
   * anyway; a mini flight waits SYNC_START_MINI_TIMEOUT_MS instead.
   */
  private static final long SYNC_START_TIMEOUT_MS = 180;
  private static final long SYNC_START_MINI_TIMEOUT_MS = 700;
  /**
   * Delay after a non-mini landing before releaseHold drops the layer below the page, unless a
   * later bounds call releases it sooner.
   */
  private static final long SETTLE_FALLBACK_MS = 260;
  /**
   * Fade-out time for the small snapshot left at the start rectangle when a mini flight begins.
   */
  private static final long GHOST_FADE_MS = 360;
  private final Activity activity;
  private final WebView webView;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Single worker thread for all libmpv calls and encoding. Work posted to it runs in order, so a
   * command never sees a half-applied earlier one.
   */
  private final HandlerThread thread = new HandlerThread("PlayerMpv");
  private final Handler worker;
  private final FrameLayout layer;
  private final NativeMpvView video;
  /**
   * Longer screen edge in pixels. The first backing size is this square fitted to the default 16:9
   * aspect.
   */
  private final int textureEdge;
  private final ImageView still;
  private final NativeMiniChrome miniChrome;
  /**
   * Uptime at which libmpv was first seen idle after a load had started; -1 when not timing.
   * snapshot turns a long idle into a media error.
   */
  private long failedIdleAt = -1;
  private Runnable finishMiniAnimation;
  private long miniLandedAt;
  private long miniHoldUntil;
  /**
   * x, y, width and height where the last mini flight landed, compared in bounds to decide when
   * the page has caught up.
   */
  private final float[] miniLanding = new float[4];
  /**
   * Pixel ratio of the last bounds call, reused when a flight ends so the mini chrome is laid out
   * at the page's scale.
   */
  private float chromeScale = 1;
  private final Runnable resizeTexture = this::resizeTexture;
  /**
   * Backing size the video view should be resized to. It is kept apart from the presentation size,
   * which is reached by scaling alone, so the backing changes only when resizeBacking runs.
   */
  private int textureWidth;
  private int textureHeight;
  /**
   * Snapshot shown while the backing is resized. It is owned here and recycled when replaced or
   * dropped; stillWidth and stillHeight hold its pixel size for scaling.
   */
  private Bitmap stillFrame;
  private int stillWidth = 1;
  private int stillHeight = 1;
  /**
   * Runs on the worker every 200 ms once initialize posts it. It stops rescheduling for good when
   * released, because it returns before the postDelayed.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      if (released || !initialized) return;
      try {
        if (!mediaId.isEmpty()) {
          // An HDR preview is stopped if the source gamma is not an SDR curve. The main-thread
          // check compares the output object, so a preview started after this read is not
          // affected.
          NativeHdrOutput activeHdr = hdrOutput;
          String gamma = activeHdr == null ? null : MPVLib.INSTANCE.getPropertyString("video-params/gamma");
          if (gamma != null && !isHdrPreviewSdr(gamma)) main.post(() -> { if (hdrOutput == activeHdr) stopHdr("source"); });
          recoverDecoder();
          emit.accept(snapshot());
          captureAmbient();
          captureGlass();
        }
      } catch (RuntimeException ignored) {}
      worker.postDelayed(this, 200);
    }
  };
  /**
   * Empty means no media, and the poll then skips everything. It is volatile because main-thread
   * code compares it against captured ids.
   */
  private volatile String mediaId = "";
  private String url = "";
  private String mode = "off";
  /**
   * Number of shaders verified by applyMode; 0 whenever the mode is off or loading failed.
   */
  private int shaderCount;
  /**
   * Load stages. loadPending covers the time from the load command to the handoff's load step.
   * loadStarted is set by the start-file event. loaded is set by the file-loaded event when the
   * path matches url.
   */
  private boolean loaded;
  private boolean loadPending;
  private boolean loadStarted;
  /**
   * Width divided by height of the displayed video. It is written by snapshot on the worker and
   * read on main by every fit.
   */
  private volatile double displayAspect = 16d / 9d;
  private volatile boolean released;
  /**
   * Incremented by load, stop and rebind. Queued work and libmpv events compare a captured copy
   * against it to drop results for an earlier file.
   */
  private volatile long mediaGeneration;
  volatile String sessionId;
  /**
   * Counter stamped on every emitted payload so the page can order them. It is incremented only on
   * the worker.
   */
  private long sequence;
  private JSObject mediaError;
  /**
   * Rectangle the video occupies in layer pixels. It is the single source for placing the video
   * view, the still and the HDR output.
   */
  private float presentationX;
  private float presentationY;
  private float presentationWidth = 1;
  private float presentationHeight = 1;
  private float presentationRadius;
  /**
   * Highest boundsSequence accepted. 0 means unsequenced, and rebind resets it.
   */
  private long boundsSequence;
  private JSObject lastBounds;
  private boolean wasMini;
  /**
   * Id of the latest visual-state request. Only a callback carrying this id may start the waiting
   * flight, so callbacks from older flights are ignored.
   */
  private long visualRequest;
  /**
   * Timeout runnable of a synced flight still waiting for the page. It is non-null only while
   * waiting, and both start paths clear it.
   */
  private Runnable pendingFlightStart;
  private volatile NativeHdrOutput hdrOutput;
  /**
   * Gives up on HDR output when no frame has been rendered within the delay set in startHdr.
   */
  private final Runnable hdrTimeout = () -> stopHdr("output");
  /**
   * Incremented by each preview request and each stopHdr; a pending preview that finds a different
   * value discards its result.
   */
  private long hdrRequest;
  private int hdrStrength;
  private int hdrWidth;
  private int hdrHeight;
  private String hdrStatus = "off";
  /**
   * Frame serial at which the still is released. Long.MAX_VALUE means no release is pending, so
   * the frame listener's comparison never matches.
   */
  private volatile long stillUntil = Long.MAX_VALUE;
  /**
   * Starts paused because initialize pauses libmpv. It is refreshed by play, pause and every
   * snapshot, and it gates texture resizes.
   */
  private volatile boolean mediaPaused = true;
  private final Runnable releaseStill = this::releaseStill;
  /**
   * Ends a fullscreen motion as unsettled if nothing finishes it within 1600 ms, which reapplies
   * the page's last rectangle.
   */
  private final Runnable fullscreenWatchdog = () -> finishFullscreenMotion(false);
  /**
   * holdAbovePage keeps the layer above the page after a non-mini landing. holdReleasing marks
   * that a release is already scheduled, so bounds does not schedule two.
   */
  private boolean holdAbovePage;
  private boolean holdReleasing;
  private final Runnable releaseHold = () -> {
    holdReleasing = false;
    holdAbovePage = false;
    updateStack();
  };
  private boolean debugAbove;
  private ValueAnimator fullscreenAnimator;
  private Consumer<Boolean> fullscreenDone;
  private boolean fullscreenMotion;
  /**
   * Set when fullscreen motion starts while the window is already fullscreen. The layer is then
   * raised only when the window turns, not at once.
   */
  private boolean raiseOnTurn;
  private volatile boolean ambientEnabled;
  private volatile boolean ambientPending;
  private long ambientAt;
  /**
   * Serial of the last frame sent as ambient colours, so an unchanged frame is not captured twice.
   */
  private long ambientFrame = -1;
  private final NativeDecoderRecovery decoderRecovery = new NativeDecoderRecovery();
  private float radius;
  private boolean pip;
  /**
   * Minimum gap between ambient captures. It adapts to twice the last capture time, between 67 and
   * 200 ms.
   */
  private volatile long ambientInterval = 67;
  /**
   * miniAnimating spans a flight from its start rectangle to its landing. miniClosing spans the
   * dismiss animation until rebind clears it. While either is set, bounds and stack changes are
   * ignored.
   */
  private boolean miniAnimating;
  private boolean miniOverlay;
  private boolean miniOccluded;
  private boolean miniClosing;
  private ValueAnimator miniAnimator;
  final PlayerDeviceSession device;
  private volatile boolean glassEnabled;
  private boolean glassPending;
  private long glassAt;
  private long glassFrame = -1;
  private final Anime4KShaderManager shaders;
  private final Consumer<JSObject> emit;
  private boolean initialized;
  /**
   * True during the restore window after leaving mini mode. It keeps the layer above the page and
   * holds page rectangles back until endRestore.
   */
  private boolean restorePending;
  private boolean visibleForPip;
  /**
   * Cleared by hide and set again by rebind. While false, the layer is never raised above the page
   * and inline watch is off.
   */
  private boolean playbackAttached = true;
  /**
   * Ends the restore window and applies the last page rectangle that bounds held back during it.
   */
  private final Runnable endRestore = () -> {
    restorePending = false;
    if (!released && !miniAnimating && lastBounds != null) bounds(lastBounds);
  };
  NativeSurfacePlayer(
    Activity activity,
    WebView webView,
    String sessionId,
    Consumer<JSObject> emit
  ) {
    // The constructor needs a WebView that already has a parent, because the layer is inserted
    // into that parent.
    this.activity = activity;
    this.webView = webView;
    this.sessionId = sessionId;
    this.emit = emit;
    shaders = new Anime4KShaderManager(activity);
    device = new PlayerDeviceSession(activity);
    layer = new FrameLayout(activity);
    // Children are clipped so a scaled video or still cannot draw outside the layer.
    layer.setClipChildren(true);
    video = new NativeMpvView(activity, null);
    DisplayMetrics display = activity.getResources().getDisplayMetrics();
    textureEdge = Math.max(display.widthPixels, display.heightPixels);
    // Scale factors depend on the view's actual size, so the presentation is reapplied whenever a
    // layout changes that size.
    video.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> applyPresentation());
    video.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View v, Outline outline) {
        // radius is kept in unscaled view units by applyPresentation, so after scaling the corners
        // match presentationRadius on screen.
        outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
      }
    });
    video.setClipToOutline(true);
    // The first backing is the longer screen edge fitted to 16:9. resizeBacking replaces it once
    // real page rectangles arrive.
    int[] initial = NativeVideoGeometry.fit(textureEdge, textureEdge, displayAspect);
    layer.addView(video, new FrameLayout.LayoutParams(initial[0], initial[1]));
    still = new ImageView(activity);
    still.setScaleType(ImageView.ScaleType.FIT_XY);
    still.setVisibility(View.GONE);
    // Top-left pivot so that the scale grows from the corner that setTranslationX and
    // setTranslationY place at presentationX and presentationY.
    still.setPivotX(0);
    still.setPivotY(0);
    still.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View v, Outline outline) {
        // Like the video outline, the radius is divided by the smaller scale, with a floor of
        // 0.001 to avoid dividing by zero while the still is hidden.
        float scale = Math.max(0.001f, Math.min(v.getScaleX(), v.getScaleY()));
        outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), presentationRadius / scale);
      }
    });
    still.setClipToOutline(true);
    // Starts at 1x1 and hidden; holdStill gives it a real size before showing it.
    layer.addView(still, new FrameLayout.LayoutParams(1, 1));
    miniChrome = new NativeMiniChrome(activity);
    layer.addView(miniChrome, new FrameLayout.LayoutParams(-1, -1));
    ViewGroup parent = (ViewGroup) webView.getParent();
    // Inserted at the WebView's index, which puts the layer just below the page. The page is made
    // transparent next, so the video shows through it.
    parent.addView(layer, parent.indexOfChild(webView), new ViewGroup.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    ));
    webView.setBackgroundColor(Color.TRANSPARENT);
    // The worker thread must be started before its looper is used to build the worker handler.
    thread.start();
    worker = new Handler(thread.getLooper());
    // Runs once for each rendered frame. It asks for an ambient capture when one is enabled and
    // idle. Once the frame serial reaches stillUntil, it releases the still on main and resets
    // stillUntil so the release is posted once.
    video.setFrameListener(() -> {
      if (!released && ambientEnabled && !ambientPending) worker.post(this::captureAmbient);
      if (video.frameSerial() >= stillUntil) {
        stillUntil = Long.MAX_VALUE;
        main.post(releaseStill);
      }
    });
    layer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
      // In PiP the video fills the layer. Otherwise only window turns during fullscreen motion are
      // acted on.
      if (pip) { layoutPip(); return; }
      windowChanged(right - left, bottom - top, oldRight - oldLeft, oldBottom - oldTop);
    });
    if (activity instanceof MainActivity mainActivity) mainActivity.pictureInPicture().attach(this);
  }
  /**
   * Posted 180 ms after a size change, so a burst of changes leads to one resize. It is skipped
   * while paused, hidden, in PiP or during any motion; play and later bounds calls post it again.
   */
  private void resizeTexture() {
    if (released || pip || !visibleForPip || miniAnimating || fullscreenMotion || mediaPaused || miniClosing ||
      textureWidth < 1 || textureHeight < 1) return;
    resizeBacking();
  }
  /**
   * Changes the backing's layout size to textureWidth by textureHeight. A snapshot covers the
   * change until new frames have been rendered at the new size.
   */
  private void resizeBacking() {
    FrameLayout.LayoutParams target = (FrameLayout.LayoutParams) video.getLayoutParams();
    if (target.width == textureWidth && target.height == textureHeight) return;
    holdStill();
    video.setLayoutParams(new FrameLayout.LayoutParams(textureWidth, textureHeight));
    applyPresentation();
  }
  /**
   * Captures what is on screen at the presentation size, with the width capped at 1600 and the
   * height kept in proportion. For example, a 1920x1080 presentation is captured at 1600x900.
   */
  private void holdStill() {
    if (!video.isAvailable() || video.getAlpha() == 0 || presentationWidth < 2 || presentationHeight < 2) return;
    int captureWidth = Math.max(1, Math.round(Math.min(presentationWidth, 1600)));
    int captureHeight = Math.max(1, Math.round(captureWidth * presentationHeight / presentationWidth));
    Bitmap frame;
    try {
      frame = video.getBitmap(captureWidth, captureHeight);
    } catch (RuntimeException error) { return; }
    if (frame == null) return;
    Bitmap previous = stillFrame;
    stillFrame = frame;
    stillWidth = captureWidth;
    stillHeight = captureHeight;
    still.animate().cancel();
    still.setImageBitmap(frame);
    // The old bitmap is recycled only after the view has been given the new one, so the view never
    // draws a recycled bitmap.
    if (previous != null) previous.recycle();
    still.setLayoutParams(new FrameLayout.LayoutParams(captureWidth, captureHeight));
    still.setAlpha(1);
    still.setVisibility(View.VISIBLE);
    placeStill();
    // Released after four more rendered frames, or by the 450 ms fallback below if frames stop
    // arriving.
    stillUntil = video.frameSerial() + 4;
    Log.d("PlayerMotion", "hold still serial=" + video.frameSerial() + " size=" + textureWidth + "x" + textureHeight);
    main.removeCallbacks(releaseStill);
    main.postDelayed(releaseStill, 450);
  }
  /**
   * The still is laid out at its capture size and scaled to the presentation. A 1600-wide still
   * shown at 800 gets a scale of 0.5.
   */
  private void placeStill() {
    if (still.getVisibility() != View.VISIBLE) return;
    still.setScaleX(presentationWidth / stillWidth);
    still.setScaleY(presentationHeight / stillHeight);
    still.setTranslationX(presentationX);
    still.setTranslationY(presentationY);
    still.invalidateOutline();
  }
  /**
   * Fades the still out over 90 ms and then drops it. Cancelling the fallback first means only one
   * of the two release paths runs.
   */
  private void releaseStill() {
    Log.d("PlayerMotion", "release still serial=" + video.frameSerial() + " visible=" + (still.getVisibility() == View.VISIBLE));
    main.removeCallbacks(releaseStill);
    stillUntil = Long.MAX_VALUE;
    if (still.getVisibility() != View.VISIBLE) return;
    still.animate().alpha(0).setDuration(90).withEndAction(this::dropStill).start();
  }
  /**
   * Hides the still at once and recycles its bitmap. Motion code calls it before moving the video,
   * so a stale still never flies with it.
   */
  private void dropStill() {
    main.removeCallbacks(releaseStill);
    stillUntil = Long.MAX_VALUE;
    still.animate().cancel();
    still.setVisibility(View.GONE);
    still.setImageBitmap(null);
    if (stillFrame != null) { stillFrame.recycle(); stillFrame = null; }
  }
  /**
   * Reacts only during fullscreen motion and only when the orientation flips, comparing landscape
   * against portrait before and after. A resize that keeps the same orientation is left to the
   * running animation.
   */
  private void windowChanged(int width, int height, int oldWidth, int oldHeight) {
    if (!fullscreenMotion || released || pip || width < 1 || height < 1 ||
      oldWidth < 1 || oldHeight < 1 || width > height == oldWidth > oldHeight) return;
    ValueAnimator flying = fullscreenAnimator;
    // An in-flight animator targets the old window, so it is stopped and its callback gets false.
    if (flying != null) {
      fullscreenAnimator = null;
      flying.removeAllListeners();
      flying.removeAllUpdateListeners();
      flying.cancel();
      Consumer<Boolean> done = fullscreenDone;
      fullscreenDone = null;
      if (done != null) done.accept(false);
    }
    if (raiseOnTurn) {
      raiseOnTurn = false;
      layer.bringToFront();
    }
    int[] fit = NativeVideoGeometry.fit(width, height, displayAspect);
    long started = SystemClock.uptimeMillis();
    Log.d("PlayerMotion", "window turned " + width + "x" + height + " flying=" + (flying != null) + " paused=" + mediaPaused);
    // Centres the fitted video in the new window. If fit returns 1920x1080 for a 2400x1080 window,
    // x is (2400-1920)/2 = 240.
    present((width - fit[0]) / 2f, (height - fit[1]) / 2f, fit[0], fit[1], 0);
    // The backing is resized at once only while playing; a paused video keeps its old backing and
    // scales it.
    if (!mediaPaused) {
      textureWidth = fit[0];
      textureHeight = fit[1];
      main.removeCallbacks(resizeTexture);
      resizeBacking();
    }
    Log.d("PlayerMotion", "window turn handled in " + (SystemClock.uptimeMillis() - started) + "ms");
  }
  /**
   * Both callbacks run on the worker thread. Any failure, including an error inside libmpv setup,
   * reaches fail with one fixed message.
   */
  void initialize(Runnable ready, Consumer<String> fail) {
    worker.post(() -> {
      try {
        File files = new File(activity.getFilesDir(), "mpv");
        File cache = new File(activity.getCacheDir(), "mpv");
        if ((!files.isDirectory() && !files.mkdirs()) || (!cache.isDirectory() && !cache.mkdirs())) {
          throw new IllegalStateException("無法建立播放快取");
        }
        video.initialize(files.getAbsolutePath(), cache.getAbsolutePath());
        // The observer is added before initialized is set, and libmpv is paused until a load and
        // play arrive.
        MPVLib.addObserver(this);
        initialized = true;
        MPVLib.INSTANCE.setPropertyBoolean("pause", true);
        ready.run();
        // Polling starts only after a successful start, because the poll returns for good if it
        // runs before initialized is set.
        worker.post(poll);
      } catch (Throwable error) {
        fail.accept("原生播放引擎未能啟動");
      }
    });
  }
  void bounds(JSObject bounds) {
    // Page rectangles are dropped while the mini player is closing or after release. In PiP the
    // layer size alone decides the layout.
    if (miniClosing || released) return;
    if (pip) { layoutPip(); return; }
    if (miniAnimating || miniClosing) return;
    double viewportWidth = bounds.optDouble("viewportWidth", 1);
    double viewportHeight = bounds.optDouble("viewportHeight", 0);
    double ratio = bounds.optDouble("pixelRatio", 0);
    // A rectangle measured for a different viewport, as during a rotation, is ignored whenever a
    // pixel ratio is supplied.
    if (ratio > 0 && !NativeVideoGeometry.matchesViewport(
      viewportWidth,
      viewportHeight,
      ratio,
      webView.getWidth(),
      webView.getHeight()
    )) return;
    // Older sequenced rectangles are dropped. A sequence of 0 is always accepted, and an equal
    // sequence is applied again.
    long sequence = bounds.optLong("boundsSequence", 0);
    if (sequence > 0 && sequence < boundsSequence) return;
    boundsSequence = sequence;
    lastBounds = bounds;
    boolean nativeMini = bounds.optBoolean("mini", false);
    // Leaving mini mode without a flight opens the restore window. Each such call restarts the 1.5
    // s timer.
    if (wasMini && !nativeMini && !bounds.optBoolean("miniFlight", false)) {
      restorePending = true;
      main.removeCallbacks(endRestore);
      main.postDelayed(endRestore, RESTORE_WINDOW_MS);
    }
    wasMini = nativeMini;
    device.miniPlayer(nativeMini);
    PlayerWindowController.of(activity).setInlineWatch(playbackAttached && !bounds.optBoolean("mini", false));
    miniOverlay = bounds.optBoolean("mini", false) && bounds.optBoolean("miniOverlay", false);
    miniOccluded = miniOverlay && bounds.optBoolean("miniOccluded", false);
    visibleForPip = bounds.optBoolean("visible", true);
    // Ambient and glass capture are off during fullscreen motion and, for ambient, during page
    // motion too; glass also needs the video to be visible.
    ambientEnabled = !fullscreenMotion && bounds.optBoolean("ambient", false) &&
      visibleForPip && !bounds.optBoolean("motion", false);
    glassEnabled = !fullscreenMotion && bounds.optBoolean("glass", false) && visibleForPip;
    // Without a pixel ratio, it is derived from the view width over the CSS viewport width, for
    // example 1080 / 360 = 3.
    float pixelRatio = ratio > 0 ? (float) ratio : (float) (webView.getWidth() / Math.max(1, viewportWidth));
    int pixelWidth = Math.max(1, (int) Math.round(bounds.optDouble("width", 0) * pixelRatio));
    int pixelHeight = Math.max(1, (int) Math.round(bounds.optDouble("height", 0) * pixelRatio));
    int[] fit = NativeVideoGeometry.fit(pixelWidth, pixelHeight, displayAspect);
    // Page offset plus the CSS position in pixels, plus half the slack between the page box and
    // the fitted video, which centres the video in the box.
    float x = webView.getLeft() + (float) bounds.optDouble("x", 0) * pixelRatio + (pixelWidth - fit[0]) / 2f;
    float y = webView.getTop() + (float) bounds.optDouble("y", 0) * pixelRatio + (pixelHeight - fit[1]) / 2f;
    // During fullscreen motion the animator owns the presentation. The flags above are still
    // updated, but nothing is moved.
    if (fullscreenMotion) return;
    // The restore window holds the video in place unless this rectangle belongs to a flight.
    boolean holding = restorePending && !bounds.optBoolean("miniFlight", false);
    // Keep a freshly landed mini player in place until the page matches it,
    // the user touches it or the hold runs out.
    if (miniOverlay && miniHoldUntil > 0) {
      boolean landed = Math.abs(x - miniLanding[0]) < 2 && Math.abs(y - miniLanding[1]) < 2 &&
        Math.abs(fit[0] - miniLanding[2]) < 2 && Math.abs(fit[1] - miniLanding[3]) < 2;
      if (landed || touchedAt >= miniLandedAt || SystemClock.uptimeMillis() >= miniHoldUntil) miniHoldUntil = 0;
      else holding = true;
    }
    // A mini overlay always uses 14 CSS pixels of corner radius, whatever radius the page sends.
    if (!holding) present(x, y, fit[0], fit[1], (float) (miniOverlay ? 14 : bounds.optDouble("radius", 0)) * pixelRatio);
    // No backing resize while in mini overlay, in motion or holding. Otherwise, a changed fit
    // schedules one 180 ms later, replacing any earlier schedule.
    if (miniOverlay || bounds.optBoolean("motion", false) || (restorePending && !bounds.optBoolean("miniFlight", false))) {
      main.removeCallbacks(resizeTexture);
    } else if (textureWidth != fit[0] || textureHeight != fit[1] ||
      video.getLayoutParams().width != fit[0] || video.getLayoutParams().height != fit[1]) {
      textureWidth = fit[0];
      textureHeight = fit[1];
      main.removeCallbacks(resizeTexture);
      main.postDelayed(resizeTexture, 180);
    }
    // The page background is made transparent again now and on the next frame, in case the page
    // reset it.
    webView.setBackgroundColor(Color.TRANSPARENT);
    webView.postOnAnimation(() -> { if (!released) webView.setBackgroundColor(Color.TRANSPARENT); });
    // Hidden or occluded video is made invisible but keeps playing and keeps its position.
    video.setAlpha(bounds.optBoolean("visible", true) && !miniOccluded ? 1 : 0);
    chromeScale = pixelRatio;
    // While the landing hold lasts, the chrome stays on the landing rectangle instead of the
    // page's rectangle.
    if (!holding) miniChrome.bounds(x, y, fit[0], fit[1], pixelRatio);
    else if (miniHoldUntil > 0) miniChrome.bounds(miniLanding[0], miniLanding[1], miniLanding[2], miniLanding[3], pixelRatio);
    // After a landing, the hold is released two animation frames after the first non-motion
    // rectangle, giving the page time to draw its own state.
    if (holdAbovePage && !holdReleasing && !bounds.optBoolean("motion", false)) {
      holdReleasing = true;
      webView.postOnAnimation(() -> webView.postOnAnimation(() -> {
        if (!holdAbovePage) return;
        main.removeCallbacks(releaseHold);
        releaseHold.run();
      }));
    }
    updateStack();
    if (activity instanceof MainActivity mainActivity) mainActivity.pictureInPicture().boundsChanged();
  }
  /**
   * Must run before any fullscreen flight. It ends an older flight as completed, stops HDR and
   * captures, drops the still, hides the chrome and arms the 1600 ms watchdog.
   */
  void prepareFullscreenMotion() {
    if (released || pip || miniClosing || !visibleForPip) return;
    stopHdr("off");
    ValueAnimator stale = fullscreenAnimator;
    if (stale != null) {
      stale.removeAllListeners();
      stale.cancel();
      fullscreenAnimator = null;
      Consumer<Boolean> done = fullscreenDone;
      fullscreenDone = null;
      if (done != null) done.accept(true);
    }
    fullscreenMotion = true;
    ambientEnabled = false;
    glassEnabled = false;
    main.removeCallbacks(resizeTexture);
    dropStill();
    // When already fullscreen, raising waits for the window turn, so the layer is not brought
    // forward over the page before the window changes.
    if (PlayerWindowController.of(activity).isFullscreen()) raiseOnTurn = true;
    else {
      raiseOnTurn = false;
      layer.bringToFront();
    }
    miniChrome.hideNow();
    main.removeCallbacks(fullscreenWatchdog);
    main.postDelayed(fullscreenWatchdog, 1600);
  }
  /**
   * done receives false when the request does not match the current viewport, when in PiP, when
   * released or while a rotation is pending.
   */
  void animateFullscreen(JSObject request, Consumer<Boolean> done) {
    double ratio = request.optDouble("pixelRatio", 1);
    if (released || pip || !NativeVideoGeometry.matchesViewport(
      request.optDouble("viewportWidth", 0),
      request.optDouble("viewportHeight", 0),
      ratio,
      webView.getWidth(),
      webView.getHeight()
    )) { done.accept(false); return; }
    prepareFullscreenMotion();
    if (!fullscreenMotion) { done.accept(false); return; }
    if (PlayerWindowController.of(activity).rotationPending()) { done.accept(false); return; }
    float scale = (float) ratio;
    int width = Math.max(1, (int) Math.round(request.optDouble("width", 0) * scale));
    int height = Math.max(1, (int) Math.round(request.optDouble("height", 0) * scale));
    int[] fit = NativeVideoGeometry.fit(width, height, displayAspect);
    // The flight starts from where the video is now. If the current radius is 0, it starts from
    // the page's fromRadius instead.
    float[] from = new float[] { presentationX, presentationY, presentationWidth, presentationHeight, presentationRadius };
    if (from[4] <= 0) from[4] = (float) request.optDouble("fromRadius", 0) * scale;
    float[] to = new float[] {
      webView.getLeft() + (float) request.optDouble("x", 0) * scale + (width - fit[0]) / 2f,
      webView.getTop() + (float) request.optDouble("y", 0) * scale + (height - fit[1]) / 2f,
      fit[0], fit[1], (float) request.optDouble("radius", 0) * scale
    };
    fullscreenDone = done;
    // When the total change of position and size is under 2 pixels, the video snaps to the target
    // and finishes without animating.
    float distance = Math.abs(from[0] - to[0]) + Math.abs(from[1] - to[1]) +
      Math.abs(from[2] - to[2]) + Math.abs(from[3] - to[3]);
    if (distance < 2) {
      present(to[0], to[1], to[2], to[3], to[4]);
      finishFullscreenMotion(true);
      return;
    }
    ValueAnimator flight = ValueAnimator.ofFloat(0, 1);
    fullscreenAnimator = flight;
    // The requested duration is clamped to 0..500 ms and defaults to 420.
    flight.setDuration(Math.max(0, Math.min(500, request.optLong("duration", 420))));
    flight.setInterpolator(new PathInterpolator(0.22f, 1, 0.36f, 1));
    flight.addUpdateListener(animation -> {
      float[] frame = NativeVideoGeometry.interpolate(
        from,
        to,
        displayAspect,
        (float) animation.getAnimatedValue()
      );
      present(frame[0], frame[1], frame[2], frame[3], frame[4]);
    });
    flight.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        // The identity check keeps an animator that was replaced or cancelled from finishing the
        // newer motion.
        if (fullscreenAnimator != flight) return;
        present(to[0], to[1], to[2], to[3], to[4]);
        finishFullscreenMotion(true);
      }
    });
    main.removeCallbacks(fullscreenWatchdog);
    main.postDelayed(fullscreenWatchdog, 1600);
    flight.start();
  }
  /**
   * Can be called repeatedly. done always receives true here, while settled only decides whether
   * the last page rectangle is applied again with motion cleared.
   */
  private void finishFullscreenMotion(boolean settled) {
    if (fullscreenMotion) Log.d(
      "PlayerMotion",
      "finish fullscreen completed=" + settled + " serial=" + video.frameSerial()
    );
    main.removeCallbacks(fullscreenWatchdog);
    ValueAnimator active = fullscreenAnimator;
    if (active != null) {
      active.removeAllListeners();
      active.cancel();
      fullscreenAnimator = null;
    }
    fullscreenMotion = false;
    raiseOnTurn = false;
    Consumer<Boolean> done = fullscreenDone;
    fullscreenDone = null;
    // The stack is restored before done runs, so the callback sees the layer in its final place.
    updateStack();
    if (done != null) done.accept(true);
    if (!settled && !released && !pip && lastBounds != null) {
      lastBounds.put("motion", false);
      bounds(lastBounds);
    }
  }
  /**
   * finish runs exactly once: at once on every early return, when the flight lands, or when a
   * later call cancels the flight.
   */
  void animateBounds(JSObject request, Runnable finish) {
    finishFullscreenMotion(true);
    cancelMiniAnimation();
    dropStill();
    if (released || pip || video.getWidth() <= 0) { finish.run(); return; }
    JSONObject from = request.optJSONObject("from");
    JSONObject to = request.optJSONObject("to");
    if (from == null || to == null) { finish.run(); return; }
    float ratio = (float) request.optDouble("pixelRatio", 1);
    if (!NativeVideoGeometry.matchesViewport(
      request.optDouble("viewportWidth", 0),
      request.optDouble("viewportHeight", 0),
      ratio,
      webView.getWidth(),
      webView.getHeight()
    )) { finish.run(); return; }
    // The landing rectangle is applied through bounds first, so that backing size, flags and
    // chrome come from one path. The flight's end is then read back from the presentation fields.
    JSObject landing = new JSObject();
    for (String key : new String[] { "viewportWidth", "viewportHeight", "pixelRatio", "mini", "miniOverlay" }) {
      landing.put(key, request.opt(key));
    }
    for (String key : new String[] { "x", "y", "width", "height", "radius" }) {
      landing.put(key, to.optDouble(key, 0));
    }
    landing.put("visible", true);
    landing.put("ambient", false);
    landing.put("glass", false);
    landing.put("miniFlight", true);
    // This must run before miniAnimating is set, because bounds ignores rectangles while a mini
    // flight is running. miniFlight keeps it from opening a restore window.
    bounds(landing);
    // Clears any restore window left from an earlier exit, since the flight now decides the
    // position.
    restorePending = false;
    main.removeCallbacks(endRestore);
    float[] end = new float[] { presentationX, presentationY, presentationWidth, presentationHeight, presentationRadius };
    // The start rectangle is fitted and centred the same way as bounds does, with a default radius
    // of 14 CSS pixels.
    int[] startFit = NativeVideoGeometry.fit(
      Math.max(1, (int) Math.round(from.optDouble("width") * ratio)),
      Math.max(1, (int) Math.round(from.optDouble("height") * ratio)),
      displayAspect
    );
    float[] start = new float[] {
      webView.getLeft() + (float) from.optDouble("x") * ratio +
        ((float) from.optDouble("width") * ratio - startFit[0]) / 2f,
      webView.getTop() + (float) from.optDouble("y") * ratio +
        ((float) from.optDouble("height") * ratio - startFit[1]) / 2f,
      startFit[0], startFit[1], (float) from.optDouble("radius", 14) * ratio
    };
    boolean mini = request.optBoolean("mini", false);
    NativeMotionProfile motion = NativeMotionProfile.SHARED;
    long startedAt = request.optLong("startedAt", 0);
    long requestedDuration = request.optLong("duration", 360);
    long animationDuration = motion.duration(requestedDuration, mini);
    long lag = motion.lag(startedAt, System.currentTimeMillis(), animationDuration);
    boolean syncStart = request.optBoolean("syncStart", false);
    // lag is how far the flight should already be, given when the page started it. A synced start
    // waits for the page instead, so it starts from zero.
    long syncedLag = syncStart ? 0 : lag;
    // Jump to the starting rectangle before the flight begins.
    present(start[0], start[1], start[2], start[3], start[4]);
    miniAnimating = true;
    ambientEnabled = false;
    glassEnabled = false;
    Log.d("PlayerMotion", "mini flight start epoch=" + System.currentTimeMillis() + " mini=" + mini + " lag=" + syncedLag + " dur=" + animationDuration);
    layer.bringToFront();
    miniChrome.hideNow();
    float[] curve = motion.curve();
    ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
    miniAnimator = animator;
    animator.setDuration(animationDuration);
    animator.setInterpolator(new PathInterpolator(curve[0], curve[1], curve[2], curve[3]));
    animator.addUpdateListener(animation -> {
      float[] frame = NativeVideoGeometry.interpolate(start, end, displayAspect, (float) animation.getAnimatedValue());
      present(frame[0], frame[1], frame[2], frame[3], frame[4]);
    });
    finishMiniAnimation = () -> {
      Log.d("PlayerMotion", "mini flight end epoch=" + System.currentTimeMillis());
      miniAnimating = false;
      finishMiniAnimation = null;
      if (miniAnimator == animator) miniAnimator = null;
      present(end[0], end[1], end[2], end[3], end[4]);
      if (miniOverlay) {
        miniLanding[0] = end[0];
        miniLanding[1] = end[1];
        miniLanding[2] = end[2];
        miniLanding[3] = end[3];
        miniLandedAt = SystemClock.uptimeMillis();
        miniHoldUntil = miniLandedAt + MINI_LANDING_HOLD_MS;
        miniChrome.bounds(end[0], end[1], end[2], end[3], chromeScale);
      } else miniHoldUntil = 0;
      if (!miniOverlay && !pip && !released) {
        holdAbovePage = true;
        holdReleasing = false;
        main.removeCallbacks(releaseHold);
        main.postDelayed(releaseHold, SETTLE_FALLBACK_MS);
      }
      updateStack();
      FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) video.getLayoutParams();
      if (textureWidth > 0 && textureHeight > 0 &&
        (layout.width != textureWidth || layout.height != textureHeight)) {
        main.removeCallbacks(resizeTexture);
        main.postDelayed(resizeTexture, 180);
      }
      if (activity instanceof MainActivity mainActivity) mainActivity.pictureInPicture().boundsChanged();
      finish.run();
    };
    // startedFrame holds the last frame time and the elapsed flight time, which starts at
    // syncedLag. With frames at 0, 16 and 250 ms, elapsed grows by 0, 16 and then only 34.
    long[] startedFrame = new long[] { -1, syncedLag };
    boolean[] started = new boolean[] { false };
    long duration = Math.max(0, animationDuration);
    Choreographer.FrameCallback step = new Choreographer.FrameCallback() {
      @Override public void doFrame(long nanos) {
        // A flight that was replaced or cancelled stops posting frames.
        if (miniAnimator != animator || released) return;
        long now = nanos / 1_000_000;
        if (startedFrame[0] >= 0) {
          startedFrame[1] += Math.min(Math.max(0, now - startedFrame[0]), FLIGHT_MAX_STEP_MS);
        }
        startedFrame[0] = now;
        animator.setCurrentPlayTime(Math.min(startedFrame[1], duration));
        // Landing runs through finishMiniAnimation, which clears itself, so a cancel and the last
        // frame cannot both land.
        if (startedFrame[1] >= duration) {
          if (finishMiniAnimation != null) finishMiniAnimation.run();
        } else Choreographer.getInstance().postFrameCallback(this);
      }
    };
    // Guards against starting twice when the page callback and the timeout race.
    Runnable begin = () -> {
      if (started[0]) return;
      started[0] = true;
      Choreographer.getInstance().postFrameCallback(step);
    };
    // A synced flight waits until the page has drawn its matching state, or until the timeout, so
    // native and page motion start together.
    if (syncStart) {
      long sequence = ++visualRequest;
      long requestedAt = SystemClock.uptimeMillis();
      Runnable timeout = () -> {
        if (pendingFlightStart == null || miniAnimator != animator || started[0]) return;
        pendingFlightStart = null;
        Log.d("PlayerMotion", "mini flight begins without the page");
        // Only a mini overlay flight that starts without the page leaves a ghost at the start
        // rectangle.
        if (mini && miniOverlay) leaveGhost(start);
        begin.run();
      };
      Runnable pageReady = () -> {
        if (pendingFlightStart == null || miniAnimator != animator || started[0]) return;
        main.removeCallbacks(timeout);
        pendingFlightStart = null;
        Log.d("PlayerMotion", "mini flight begins after " + (SystemClock.uptimeMillis() - requestedAt) + "ms");
        begin.run();
      };
      // Start once the page has drawn its next state, or after a timeout.
      pendingFlightStart = timeout;
      main.postDelayed(timeout, mini ? SYNC_START_MINI_TIMEOUT_MS : SYNC_START_TIMEOUT_MS);
      webView.postVisualStateCallback(sequence, new WebView.VisualStateCallback() {
        @Override public void onComplete(long callbackSequence) {
          if (callbackSequence == visualRequest) pageReady.run();
        }
      });
      return;
    }
    if (mini && miniOverlay) leaveGhost(start);
    begin.run();
  }
  /**
   * Takes a 48-pixel-wide snapshot with its height in proportion, so a 640x360 start gives 48x27.
   * It is placed below every other child at the start rectangle and removed, with its bitmap
   * recycled, after the fade.
   */
  private void leaveGhost(float[] start) {
    if (!video.isAvailable() || start[2] < 2 || start[3] < 2) return;
    Bitmap ghost;
    try {
      ghost = video.getBitmap(48, Math.max(1, Math.round(start[3] * 48 / start[2])));
    } catch (RuntimeException error) { return; }
    if (ghost == null) return;
    ImageView view = new ImageView(activity);
    view.setImageBitmap(ghost);
    view.setScaleType(ImageView.ScaleType.FIT_XY);
    float ghostRadius = start[4];
    view.setOutlineProvider(new ViewOutlineProvider() {
      @Override public void getOutline(View target, Outline outline) {
        outline.setRoundRect(0, 0, target.getWidth(), target.getHeight(), ghostRadius);
      }
    });
    view.setClipToOutline(true);
    layer.addView(view, 0, new FrameLayout.LayoutParams(Math.max(1, Math.round(start[2])), Math.max(1, Math.round(start[3]))));
    view.setTranslationX(start[0]);
    view.setTranslationY(start[1]);
    view.setAlpha(0.85f);
    view.animate().alpha(0).setDuration(GHOST_FADE_MS).setInterpolator(new PathInterpolator(0.30f, 0, 0.20f, 1))
      .withEndAction(() -> {
        layer.removeView(view);
        view.setImageDrawable(null);
        ghost.recycle();
      }).start();
  }
  /**
   * Pauses playback in all cases. The closing animation runs only for a visible mini overlay whose
   * frame can be captured; otherwise finish runs at once.
   */
  void dismissMini(String action, Runnable finish) {
    cancelMiniAnimation();
    pauseForBackground();
    if (released || !miniOverlay || !video.isAvailable()) { finish.run(); return; }
    Bitmap frame;
    try {
      // A 640-pixel-wide frame with the height kept at the presentation's aspect.
      frame = video.getBitmap(640, Math.max(1, Math.round(presentationHeight * 640 / presentationWidth)));
    } catch (RuntimeException error) { finish.run(); return; }
    if (frame == null) { finish.run(); return; }
    // miniClosing blocks bounds and stack changes until rebind clears it, so the page cannot move
    // the hidden video during the close.
    miniClosing = true;
    video.setAlpha(0);
    miniChrome.hideNow();
    MiniDismissAnimation.start((ViewGroup) webView.getParent(), frame, presentationX, presentationY,
      presentationWidth, presentationHeight, presentationRadius, action, finish);
  }
  /**
   * Decides whether the layer or the page is in front. Nothing moves during flights or closing,
   * because the animations set the order themselves.
   */
  private void updateStack() {
    if (miniAnimating || fullscreenMotion || miniClosing) return;
    ViewGroup parent = (ViewGroup) webView.getParent();
    boolean above = parent.indexOfChild(layer) > parent.indexOfChild(webView);
    if (above != debugAbove) {
      debugAbove = above;
    }
    // After a landing or during a restore window, the layer stays above the page and the chrome is
    // hidden.
    if ((holdAbovePage || restorePending) && !pip && playbackAttached) {
      ViewGroup hostParent = (ViewGroup) webView.getParent();
      if (hostParent.indexOfChild(layer) < hostParent.indexOfChild(webView)) layer.bringToFront();
      miniChrome.hideNow();
      return;
    }
    // Only an attached mini overlay outside PiP sits above the page. Otherwise the page is raised
    // and the video shows through its transparent background.
    boolean promotedMini = miniOverlay && !pip && playbackAttached;
    ViewGroup hostParent = (ViewGroup) webView.getParent();
    if (promotedMini) {
      if (hostParent.indexOfChild(layer) < hostParent.indexOfChild(webView)) layer.bringToFront();
    } else if (hostParent.indexOfChild(webView) < hostParent.indexOfChild(layer)) {
      Log.d("PlayerMotion", "video below page epoch=" + System.currentTimeMillis() + " hold=" + holdAbovePage);
      webView.bringToFront();
    }
    // The chrome appears only when the promoted mini is visible and not occluded.
    miniChrome.reveal(promotedMini && visibleForPip && !miniOccluded);
  }
  private void dropHold() {
    main.removeCallbacks(releaseHold);
    holdReleasing = false;
    holdAbovePage = false;
  }
  /**
   * With no flight running, only the landing hold is dropped. Otherwise the flight's landing code
   * runs at once, so the video lands at its end rectangle and the caller's finish still runs.
   */
  private void cancelMiniAnimation() {
    if (!miniAnimating) { dropHold(); return; }
    ValueAnimator active = miniAnimator;
    miniAnimator = null;
    Runnable pending = pendingFlightStart;
    if (pending != null) {
      main.removeCallbacks(pending);
      pendingFlightStart = null;
    }
    if (active != null) {
      active.removeAllListeners();
      active.removeAllUpdateListeners();
      active.cancel();
    }
    Runnable finish = finishMiniAnimation;
    if (finish != null) finish.run();
    dropHold();
  }
  /**
   * Records the target rectangle and refits the current backing to the latest aspect. The backing
   * keeps its size class and only its shape follows the video.
   */
  private void present(float x, float y, float width, float height, float cornerRadius) {
    presentationX = x;
    presentationY = y;
    presentationWidth = width;
    presentationHeight = height;
    presentationRadius = cornerRadius;
    int currentLogicalWidth = video.getLayoutParams().width;
    int currentLogicalHeight = video.getLayoutParams().height;
    int[] fit = NativeVideoGeometry.fit(currentLogicalWidth, currentLogicalHeight, displayAspect);
    FrameLayout.LayoutParams currentLayout = (FrameLayout.LayoutParams) video.getLayoutParams();
    if (currentLayout.width != fit[0] || currentLayout.height != fit[1]) {
      video.setLayoutParams(new FrameLayout.LayoutParams(fit[0], fit[1]));
    }
    applyPresentation();
  }
  /**
   * Does nothing until the view has a size; the layout listener calls it again once it does.
   */
  private void applyPresentation() {
    if (video.getWidth() <= 0 || video.getHeight() <= 0) return;
    // Scale is the presentation size over the actual view size, so a 1920-wide view shown at 960
    // gets 0.5. The translation subtracts the layout position because the pivot is the top-left
    // corner.
    float sx = presentationWidth / video.getWidth();
    float sy = presentationHeight / video.getHeight();
    video.setPivotX(0);
    video.setPivotY(0);
    video.setScaleX(sx);
    video.setScaleY(sy);
    video.setTranslationX(presentationX - video.getLeft());
    video.setTranslationY(presentationY - video.getTop());
    // A 24-pixel on-screen radius at a scale of 0.5 becomes 48 in view units, which scaling brings
    // back to 24. The outline is invalidated only when the value changes.
    float nextRadius = presentationRadius / Math.max(0.001f, Math.min(sx, sy));
    if (radius != nextRadius) {
      radius = nextRadius;
      video.invalidateOutline();
    }
    placeStill();
    placeHdr();
  }
  /**
   * The HDR output is laid out at the presentation size without scaling. Its input and libmpv's
   * HDR size change only when the rounded size changes.
   */
  private void placeHdr() {
    NativeHdrOutput active = hdrOutput;
    if (active == null) return;
    int width = Math.max(1, Math.round(presentationWidth));
    int height = Math.max(1, Math.round(presentationHeight));
    FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) active.getLayoutParams();
    if (layout.width != width || layout.height != height) {
      active.setLayoutParams(new FrameLayout.LayoutParams(width, height));
    }
    active.setTranslationX(presentationX);
    active.setTranslationY(presentationY);
    if (width != hdrWidth || height != hdrHeight) {
      hdrWidth = width;
      hdrHeight = height;
      active.resizeInput(width, height);
      worker.post(() -> {
        if (hdrOutput == active && !released) video.hdrSize(width, height);
      });
    }
  }
  /**
   * Reports "display" when HDR is unsupported and "fullscreen" when the window is not fullscreen
   * or in PiP; otherwise it reports the current status.
   */
  JSObject hdrState() {
    String status = NativeHdrOutput.supported(activity) ? (!PlayerWindowController.of(activity).isFullscreen() || pip ? "fullscreen" : hdrStatus) : "display";
    return new JSObject().put("strength", hdrStrength).put("status", status);
  }
  /**
   * completion always runs on main. A strength of 0 stops HDR. When unsupported, not fullscreen,
   * in PiP or during motion, only the state is reported.
   */
  void hdrPreview(int value, Consumer<JSObject> completion) {
    int strength = Math.max(0, Math.min(100, value));
    if (strength == 0) { stopHdr("off"); completion.accept(hdrState()); return; }
    if (!NativeHdrOutput.supported(activity) ||
      !PlayerWindowController.of(activity).isFullscreen() || pip || fullscreenMotion) {
      completion.accept(hdrState());
      return;
    }
    NativeHdrOutput active = hdrOutput;
    // A running or loading preview only takes the new strength.
    if (active != null) { hdrStrength = strength; active.setStrength(strength); completion.accept(hdrState()); return; }
    if ("loading".equals(hdrStatus)) { hdrStrength = strength; completion.accept(hdrState()); return; }
    hdrStatus = "loading";
    hdrStrength = strength;
    long request = ++hdrRequest;
    String id = mediaId;
    worker.post(() -> {
      // The gamma is read on the worker, where libmpv calls belong. The decision is made on main
      // and discarded if another request, a stop or another media has come in meanwhile.
      String gamma = loaded ? MPVLib.INSTANCE.getPropertyString("video-params/gamma") : null;
      main.post(() -> {
        if (released || hdrRequest != request || !id.equals(mediaId)) { completion.accept(hdrState()); return; }
        // A null gamma, meaning the video has not loaded, gives "wait"; a gamma that is not SDR
        // gives "source".
        if (!isHdrPreviewSdr(gamma)) stopHdr(gamma == null ? "wait" : "source");
        else startHdr(id);
        completion.accept(hdrState());
      });
    });
  }
  /**
   * Only these gamma names count as SDR; any other value, including null, stops or blocks the
   * preview.
   */
  private static boolean isHdrPreviewSdr(String gamma) {
    return gamma != null && gamma.matches("bt[.]1886|bt[.]709|srgb|gamma2[.][24]");
  }
  /**
   * Builds the HDR output at the presentation size, invisible until its first frame. The listener
   * hands its input surface to libmpv on the worker and stops HDR if libmpv refuses it or throws.
   */
  private void startHdr(String id) {
    int width = Math.max(1, Math.round(presentationWidth));
    int height = Math.max(1, Math.round(presentationHeight));
    NativeHdrOutput created = new NativeHdrOutput(activity, width, height,
      hdrStrength, new NativeHdrOutput.Listener() {
        @Override public void inputReady(Surface input) {
          NativeHdrOutput output = hdrOutput;
          int targetWidth = hdrWidth;
          int targetHeight = hdrHeight;
          worker.post(() -> {
            // The surface is handed over only if this output is still current for the same media.
            if (released || output != hdrOutput || !id.equals(mediaId)) return;
            boolean assigned;
            try {
              assigned = video.useHdrSurface(input, targetWidth, targetHeight);
            } catch (RuntimeException error) {
              // Fall back to the normal output if libmpv cannot use the surface.
              main.post(() -> { if (output == hdrOutput) stopHdr("output"); });
              return;
            }
            // A refusal without an exception also ends the preview with status "output".
            if (!assigned) main.post(() -> { if (output == hdrOutput) stopHdr("output"); });
          });
        }
        @Override public void rendered() {
          if (hdrOutput == null || released) return;
          // The first HDR frame is out: reveal the output.
          main.removeCallbacks(hdrTimeout);
          hdrStatus = "active";
          hdrOutput.setAlpha(1);
        }
        @Override public void framePresented() {
          video.framePresented();
        }
        @Override public void failed() { stopHdr("output"); }
      });
    hdrOutput = created;
    created.setAlpha(0);
    // Index 1 places the output just above the first child of the layer, and placeHdr then moves
    // it to the presentation.
    layer.addView(created, 1, new FrameLayout.LayoutParams(width, height));
    placeHdr();
    // Give up on HDR output if no frame is rendered in time.
    main.postDelayed(hdrTimeout, 6000);
  }
  /**
   * Bumps hdrRequest so pending previews are dropped, and resets strength to 0. libmpv is switched
   * back off the HDR surface on the worker before the view is closed and removed on main. A switch
   * that throws is ignored, and the finally clause ensures removal.
   */
  void stopHdr(String status) {
    hdrRequest += 1;
    main.removeCallbacks(hdrTimeout);
    NativeHdrOutput active = hdrOutput;
    hdrOutput = null;
    hdrStrength = 0;
    hdrStatus = status;
    if (active == null) return;
    active.setAlpha(0);
    // The surface is switched back using the video view's current size, with a minimum of 1 pixel
    // per side.
    int width = Math.max(1, video.getWidth());
    int height = Math.max(1, video.getHeight());
    worker.post(() -> {
      try { if (initialized) video.useHdrSurface(null, width, height); }
      catch (RuntimeException ignored) {}
      finally { main.post(() -> { active.close(); layer.removeView(active); }); }
    });
  }
  /**
   * Runs on the worker. success or failure is called there exactly once, except for load, whose
   * result comes from the handoff later.
   */
  void command(String command, JSObject payload, Consumer<JSObject> success, Consumer<String> failure) {
    worker.post(() -> {
      if (released || !initialized) { failure.accept("播放器已關閉"); return; }
      try {
        String targetMediaId = payload.optString("mediaId", "");
        // Commands other than load and stop that name a different media are answered with an empty
        // object and otherwise ignored.
        if (!command.equals("load") && !command.equals("stop") && !targetMediaId.isEmpty() && !targetMediaId.equals(mediaId)) {
          success.accept(new JSObject());
          return;
        }
        switch (command) {
          case "load" -> {
            String nextUrl = payload.optString("url", "");
            Uri parsed = Uri.parse(nextUrl);
            String scheme = parsed.getScheme();
            // Only http or https addresses with a host are played; anything else fails the
            // command.
            if (!"https".equals(scheme) && !"http".equals(scheme) || parsed.getHost() == null) {
              throw new IllegalArgumentException("不支援嘅影片網址");
            }
            // The new generation makes events and queued work from the previous file stale before
            // any state is reset.
            long nextGeneration = ++mediaGeneration;
            decoderRecovery.reset();
            mediaId = targetMediaId;
            url = nextUrl;
            loaded = false;
            loadPending = true;
            loadStarted = false;
            failedIdleAt = -1;
            mediaError = null;
            // Shaders are turned off for every new file.
            applyMode("off");
            MPVLib.INSTANCE.setPropertyBoolean("pause", true);
            MPVLib.INSTANCE.setPropertyString("user-agent", DEFAULT_USER_AGENT);
            MPVLib.INSTANCE.setPropertyString("referrer", "");
            configureCookies(nextUrl, parsed);
            // Stop the previous file, wait until libmpv reports idle, then load the new one.
            NativeLoadHandoff.replace(
              new NativeLoadHandoff.Engine() {
                public void stop() { video.stopPlayback(); }
                public boolean idle() { return flag("idle-active", false); }
                public void load() {
                  loadPending = false;
                  video.playWhenSurfaceReady(nextUrl);
                }
              },
              new NativeLoadHandoff.Clock() {
                public long now() { return SystemClock.uptimeMillis(); }
                public void later(Runnable runnable) { worker.postDelayed(runnable, 30); }
              },
              () -> !released && nextGeneration == mediaGeneration,
              () -> success.accept(nextGeneration == mediaGeneration ? snapshot() : new JSObject()),
              () -> { loadPending = false; failure.accept("舊集未能完成關閉，請重新連接"); }
            );
          }
          // Starting playback also schedules the backing resize, which is skipped while paused.
          case "play" -> { mediaPaused = false; MPVLib.INSTANCE.setPropertyBoolean("pause", false); main.postDelayed(resizeTexture, 180); success.accept(snapshot()); }
          case "pause" -> { mediaPaused = true; MPVLib.INSTANCE.setPropertyBoolean("pause", true); success.accept(snapshot()); }
          case "stop" -> {
            // A stop for another media leaves playback alone; unlike other commands, it still
            // returns a full snapshot.
            if (!targetMediaId.isEmpty() && !targetMediaId.equals(mediaId)) { success.accept(snapshot()); return; }
            mediaGeneration += 1;
            loaded = false;
            loadStarted = false;
            loadPending = false;
            mediaError = null;
            mediaId = "";
            url = "";
            applyMode("off");
            // The session cookie file is removed with the media.
            new File(activity.getCacheDir(), "player-session-cookies.txt").delete();
            MPVLib.INSTANCE.setPropertyBoolean("pause", true);
            video.stopPlayback();
            success.accept(snapshot());
          }
          case "seek" -> {
            // A seek resets the HDR preview's sampling for the new position.
            NativeHdrOutput activePreview = hdrOutput;
            if (activePreview != null) activePreview.resetSample();
            MPVLib.INSTANCE.command("seek", String.valueOf(Math.max(0, payload.optDouble("value", 0))), "absolute+exact");
            success.accept(snapshot());
          }
          case "preview" -> {
            // The preview pauses, seeks exactly, and waits up to 1200 ms for a frame newer than
            // the current serial.
            MPVLib.INSTANCE.setPropertyBoolean("pause", true);
            double previewTime = Math.max(0, payload.optDouble("value", 0));
            long startSerial = video.frameSerial();
            MPVLib.INSTANCE.command("seek", String.valueOf(previewTime), "absolute+exact");
            previewFrame(mediaId, startSerial, SystemClock.uptimeMillis() + 1200, success, failure);
          }
          // Volume is applied to the device, while libmpv's own volume is kept at 100.
          case "volume" -> { device.volume(payload.optDouble("value", 0)); MPVLib.INSTANCE.setPropertyDouble("volume", 100); success.accept(snapshot()); }
          case "brightness" -> { device.brightness(payload.optDouble("value", 0.5)); success.accept(snapshot()); }
          // Speed is clamped to 0.25..4 and defaults to 1.
          case "speed" -> { MPVLib.INSTANCE.setPropertyDouble("speed", Math.max(0.25, Math.min(4, payload.optDouble("value", 1)))); success.accept(snapshot()); }
          case "mute" -> { device.mute(payload.optBoolean("value", false)); MPVLib.INSTANCE.setPropertyBoolean("mute", false); success.accept(snapshot()); }
          case "enhance" -> { applyMode(payload.optString("mode", "off")); success.accept(snapshot()); }
          case "controls" -> {
            String selectedMediaId = mediaId;
            String gestureSession = sessionId;
            // The PiP controls are updated on main only if the session and media are still the
            // ones this command was sent for.
            main.post(() -> {
              if (released || !selectedMediaId.equals(mediaId) || !gestureSession.equals(sessionId)) return;
              if (activity instanceof MainActivity mainActivity) {
                mainActivity.pictureInPicture().controlsChanged(
                  this,
                  gestureSession,
                  selectedMediaId,
                  payload.optBoolean("previous", false),
                  payload.optBoolean("next", false)
                );
              }
            });
            success.accept(snapshot());
          }
          default -> throw new IllegalArgumentException("不支援嘅播放操作");
        }
      } catch (Throwable error) {
        failure.accept("播放操作未能完成");
      }
    });
  }
  /**
   * Only https addresses on one fixed host get the WebView's cookies. For any other address, or
   * when there are no cookies, cookie use is switched off and the old file is deleted.
   */
  private void configureCookies(String cookieUrl, Uri parsed) throws Exception {
    File cookies = new File(activity.getCacheDir(), "player-session-cookies.txt");
    String cookie = "media.example".equalsIgnoreCase(parsed.getHost()) && "https".equals(parsed.getScheme())
      ? CookieManager.getInstance().getCookie(cookieUrl)
      : null;
    MPVLib.INSTANCE.setPropertyString("http-header-fields", "Accept: */*");
    if (cookie == null || cookie.isEmpty()) {
      MPVLib.INSTANCE.setPropertyBoolean("cookies", false);
      cookies.delete();
      return;
    }
    // Writes a Netscape cookie file: domain, subdomains FALSE, path /, secure TRUE, expiry 0, then
    // name and value, separated by tabs. "a=1; b=2" gives two lines, named a and b after trimming.
    StringBuilder jar = new StringBuilder("# Netscape HTTP Cookie File\n");
    for (String part : cookie.split(";")) {
      int separator = part.indexOf('=');
      // Pairs with no name before '=' are skipped, as are pairs holding a tab, CR or LF, since
      // those would break the tab- and line-based format.
      if (separator <= 0 || part.indexOf('\n') >= 0 || part.indexOf('\r') >= 0 ||
        part.indexOf('\t') >= 0) continue;
      jar.append("media.example\tFALSE\t/\tTRUE\t0\t")
        .append(part.substring(0, separator).trim())
        .append('\t')
        .append(part.substring(separator + 1).trim())
        .append('\n');
    }
    try (FileOutputStream output = new FileOutputStream(cookies)) {
      output.write(jar.toString().getBytes(StandardCharsets.UTF_8));
    }
    MPVLib.INSTANCE.setPropertyString("cookies-file", cookies.getAbsolutePath());
    MPVLib.INSTANCE.setPropertyBoolean("cookies", true);
  }
  /**
   * Checks every 40 ms on the worker until libmpv is no longer seeking and a newer frame has been
   * rendered, or the deadline passes. It then captures a 256-wide frame on main and encodes it as
   * a JPEG data URL on the worker.
   */
  private void previewFrame(
    String targetMediaId,
    long startSerial,
    long deadline,
    Consumer<JSObject> success,
    Consumer<String> failure
  ) {
    worker.postDelayed(() -> {
      if (released || !targetMediaId.equals(mediaId)) { failure.accept("預覽已取消"); return; }
      if (flag("seeking", false) || video.frameSerial() <= startSerial) {
        if (SystemClock.uptimeMillis() >= deadline) failure.accept("未能取得預覽畫面");
        else previewFrame(targetMediaId, startSerial, deadline, success, failure);
        return;
      }
      // The position is read when the new frame is found, so frameTime matches the captured image.
      double frameTime = number("time-pos", 0);
      main.post(() -> {
        if (released || !targetMediaId.equals(mediaId)) { failure.accept("預覽已取消"); return; }
        int previewHeight = Math.max(1, Math.round(video.getHeight() * 256f / Math.max(1, video.getWidth())));
        video.capturePlaybackFrame(256, previewHeight, main, frame -> {
          if (frame == null) { failure.accept("未能取得預覽畫面"); return; }
          if (released || !targetMediaId.equals(mediaId)) { frame.recycle(); failure.accept("預覽已取消"); return; }
          // If the worker can no longer take work, the bitmap is recycled here; otherwise the
          // encoding block recycles it.
          if (!worker.post(() -> {
            try {
              ByteArrayOutputStream encoded = new ByteArrayOutputStream();
              frame.compress(Bitmap.CompressFormat.JPEG, 75, encoded);
              byte[] jpeg = encoded.toByteArray();
              JSObject result = new JSObject();
              result.put("imageUrl", "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP));
              result.put("frameTime", frameTime);
              success.accept(result);
            } finally { frame.recycle(); }
          })) {
            frame.recycle();
            failure.accept("預覽已取消");
          }
        });
      });
    }, 40);
  }
  /**
   * Unknown mode names throw from valueOf. The same mode is kept unless it is not off and no
   * shaders are loaded.
   */
  private void applyMode(String value) throws Exception {
    Anime4KShaderManager.Mode target = Anime4KShaderManager.Mode.valueOf(value.toUpperCase(Locale.ROOT));
    if (mode.equals(target.name().toLowerCase(Locale.ROOT)) && (target == Anime4KShaderManager.Mode.OFF || shaderCount > 0)) return;
    List<String> paths = shaders.buildShaderPaths(target);
    // The list is cleared and rebuilt, then checked against the expected count. A mismatch or
    // error clears the shaders, records "off" and rethrows.
    MPVLib.INSTANCE.command("change-list", "glsl-shaders", "clr", "");
    try {
      for (String path : paths) MPVLib.INSTANCE.command("change-list", "glsl-shaders", "append", path);
      MPVNode shaderList = MPVLib.INSTANCE.getPropertyNode("glsl-shaders");
      MPVNode[] active = shaderList == null ? null : shaderList.asArray();
      if (!paths.isEmpty() && (active == null || active.length != paths.size())) throw new IllegalStateException("Shader 未有載入");
      shaderCount = paths.size();
      mode = target.name().toLowerCase(Locale.ROOT);
    } catch (Throwable error) {
      MPVLib.INSTANCE.command("change-list", "glsl-shaders", "clr", "");
      shaderCount = 0;
      mode = "off";
      throw error;
    }
  }
  /**
   * Page-side state is reset at once. Playback is stopped and media state cleared on the worker,
   * where ready then runs.
   */
  void rebind(String nextSession, Runnable ready) {
    miniClosing = false;
    playbackAttached = true;
    boundsSequence = 0;
    lastBounds = null;
    worker.post(() -> {
      if (initialized) { MPVLib.INSTANCE.setPropertyBoolean("pause", true); video.stopPlayback(); }
      mediaGeneration += 1;
      mediaId = "";
      loaded = false;
      loadStarted = false;
      loadPending = false;
      mediaError = null;
      sessionId = nextSession;
      try { applyMode("off"); } catch (Exception ignored) {}
      ready.run();
    });
  }
  /**
   * Detaches the player from the page without stopping playback: HDR, motion, flights, captures
   * and the still are ended, and the video is made invisible.
   */
  void hide() {
    stopHdr("off");
    finishFullscreenMotion(true);
    playbackAttached = false;
    cancelMiniAnimation();
    ambientEnabled = false;
    visibleForPip = false;
    video.setAlpha(0);
    dropStill();
    updateStack();
    PlayerWindowController.of(activity).setInlineWatch(false);
    if (activity instanceof MainActivity mainActivity) mainActivity.pictureInPicture().playbackChanged(this, false);
  }
  /**
   * Attached and not released. It ignores the visibleForPip field, which tracks what the page
   * reported.
   */
  boolean visibleForPip() { return playbackAttached && !released; }
  double pipAspect() { return displayAspect; }
  /**
   * The video view's visible rectangle in window coordinates, used as the PiP source.
   */
  Rect pipSourceRect() {
    Rect rect = new Rect();
    video.getGlobalVisibleRect(rect);
    return rect;
  }
  /**
   * Entering PiP stops HDR, shows the video centred on a black layer and hides the page. Leaving
   * PiP applies the last page rectangle now and again on the next frame.
   */
  void setPictureInPicture(boolean active) {
    if (active) stopHdr("off");
    finishFullscreenMotion(true);
    cancelMiniAnimation();
    pip = active;
    dropStill();
    updateStack();
    if (active) {
      layer.setBackgroundColor(Color.BLACK);
      webView.setAlpha(0);
      layoutPip();
      return;
    }
    layer.setBackgroundColor(Color.TRANSPARENT);
    webView.setAlpha(1);
    if (lastBounds != null) bounds(lastBounds);
    webView.postOnAnimation(() -> { if (!released && !pip && lastBounds != null) bounds(lastBounds); });
  }
  /**
   * Fits the video to the whole layer and centres it with square corners.
   */
  private void layoutPip() {
    if (!pip || released) return;
    int width = Math.max(1, layer.getWidth());
    int height = Math.max(1, layer.getHeight());
    int[] fit = NativeVideoGeometry.fit(width, height, displayAspect);
    present((width - fit[0]) / 2f, (height - fit[1]) / 2f, fit[0], fit[1], 0);
    video.setAlpha(1);
  }
  void leaveFullscreen() {
    stopHdr("off");
  }
  /**
   * Both steps are queued, so HDR stops on main and the pause runs on the worker, with results
   * ignored.
   */
  void pauseForBackground() {
    main.post(() -> stopHdr("off"));
    command("pause", new JSObject(), value -> {}, error -> {});
  }
  /**
   * A playback counts as healthy only when it is loaded, visible, playing, not buffering, not
   * seeking and past one second. When the recovery check reports a stall, hardware decoding moves
   * to mediacodec-copy, with software as the next choice.
   */
  private void recoverDecoder() {
    if (decoderRecovery.check(
      SystemClock.uptimeMillis(),
      video.frameSerial(),
      loaded && !pip && visibleForPip && !flag("pause", true) &&
        !flag("paused-for-cache", false) && !flag("seeking", false) &&
        number("time-pos", 0) > 1,
      MPVLib.INSTANCE.getPropertyString("hwdec-current")
    )) {
      MPVLib.INSTANCE.setPropertyString("hwdec", "mediacodec-copy,no");
    }
  }
  /**
   * Skipped when not loaded, disabled, in PiP, already pending, sooner than the interval, or on a
   * frame already sent. The frame is copied on main at 256x144 and averaged into a 32x18 grid, and
   * its bottom edge into a 32x1 row.
   */
  private void captureAmbient() {
    long started = SystemClock.uptimeMillis();
    if (!loaded || !ambientEnabled || pip || ambientPending || started - ambientAt < ambientInterval ||
      video.frameSerial() == ambientFrame) return;
    ambientPending = true;
    ambientAt = started;
    String capturedMediaId = mediaId;
    long capturedGeneration = mediaGeneration;
    long capturedFrame = video.frameSerial();
    main.post(() -> {
      if (released || !ambientEnabled || !activity.hasWindowFocus()) {
        ambientPending = false;
        return;
      }
      // Both bitmaps are recycled by finish on every path after the first copy.
      Bitmap frame = Bitmap.createBitmap(256, 144, Bitmap.Config.ARGB_8888);
      Bitmap boundary = Bitmap.createBitmap(256, 2, Bitmap.Config.ARGB_8888);
      Runnable finish = () -> {
        frame.recycle();
        boundary.recycle();
        // The next gap is twice this capture's time, clamped to 67..200 ms, so a capture taking 50
        // ms sets it to 100.
        ambientInterval = Math.max(67, Math.min(200,
          (SystemClock.uptimeMillis() - started) * 2));
        ambientPending = false;
      };
      video.captureAmbient(frame, main, copied -> {
        if (!copied || released || capturedGeneration != mediaGeneration ||
          !capturedMediaId.equals(mediaId) || !ambientEnabled) {
          finish.run();
          return;
        }
        video.captureAmbientBottom(boundary, main, boundaryCopied -> {
          try {
            if (released || capturedGeneration != mediaGeneration ||
              !capturedMediaId.equals(mediaId) || !ambientEnabled) return;
            int[] pixels = new int[256 * 144];
            frame.getPixels(pixels, 0, 256, 0, 0, 256, 144);
            int[] ambient = NativeVideoGeometry.boxAverage(pixels, 256, 144, 32, 18);
            JSArray values = new JSArray();
            for (int color : ambient) values.put(color);
            JSObject ambientPayload = new JSObject().put("width", 32).put("height", 18).put("pixels", values);
            // The bottom row is sent only if its copy succeeded; the main grid is sent either way.
            if (boundaryCopied) {
              int[] edge = new int[256 * 2];
              boundary.getPixels(edge, 0, 256, 0, 0, 256, 2);
              int[] bottom = NativeVideoGeometry.boxAverage(edge, 256, 2, 32, 1);
              JSArray bottomValues = new JSArray();
              for (int color : bottom) bottomValues.put(color);
              ambientPayload.put("bottomPixels", bottomValues);
            }
            // Emitted on the worker, where sequence and ambientFrame belong, after checking again
            // that the media has not changed.
            worker.post(() -> {
              if (released || capturedGeneration != mediaGeneration || !capturedMediaId.equals(mediaId) || !ambientEnabled) return;
              ambientFrame = capturedFrame;
              JSObject payload = new JSObject().put("sessionId", sessionId).put("mediaId", capturedMediaId)
                .put("sequence", ++sequence);
              payload.put("ambient", ambientPayload);
              emit.accept(payload);
            });
          } finally {
            finish.run();
          }
        });
      });
    });
  }
  /**
   * At most one capture in flight and one every 125 ms, and only for new frames. The frame is 384
   * wide with its height from the aspect (216 at 16:9), encoded as a JPEG at 78 and sent with a
   * snapshot.
   */
  private void captureGlass() {
    long started = SystemClock.uptimeMillis();
    if (!loaded || !glassEnabled || pip || glassPending || started - glassAt < 125 ||
      video.frameSerial() == glassFrame) return;
    glassPending = true;
    glassAt = started;
    String capturedMediaId = mediaId;
    main.post(() -> {
      Bitmap cropped = null;
      try {
        if (!released && glassEnabled && activity.hasWindowFocus()) {
          int width = 384;
          int height = Math.max(1, (int) Math.round(width / displayAspect));
          cropped = video.captureFrame(width, height);
        }
      } catch (RuntimeException ignored) {
      }
      Bitmap source = cropped;
      long finishedFrame = video.frameSerial();
      worker.post(() -> {
        try {
          if (released || !capturedMediaId.equals(mediaId) || !glassEnabled || source == null) return;
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          source.compress(Bitmap.CompressFormat.JPEG, 78, bytes);
          glassFrame = finishedFrame;
          String frame = "data:image/jpeg;base64," + Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
          emit.accept(snapshot().put("glassFrame", frame));
        } finally {
          // Cleared on the worker in every case, so a failed capture does not block later ones.
          glassPending = false;
          if (source != null) source.recycle();
        }
      });
    });
  }
  /**
   * Missing, NaN or infinite values fall back.
   */
  private double number(String name, double fallback) {
    Double value = MPVLib.INSTANCE.getPropertyDouble(name);
    return value == null || !Double.isFinite(value) ? fallback : value;
  }
  private boolean flag(String name, boolean fallback) {
    Boolean value = MPVLib.INSTANCE.getPropertyBoolean(name);
    return value == null ? fallback : value;
  }
  /**
   * Also updates mediaPaused, the mini chrome, the video aspect and PiP playability as side
   * effects, so callers run it on the worker.
   */
  private JSObject snapshot() {
    // Ready only when the loaded path is this media's url and libmpv is not idle.
    boolean ready = loaded && url.equals(MPVLib.INSTANCE.getPropertyString("path")) &&
      !flag("idle-active", true);
    // After a file has started, libmpv staying idle for 1000 ms across snapshots becomes media
    // error code 2. At the 200 ms poll rate that is about five ticks, and any non-idle snapshot
    // resets the timer.
    if (loadStarted && !loadPending && flag("idle-active", false)) {
      long now = SystemClock.uptimeMillis();
      if (failedIdleAt < 0) failedIdleAt = now;
      if (now - failedIdleAt >= 1000) mediaError = new JSObject().put("code", 2)
        .put("message", "Native file open failed");
    }
    else failedIdleAt = -1;
    JSObject state = new JSObject();
    state.put("sessionId", sessionId);
    state.put("mediaId", mediaId);
    state.put("sequence", ++sequence);
    state.put("engine", "mpv");
    state.put("ready", ready);
    state.put("position", ready ? number("time-pos", 0) : 0);
    state.put("error", mediaError == null ? JSONObject.NULL : mediaError);
    state.put("duration", ready ? number("duration", 0) : 0);
    state.put("paused", flag("pause", true));
    state.put("buffering", !ready || flag("paused-for-cache", false));
    state.put("ended", ready && flag("eof-reached", false));
    mediaPaused = state.optBoolean("paused", true);
    boolean paused = state.optBoolean("paused", true);
    boolean buffering = state.optBoolean("buffering", false);
    main.post(() -> { if (!released) miniChrome.state(paused, buffering); });
    state.put("seeking", flag("seeking", false));
    state.put("volume", device.volume());
    state.put("deviceVolume", device.canSetVolume());
    state.put("brightness", device.brightness());
    // Muted is reported from the device volume reaching 0.
    state.put("muted", device.volume() == 0);
    state.put("speed", number("speed", 1));
    // Display size falls back to the decoded size. A change of more than 0.001 in aspect updates
    // the window controller and reapplies the last page rectangle.
    double width = number("dwidth", number("width", 0));
    double height = number("dheight", number("height", 0));
    state.put("videoWidth", ready ? width : 0);
    state.put("videoHeight", ready ? height : 0);
    if (width > 0 && height > 0 && Math.abs(displayAspect - width / height) > 0.001) {
      displayAspect = width / height;
      double aspect = displayAspect;
      main.post(() -> {
        if (released) return;
        PlayerWindowController.of(activity).setVideoAspect(aspect);
        if (lastBounds != null) bounds(lastBounds);
      });
    }
    if (activity instanceof MainActivity mainActivity) {
      boolean canPipPlay = ready && !state.optBoolean("paused", true) &&
        !state.optBoolean("ended", false);
      main.post(() -> {
        if (!released) mainActivity.pictureInPicture().playbackChanged(this, canPipPlay);
      });
    }
    state.put("mode", mode);
    state.put("shaderCount", shaderCount);
    state.put("hwdec", MPVLib.INSTANCE.getPropertyString("hwdec-current"));
    state.put("videoOutput", MPVLib.INSTANCE.getPropertyString("current-vo"));
    state.put("droppedFrames", number("frame-drop-count", 0));
    return state;
  }
  /**
   * Motion cleanup runs before the released check, so a second call only repeats those steps.
   */
  void destroy() {
    finishFullscreenMotion(true);
    main.removeCallbacks(resizeTexture);
    main.removeCallbacks(endRestore);
    cancelMiniAnimation();
    if (released) return;
    released = true;
    main.removeCallbacks(hdrTimeout);
    NativeHdrOutput active = hdrOutput;
    hdrOutput = null;
    if (active != null) active.setAlpha(0);
    dropStill();
    if (activity instanceof MainActivity mainActivity) mainActivity.pictureInPicture().detach(this);
    new File(activity.getCacheDir(), "player-session-cookies.txt").delete();
    // Clears all queued worker work, including the poll, before the final teardown is posted.
    worker.removeCallbacksAndMessages(null);
    worker.post(() -> {
      if (initialized) {
        MPVLib.removeObserver(this);
        try { MPVLib.INSTANCE.setPropertyBoolean("pause", true); video.destroy(); }
        catch (RuntimeException ignored) {}
      }
      main.post(() -> {
        if (active != null) active.close();
        if (layer.getParent() instanceof ViewGroup group) group.removeView(layer);
      });
      // The thread quits after the view removal is posted to main, so libmpv teardown is the last
      // worker job.
      thread.quitSafely();
    });
  }
  /**
   * Acts only for the current session and media. Play and pause emit a snapshot; previous and next
   * are passed to the page inside a snapshot.
   */
  void pipAction(String action, String targetSession, String targetMediaId) {
    worker.post(() -> {
      if (released || !sessionId.equals(targetSession) || mediaId.isEmpty() || !mediaId.equals(targetMediaId)) return;
      if (action.equals("play") || action.equals("pause")) {
        MPVLib.INSTANCE.setPropertyBoolean("pause", action.equals("pause"));
        emit.accept(snapshot());
      } else if (action.equals("previous") || action.equals("next")) {
        emit.accept(snapshot().put("pipAction", action));
      }
    });
  }
  /**
   * The generation is captured on delivery, so events from a file replaced before the worker runs
   * are dropped.
   */
  @Override public void event(int eventId, MPVNode data) {
    if (released) return;
    long eventGeneration = mediaGeneration;
    worker.post(() -> {
      if (released || eventGeneration != mediaGeneration) return;
      // 6 is MPV_EVENT_START_FILE, 8 is MPV_EVENT_FILE_LOADED.
      if (eventId == 6 && !loadPending) {
        loaded = false;
        loadStarted = true;
        failedIdleAt = -1;
      }
      if (eventId == 8 && !loadPending && loadStarted &&
        !mediaId.isEmpty() && url.equals(MPVLib.INSTANCE.getPropertyString("path"))) {
        loaded = true;
        mediaError = null;
        failedIdleAt = -1;
        decoderRecovery.loaded(video.frameSerial());
      }
    });
  }
  /**
   * The property callbacks are required by the observer interface and do nothing here.
   */
  @Override public void eventProperty(String name) {}
  @Override public void eventProperty(String name, long value) {}
  @Override public void eventProperty(String name, double value) {}
  @Override public void eventProperty(String name, boolean value) {}
  @Override public void eventProperty(String name, String value) {}
  @Override public void eventProperty(String name, MPVNode value) {}
}
