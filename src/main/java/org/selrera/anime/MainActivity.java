/*
 * Hosts the Capacitor web app in a WebView and adds native behavior around it. onCreate registers
 * plugins and a page listener before the bridge is built, then sets up the WebView, back handling,
 * a startup overlay and edge-to-edge drawing. The startup overlay stays up while a page script is
 * polled every 100 ms for on-screen content. After that it waits for a drawn visual state, a few
 * settled frames and a run of fast frames, then fades out. On a real orientation change, a pixel
 * copy of the old frame is placed over the rotated content and drawing is held until the page
 * reports layout at the new size; then the copy is turned and faded away. Each turn takes a new
 * turnRequest value, and every delayed callback compares against it so stale turns stop. Back
 * presses go to a page hook first, then to WebView history, then to a double-press exit.
 */
package org.selrera.anime;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.PictureInPictureUiState;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.FrameMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;
import android.webkit.CookieManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {
  private static final String LOG_TAG = "SelreraMain";
  /**
   * Elapsed-realtime window in which a second unhandled back press finishes the activity instead
   * of showing the toast again.
   */
  private static final long EXIT_CONFIRMATION_WINDOW_MS = 2_000;
  /**
   * Yields true only when the page defines the hook and the hook returns exactly true; any thrown
   * error yields false, so the press falls through to native handling.
   */
  private static final String NATIVE_BACK_HANDLER_SCRIPT =
      "(function(){try{return typeof window.__selreraHandleNativeBack==='function'&&window.__selreraHandleNativeBack()===true;}catch(error){return false;}})();";
  /**
   * Priming lasts at least 250 ms and at most 1500 ms; during it the overlay sits at alpha 0.995
   * while frame timing is watched.
   */
  private static final long STARTUP_PRIME_MIN_MS = 250;
  private static final long STARTUP_PRIME_MAX_MS = 1_500;
  private static final float STARTUP_PRIME_ALPHA = 0.995f;
  /**
   * 70 ms in nanoseconds; a frame whose total duration is below this counts toward the run of
   * three consecutive quick frames.
   */
  private static final long STARTUP_QUICK_FRAME_NS = 70_000_000;
  private static final int STARTUP_QUICK_FRAMES = 3;
  private static final int STARTUP_SETTLE_FRAMES = 3;
  /**
   * Once images are on screen, the overlay waits at most 4000 ms from the first "shown" result for
   * them to finish loading and decoding.
   */
  private static final long STARTUP_IMAGE_WAIT_MS = 4_000;
  private static final long STARTUP_CONTENT_PROBE_INTERVAL_MS = 100;
  /**
   * Returns 'wait' for an empty root, a startup screen without its copy, any on-screen skeleton or
   * an error. It returns 'shown' while visible images load or decode, and 'ready' otherwise.
   * Elements under 40 px or off screen are ignored. Decoding is tracked on window under the joined
   * currentSrc list, so a changed image set restarts it.
   */
  private static final String STARTUP_CONTENT_READY_SCRIPT =
      "(function(){try{var root=document.getElementById('root');if(!root||!root.firstElementChild)return 'wait';"
          + "var s=document.querySelector('.app-startup:not(.is-player-loading-screen)');if(s)return s.querySelector('.startup-copy')?'ready':'wait';"
          + "var w=innerWidth,h=innerHeight,onScreen=function(e){"
          + "var r=e.getBoundingClientRect();return !(r.width<40||r.height<40||r.bottom<=0||r.top>=h||r.right<=0||r.left>=w);};"
          + "if([].some.call(document.querySelectorAll('#root [class*=skeleton]'),onScreen))return 'wait';"
          + "var shown=[].filter.call(document.querySelectorAll('#root img'),onScreen);"
          + "if(shown.some(function(i){return !i.complete;}))return 'shown';"
          + "var key=shown.map(function(i){return i.currentSrc;}).join('|'),d=window.__selreraStartupDecode;"
          + "if(!d||d.key!==key){d=window.__selreraStartupDecode={key:key,done:false};"
          + "Promise.all(shown.map(function(i){return i.decode().catch(function(){});}))"
          + ".then(function(){d.done=true;});}return d.done?'ready':'shown';"
          + "}catch(error){return 'wait';}})();";
  private PlayerPipController pipController;
  private BroadcastReceiver debugReceiver;
  private StartupLineView startupLine;
  private View startupOverlay;
  private boolean startupDismissed;
  private boolean startupPageLoaded;
  /**
   * Uptime of the first "shown" probe result; -1 until one arrives.
   */
  private long startupShownAt = -1;
  /**
   * One shared instance, so dismissStartupOverlay can cancel a pending probe with removeCallbacks.
   */
  private final Runnable startupContentReadyProbe = this::probeStartupContentReady;
  /**
   * Zero means no unhandled press is waiting for confirmation.
   */
  private long lastUnhandledBackAt;
  /**
   * Set while the page back check is in flight, so repeated presses do not start overlapping
   * checks.
   */
  private boolean nativeBackCheckInProgress;
  /**
   * Target from the launch or a new intent; applyPendingAppLink consumes it once the page has
   * loaded.
   */
  private String pendingAppLink;

  /**
   * Created lazily on first use, so onCreate and the later lifecycle callbacks share one
   * controller.
   */
  PlayerPipController pictureInPicture() {
    if (pipController == null) pipController = new PlayerPipController(this);
    return pipController;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // A missing data URI becomes the string "null" through String.valueOf before it reaches
    // AnimeAppLink.target.
    pendingAppLink = AnimeAppLink.target(String.valueOf(getIntent().getData()));
    // The splash screen, plugins and web view listener are set before super.onCreate, which builds
    // the bridge from them.
    SplashScreen.installSplashScreen(this);
    registerPlugin(AppUpdatePlugin.class);
    registerPlugin(NativeAnimePlayerPlugin.class);
    registerPlugin(ExternalBrowserPlugin.class);
    registerPlugin(InteractionHapticsPlugin.class);
    bridgeBuilder.addWebViewListener(new WebViewListener() {
      @Override
      public void onPageStarted(WebView webView) {
        // Each new page start resets the shared motion profile and drops the rotation listener, so
        // nothing from the previous page carries over.
        NativeMotionProfile.SHARED.reset();
        PlayerWindowController.of(MainActivity.this).setRotationListener(null);
      }

      @Override
      public void onPageLoaded(WebView webView) {
        // Marks the page loaded so onNewIntent can apply later links at once instead of waiting
        // for the next load.
        startupPageLoaded = true;
        PreviewWebLayer.inject(MainActivity.this, webView);
        BundledNativeSettings.inject(MainActivity.this, webView);
        applyPendingAppLink(webView);
      }
    });
    super.onCreate(savedInstanceState);
    // Seeds the shown orientation and rotation so the first configuration change has values to
    // compare against.
    shownOrientation = getResources().getConfiguration().orientation;
    shownRotation = displayRotation();
    PreviewWebOverride webOverride = new PreviewWebOverride(this);
    getBridge().setWebViewClient(
        new BundledFontWebViewClient(getBridge(), getAssets(), webOverride));
    // Only when the override is enabled: content debugging, an orientation broadcast receiver, a
    // cleared cache and service worker requests routed through the override.
    if (webOverride.enabled()) {
      WebView.setWebContentsDebuggingEnabled(true);
      debugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // "landscape" and "portrait" pick fixed orientations; any other or missing extra
          // releases to unspecified.
          String orientation = intent.getStringExtra("orientation");
          PlayerWindowController.of(MainActivity.this).debugOrientation(
              "landscape".equals(orientation)
                  ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                  : "portrait".equals(orientation)
                      ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                      : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
      };
      IntentFilter debugFilter =
          new IntentFilter("org.selrera.anime.DEBUG_ORIENTATION");
      // Runtime receivers on API 33 and later take an explicit export flag; exported lets
      // broadcasts from other processes reach it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(debugReceiver, debugFilter,
            Context.RECEIVER_EXPORTED);
      } else {
        registerReceiver(debugReceiver, debugFilter);
      }
      // Passing true also clears disk-cached files, so earlier cached responses are not reused.
      getBridge().getWebView().clearCache(true);
      // Service worker fetches do not go through the WebViewClient, so the override is attached to
      // them separately.
      ServiceWorkerController.getInstance().setServiceWorkerClient(
          new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                WebResourceRequest request) {
              return webOverride.intercept(request);
            }
          });
    }
    getBridge().getWebView().setWebChromeClient(
        new PlayerFullscreenChromeClient(getBridge(), this));
    // The overlay is shown after the WebView is configured, so its first readiness probe runs
    // against the configured WebView.
    configureWebView();
    pictureInPicture();
    installBackHandler();
    showStartupOverlay();
    applySafeDrawingInsets();
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Record when the user last put a finger on the screen.
    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
      // Stored in a static field as uptime milliseconds.
      NativeSurfacePlayer.touchedAt = SystemClock.uptimeMillis();
    }
    return super.dispatchTouchEvent(event);
  }

  private int shownOrientation;
  private ImageView turnPicture;

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // Only a real orientation change turns the content.
    boolean turned =
        shownOrientation != Configuration.ORIENTATION_UNDEFINED
            && newConfig.orientation != shownOrientation;
    shownOrientation = newConfig.orientation;
    // The previous rotation is kept so turnWithPicture can count the quarter turns between the
    // two.
    int previousRotation = shownRotation;
    shownRotation = displayRotation();
    View rootView = getWindow().getDecorView();
    // Read before super and before the next layout pass, so these are the size of the frame still
    // on screen, which the snapshot must match.
    int oldWidth = rootView.getWidth();
    int oldHeight = rootView.getHeight();
    super.onConfigurationChanged(newConfig);
    // Turns made for fullscreen or while in picture-in-picture keep the platform's
    // own rotation.
    if (turned
        && !PlayerWindowController.of(this).turningForFullscreen()
        && !pictureInPicture().isActive()) {
      turnWithPicture(oldWidth, oldHeight, previousRotation, shownRotation);
    }
    // Runs on every configuration change, so the rotation animation style follows the fullscreen
    // state.
    syncTurnStyle();
  }

  /**
   * -1 means unknown; turnWithPicture then takes no snapshot.
   */
  private int shownRotation = -1;

  private int displayRotation() {
    Display display =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
            ? getDisplay()
            : getWindowManager().getDefaultDisplay();
    // Display.getRotation gives 0 to 3 for quarter turns; with no display the value is -1.
    return display == null ? -1 : display.getRotation();
  }

  /**
   * Uses the platform rotate animation while turning for fullscreen and a jump
   * cut otherwise.
   */
  void syncTurnStyle() {
    int animation =
        PlayerWindowController.of(this).turningForFullscreen()
            ? WindowManager.LayoutParams.ROTATION_ANIMATION_ROTATE
            : WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
    WindowManager.LayoutParams attributes = getWindow().getAttributes();
    // Returns early when the style already matches, so setAttributes runs only on a real change.
    if (attributes.rotationAnimation == animation) return;
    attributes.rotationAnimation = animation;
    getWindow().setAttributes(attributes);
  }

  /**
   * Longest hold before the page is revealed anyway; the snapshot is dropped if the pixel copy
   * returns later than 500 ms after the turn; the turn animation lasts 400 ms.
   */
  private static final long TURN_WAIT_MS = 1_000;
  private static final long TURN_PICTURE_WAIT_MS = 500;
  private static final long TURN_MS = 400;
  /**
   * Incremented per turn; each captured request is compared against it so callbacks of older turns
   * do nothing.
   */
  private long turnRequest;

  /**
   * Covers the window with a snapshot of the frame from before the turn, holds
   * it until the page has laid out at its new size, then turns the snapshot away.
   */
  private void turnWithPicture(int oldWidth, int oldHeight, int fromRotation, int toRotation) {
    View rootView = getWindow().getDecorView();
    WebView webView = getBridge().getWebView();
    ViewGroup content = findViewById(android.R.id.content);
    long start = SystemClock.uptimeMillis();
    long request = ++turnRequest;
    // Clears any picture or rotation left by an earlier turn before a new one starts.
    endTurnPicture();
    // Java % keeps the sign of the left side, so +4 and a second %4 give 0 to 3. From 0 to 3: 3 %
    // 4 = 3, so steps is 3. From 3 to 0: -3 % 4 = -3, +4 = 1, 1 % 4 = 1, so steps is 1.
    int steps = fromRotation < 0 || toRotation < 0
        ? 0 : (((toRotation - fromRotation) % 4) + 4) % 4;
    // Single-element arrays let the lambdas and listeners below share mutable flags; hold keeps
    // onPreDraw returning false.
    boolean[] hold = {true};
    boolean[] turning = {false};
    boolean[] ready = {false};
    boolean[] waiting = {false};
    // Reveals the page once it is ready or the wait runs out, turning the
    // picture away if one was placed.
    Runnable reveal = () -> {
      // Runs at most once per turn, and never for a superseded turn.
      if (ready[0] || request != turnRequest) return;
      ready[0] = true;
      hold[0] = false;
      Log.d("SelreraMotion", "turn page ready +" + (SystemClock.uptimeMillis() - start)
          + "ms" + (turning[0] ? " (picture)" : ""));
      if (turning[0]) animateTurnPicture(start);
      rootView.invalidate();
      webView.invalidate();
    };
    // Fallback: the page is revealed after 1000 ms even if it never reports its new layout.
    rootView.postDelayed(reveal, TURN_WAIT_MS);
    rootView.getViewTreeObserver().addOnPreDrawListener(
        new ViewTreeObserver.OnPreDrawListener() {
          @Override
          public boolean onPreDraw() {
            if (request != turnRequest || ready[0]) {
              rootView.getViewTreeObserver().removeOnPreDrawListener(this);
              return true;
            }
            // The page probe starts once, on the first pre-draw after the turn.
            if (!waiting[0]) {
              waiting[0] = true;
              awaitPageTurned(webView, request, () -> {
                rootView.removeCallbacks(reveal);
                reveal.run();
              });
            }
            // Skip drawing until the picture is placed or the page is ready.
            return !hold[0];
          }
        });
    // Without a snapshot only the hold applies, so drawing stays blocked until the page is ready
    // or the fallback fires; window pixel copy needs API 26.
    if (steps == 0 || oldWidth <= 0 || oldHeight <= 0
        || content == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    Bitmap snapshot;
    try {
      // Full-size ARGB_8888 copy, 4 bytes per pixel: 1080 x 2400 takes about 10 MB. Out of memory
      // means the turn goes on without a picture.
      snapshot = Bitmap.createBitmap(oldWidth, oldHeight, Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError oom) {
      return;
    }
    // The result arrives on the main looper, so the view changes below run on the UI thread.
    PixelCopy.request(getWindow(), snapshot, result -> {
      // The copy is dropped and recycled if a newer turn started, the page is already revealed,
      // the copy failed or it came back after 500 ms.
      if (request != turnRequest || ready[0] || result != PixelCopy.SUCCESS
          || SystemClock.uptimeMillis() - start > TURN_PICTURE_WAIT_MS) {
        Log.d("SelreraMotion", "turn picture skipped (" + result + ")");
        snapshot.recycle();
        return;
      }
      ImageView picture = new ImageView(this);
      picture.setImageBitmap(snapshot);
      picture.setScaleType(ImageView.ScaleType.FIT_XY);
      // Sized to the old frame and centered, so once the content is rotated it covers the screen
      // in the old orientation.
      content.addView(picture, new FrameLayout.LayoutParams(oldWidth, oldHeight, Gravity.CENTER));
      // Clipping is turned off, or the rotated content would be cut to its unrotated bounds.
      clipTurnedContent(content, false);
      // Rotate the content so the snapshot lines up with the old orientation.
      content.setRotation(steps == 1 ? -90 : steps == 3 ? 90 : 180);
      turnPicture = picture;
      turning[0] = true;
      // The picture now covers the screen, so drawing may resume while the page keeps laying out
      // beneath it.
      hold[0] = false;
      // The fallback timer restarts from placement, so the picture is held up to a full second
      // more.
      rootView.removeCallbacks(reveal);
      rootView.postDelayed(reveal, TURN_WAIT_MS);
      Log.d("SelreraMotion", "turn picture placed +"
          + (SystemClock.uptimeMillis() - start) + "ms");
      rootView.invalidate();
    }, new Handler(Looper.getMainLooper()));
  }

  /**
   * Polls the page until its viewport matches the WebView's size and two
   * animation frames have passed, then waits for a visual state callback before
   * reporting ready.
   */
  private void awaitPageTurned(WebView webView, long request, Runnable onReady) {
    // Converts the WebView's pixel size to CSS pixels, e.g. 1080 px at density 2.75 gives 393.
    float density = getResources().getDisplayMetrics().density;
    int width = Math.round(webView.getWidth() / density);
    int height = Math.round(webView.getHeight() / density);
    // Returns 1 only once innerWidth and innerHeight are within 2 CSS px of the WebView and two
    // animation frames have run at that size for this request. Storing the request in
    // window.__selreraTurn keeps repeated polls from stacking frame callbacks.
    String probe = "(()=>{if(Math.abs(innerWidth-" + width + ")>2"
        + "||Math.abs(innerHeight-" + height + ")>2)return 0;"
        + "const t=window.__selreraTurn||(window.__selreraTurn={});"
        + "if(t.done===" + request + ")return 1;"
        + "if(t.waiting!==" + request + "){t.waiting=" + request + ";"
        + "requestAnimationFrame(()=>requestAnimationFrame(()=>{"
        + "t.done=" + request + "}))}return 0})()";
    long begin = SystemClock.uptimeMillis();
    Runnable poll = new Runnable() {
      @Override
      public void run() {
        if (request != turnRequest) return;
        // Polling gives up after 1500 ms; the reveal fallback posted in turnWithPicture still ends
        // the hold.
        if (SystemClock.uptimeMillis() - begin > TURN_WAIT_MS * 3 / 2) return;
        webView.evaluateJavascript(probe, value -> {
          if (request != turnRequest) return;
          // The callback gets the JSON form of the result; anything other than 1 polls again after
          // about one 60 Hz frame.
          if (!"1".equals(value)) {
            webView.postDelayed(this, 16);
            return;
          }
          Log.d("SelreraMotion", "turn page laid out +"
              + (SystemClock.uptimeMillis() - begin) + "ms after first draw");
          // The turn's request value serves as the callback id; onComplete fires once the current
          // page state is ready to be drawn.
          webView.postVisualStateCallback(request, new WebView.VisualStateCallback() {
            @Override
            public void onComplete(long frame) {
              if (request == turnRequest) onReady.run();
            }
          });
        });
      }
    };
    // The first poll runs at once, inside the pre-draw that started it.
    poll.run();
  }

  private void animateTurnPicture(long start) {
    ImageView picture = turnPicture;
    ViewGroup content = findViewById(android.R.id.content);
    if (picture == null || content == null) return;
    Log.d("SelreraMotion", "turn animation from +"
        + (SystemClock.uptimeMillis() - start) + "ms");
    // Starts from the content's current angle (-90, 90 or 180) and eases it to zero.
    float fromAngle = content.getRotation();
    PathInterpolator ease = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
    ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
    animator.setDuration(TURN_MS);
    // Progress stays linear so the same curve can be applied on separate time ranges for rotation
    // and fade.
    animator.setInterpolator(null);
    animator.addUpdateListener(current -> {
      float progress = (float) current.getAnimatedValue();
      // With fromAngle -90, progress 0 gives -90 and progress 1 gives 0; the eased curve sets the
      // path between.
      content.setRotation(fromAngle * (1f - ease.getInterpolation(progress)));
      // The fade runs from progress 0.1 to 0.6, i.e. 40 ms to 240 ms of the 400 ms turn; at
      // progress 0.35 the fade input is 0.5.
      picture.setAlpha(1f - ease.getInterpolation(
          Math.max(0f, Math.min(1f, (progress - 0.1f) / 0.5f))));
    });
    animator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        Log.d("SelreraMotion", "turn done +"
            + (SystemClock.uptimeMillis() - start) + "ms");
        // Clears only if no newer turn has replaced the picture in the meantime.
        if (turnPicture == picture) endTurnPicture();
      }
    });
    // The animator is kept on the view's tag so endTurnPicture can cancel it.
    picture.setTag(animator);
    animator.start();
  }

  /** Turns clipping off while the content is rotated, and back on afterwards. */
  private static void clipTurnedContent(ViewGroup content, boolean clipped) {
    content.setClipChildren(clipped);
    content.setClipToPadding(clipped);
    // The parent stops clipping too, since the rotated content reaches past its own bounds.
    if (content.getParent() instanceof ViewGroup) {
      ((ViewGroup) content.getParent()).setClipChildren(clipped);
    }
  }

  /**
   * Always resets rotation and clipping, even when no picture was placed.
   */
  private void endTurnPicture() {
    ViewGroup content = findViewById(android.R.id.content);
    if (content != null) {
      content.setRotation(0f);
      clipTurnedContent(content, true);
    }
    ImageView picture = turnPicture;
    turnPicture = null;
    if (picture == null) return;
    if (picture.getTag() instanceof Animator) {
      Animator animator = (Animator) picture.getTag();
      picture.setTag(null);
      // Listeners are removed before cancel, since cancel also fires onAnimationEnd, which would
      // call back into this method.
      animator.removeAllListeners();
      animator.cancel();
    }
    if (picture.getParent() instanceof ViewGroup) {
      ((ViewGroup) picture.getParent()).removeView(picture);
    }
    // The bitmap is detached from the view before recycling, so the view never draws a recycled
    // bitmap.
    Drawable drawable = picture.getDrawable();
    picture.setImageDrawable(null);
    if (drawable instanceof BitmapDrawable) {
      ((BitmapDrawable) drawable).getBitmap().recycle();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so later getIntent calls see the new one.
    setIntent(intent);
    String target = AnimeAppLink.target(String.valueOf(intent.getData()));
    if (target != null) {
      pendingAppLink = target;
      // Before the first page load the link waits in pendingAppLink and onPageLoaded applies it.
      if (startupPageLoaded && getBridge() != null) {
        applyPendingAppLink(getBridge().getWebView());
      }
    }
  }

  private void applyPendingAppLink(WebView webView) {
    // Each pending link is used once and cleared before the script runs.
    if (pendingAppLink == null || webView == null) return;
    String target = pendingAppLink;
    pendingAppLink = null;
    // JSONObject.quote makes a quoted, escaped string literal. With the same origin and path only
    // the hash changes (an empty hash becomes #home) and no reload happens. Otherwise
    // location.replace loads it without a new history entry.
    webView.evaluateJavascript(
        "(()=>{const u=new URL(" + JSONObject.quote(target) + ");"
            + "if(location.origin===u.origin&&location.pathname===u.pathname){"
            + "location.hash=u.hash||'#home'}else location.replace(u.href)})()",
        null);
  }

  private void configureWebView() {
    WebView webView = getBridge().getWebView();
    // Lay out at the WebView's own width with zooming turned off.
    webView.getSettings().setUseWideViewPort(false);
    webView.getSettings().setLoadWithOverviewMode(false);
    // Zero keeps the WebView's default scale.
    webView.setInitialScale(0);
    webView.getSettings().setSupportZoom(false);
    webView.getSettings().setBuiltInZoomControls(false);
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setTextZoom(100);
    // Media may start playing without a user gesture.
    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
    String userAgent = webView.getSettings().getUserAgentString();
    // The check keeps the tokens from being added again when the string already carries them.
    if (!userAgent.contains("SelreraAnime/")) {
      webView.getSettings().setUserAgentString(
          userAgent + " SelreraAnime/" + installedVersionName()
              + " SelreraNativeMpv/2 SelreraMiniMotion/1 SelreraMiniOverlay/1 SelreraMiniClose/1 SelreraFullscreenMotion/1 SelreraMiniSync/1 SelreraRotation/1");
    }
    // Enable passkeys where the WebView supports WebAuthn.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
      // Errors from enabling WebAuthn are logged and otherwise ignored, so setup goes on.
      try {
        WebSettingsCompat.setWebAuthenticationSupport(
            webView.getSettings(),
            WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP);
      } catch (RuntimeException error) {
        Log.w(LOG_TAG, "Unable to enable WebView passkeys", error);
      }
    }
  }

  private String installedVersionName() {
    try {
      String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      if (version != null && !version.trim().isEmpty()) return version.trim();
    } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
    }
    // Fallback when package info is missing, blank or fails to load.
    return "1.6.11";
  }

  private void installBackHandler() {
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        dispatchNativeBack();
      }
    });
  }

  private void dispatchNativeBack() {
    // Presses during a pending page check are dropped.
    if (nativeBackCheckInProgress) return;
    WebView webView = getBridge() == null ? null : getBridge().getWebView();
    if (webView == null) {
      // With no WebView the press goes straight to history and exit handling.
      handleUnhandledBack(null);
      return;
    }

    nativeBackCheckInProgress = true;
    webView.evaluateJavascript(NATIVE_BACK_HANDLER_SCRIPT, value -> {
      nativeBackCheckInProgress = false;
      if ("true".equals(value)) {
        // The page consumed the press, so any earlier exit prompt is reset.
        lastUnhandledBackAt = 0;
        return;
      }
      handleUnhandledBack(webView);
    });
  }

  private void handleUnhandledBack(WebView webView) {
    // WebView history is tried before the exit prompt; going back also resets the prompt.
    if (webView != null && webView.canGoBack()) {
      lastUnhandledBackAt = 0;
      webView.goBack();
      return;
    }

    long now = SystemClock.elapsedRealtime();
    // First press at 10000 ms, second at 11500 ms: 1500 ≤ 2000, so the activity finishes. A second
    // press at 12500 ms would instead show the toast again and restart the window.
    if (lastUnhandledBackAt != 0
        && now - lastUnhandledBackAt <= EXIT_CONFIRMATION_WINDOW_MS) {
      finish();
      return;
    }

    lastUnhandledBackAt = now;
    // First unhandled press: shows the exit prompt toast.
    Toast.makeText(this, "再按一次返回鍵退出", Toast.LENGTH_SHORT).show();
  }

  private void showStartupOverlay() {
    ViewGroup content = findViewById(android.R.id.content);
    if (content == null) return;
    // Inflated with content as parent only for layout params, then added at full size above the
    // WebView.
    startupOverlay = LayoutInflater.from(this)
        .inflate(R.layout.view_startup_overlay, content, false);
    content.addView(
        startupOverlay,
        new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    float density = getResources().getDisplayMetrics().density;
    startupLine = new StartupLineView(this);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        Math.round(StartupLineView.WIDTH_DP * density),
        Math.round(StartupLineView.THICK_DP * density),
        Gravity.CENTER);
    // Places the line below the wordmark.
    startupLine.setTranslationY(StartupLineView.OFFSET_DP * density);
    ((ViewGroup) startupOverlay).addView(startupLine, lp);
    // The wordmark fades and scales in from 0.96 over 380 ms.
    View wordmark = startupOverlay.findViewById(R.id.startup_wordmark);
    if (wordmark != null) {
      wordmark.setAlpha(0f);
      wordmark.setScaleX(0.96f);
      wordmark.setScaleY(0.96f);
      wordmark.animate()
          .alpha(1f).scaleX(1f).scaleY(1f).setDuration(380)
          .setInterpolator(new PathInterpolator(0.2f, 0f, 0f, 1f))
          .start();
    }
    // Dismiss after a fixed time in case the page never reports ready.
    startupOverlay.postDelayed(this::primeThenDismiss, 12_000);
    // The first probe runs at once; later ones come every 100 ms.
    probeStartupContentReady();
  }

  private void probeStartupContentReady() {
    // Stops polling once the overlay is dismissed or gone.
    if (startupDismissed || startupOverlay == null || getBridge() == null) return;
    WebView webView = getBridge().getWebView();
    if (webView == null) return;
    try {
      webView.evaluateJavascript(STARTUP_CONTENT_READY_SCRIPT, value -> {
        if (startupDismissed || startupOverlay == null) return;
        long now = SystemClock.uptimeMillis();
        // The callback gets the JSON form of the string, hence the quotes; the time of the first
        // "shown" is recorded once.
        if ("\"shown\"".equals(value) && startupShownAt < 0) startupShownAt = now;
        // Polls again unless "ready" or 4000 ms have passed since "shown". With "shown" at 1000
        // ms, a probe at 5000 ms dismisses. "wait" has no limit here; the 12 s timer covers it.
        if (!"\"ready\"".equals(value) && (startupShownAt < 0
            || now - startupShownAt < STARTUP_IMAGE_WAIT_MS)) {
          webView.postDelayed(
              startupContentReadyProbe,
              STARTUP_CONTENT_PROBE_INTERVAL_MS);
          return;
        }
        dismissWhenDrawn(webView);
      });
    } catch (RuntimeException error) {
      // Try again on the next interval if the script could not be run.
      webView.postDelayed(startupContentReadyProbe, STARTUP_CONTENT_PROBE_INTERVAL_MS);
    }
  }

  private void dismissWhenDrawn(WebView webView) {
    if (startupDismissed) return;
    try {
      // The id is not checked; onComplete means the current page state is ready to be drawn.
      webView.postVisualStateCallback(0, new WebView.VisualStateCallback() {
        @Override
        public void onComplete(long requestId) {
          settleThenDismiss(STARTUP_SETTLE_FRAMES);
        }
      });
    } catch (RuntimeException error) {
      // If the visual state callback cannot be posted, the settle frames start anyway.
      settleThenDismiss(STARTUP_SETTLE_FRAMES);
    }
  }

  /**
   * Counts down the settle frames one Choreographer frame at a time, then starts priming.
   */
  private void settleThenDismiss(int framesLeft) {
    if (startupDismissed) return;
    if (framesLeft <= 0) {
      primeThenDismiss();
      return;
    }
    Choreographer.getInstance().postFrameCallback(
        frameTimeNanos -> settleThenDismiss(framesLeft - 1));
  }

  private void primeThenDismiss() {
    View overlay = startupOverlay;
    // Reachable from both the ready path and the 12 s timer; the checks make a later call do
    // nothing.
    if (startupDismissed || overlay == null) return;

    Handler handler = new Handler(Looper.getMainLooper());
    Window window = getWindow();
    long enteredAt = SystemClock.uptimeMillis();
    int[] quickFrames = {0};
    // Both the frame listener and the timeout can post start; this flag lets only the first one
    // dismiss.
    boolean[] started = {false};
    Window.OnFrameMetricsAvailableListener[] holder =
        new Window.OnFrameMetricsAvailableListener[1];
    Runnable start = () -> {
      if (started[0]) return;
      started[0] = true;
      try {
        // Errors while removing the listener are ignored, so the dismissal still runs.
        window.removeOnFrameMetricsAvailableListener(holder[0]);
      } catch (RuntimeException ignored) {
      }
      dismissStartupOverlay();
    };
    holder[0] = (win, metrics, dropCount) -> {
      long duration = metrics.getMetric(FrameMetrics.TOTAL_DURATION);
      // A slow frame resets the run. Frames of 50, 60, 80, 40, 30 and 20 ms give counts 1, 2, 0,
      // 1, 2, 3, so start is posted at the last one if 250 ms have passed.
      quickFrames[0] = duration < STARTUP_QUICK_FRAME_NS ? quickFrames[0] + 1 : 0;
      if (quickFrames[0] >= STARTUP_QUICK_FRAMES
          && SystemClock.uptimeMillis() - enteredAt >= STARTUP_PRIME_MIN_MS) {
        handler.post(start);
      }
    };
    // Frame metrics arrive on the main handler, so the count and timing checks run on the UI
    // thread.
    window.addOnFrameMetricsAvailableListener(holder[0], handler);
    // Upper bound: the overlay is dismissed after 1500 ms of priming even without quick frames.
    handler.postDelayed(start, STARTUP_PRIME_MAX_MS);

    overlay.setAlpha(STARTUP_PRIME_ALPHA);
  }

  private void dismissStartupOverlay() {
    if (startupDismissed || startupOverlay == null) return;
    // Set first so pending probes, settle frames and priming all stop.
    startupDismissed = true;
    if (getBridge() != null && getBridge().getWebView() != null) {
      getBridge().getWebView().removeCallbacks(startupContentReadyProbe);
    }
    final View overlay = startupOverlay;
    final StartupLineView line = startupLine;
    if (line != null) line.hideLine();
    startupLine = null;
    View wordmark = overlay.findViewById(R.id.startup_wordmark);
    if (wordmark != null) {
      wordmark.animate().cancel();
      wordmark.animate()
          .scaleX(0.92f).scaleY(0.92f)
          .translationY(-10 * getResources().getDisplayMetrics().density)
          .setDuration(300)
          .setInterpolator(new PathInterpolator(0.3f, 0f, 0.2f, 1f))
          .start();
    }
    overlay.animate()
        .alpha(0f)
        .setDuration(320)
        .setInterpolator(new PathInterpolator(0.3f, 0f, 0.2f, 1f))
        .withEndAction(() -> {
          ViewParent parent = overlay.getParent();
          if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(overlay);
          }
          // The field is cleared only after the fade has ended and the overlay is removed.
          startupOverlay = null;
        })
        .start();
  }

  private void applySafeDrawingInsets() {
    // Paint the window and the system bar areas with the app's dark background.
    int safeAreaBackground = Color.rgb(5, 7, 11);
    WindowCompat.enableEdgeToEdge(getWindow());
    getWindow().getDecorView().setBackgroundColor(safeAreaBackground);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().setStatusBarContrastEnforced(false);
      getWindow().setNavigationBarContrastEnforced(false);
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      WindowManager.LayoutParams attributes = getWindow().getAttributes();
      // ALWAYS on API 30 and later and SHORT_EDGES on API 28 and 29, so content can draw into the
      // cutout area.
      attributes.layoutInDisplayCutoutMode =
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
              ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
              : WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
      getWindow().setAttributes(attributes);
    }
    applyDarkSystemBarAppearance();
    // Sets the window's first rotation animation style.
    syncTurnStyle();

    WebView webView = getBridge().getWebView();
    // Paint the WebView and every view above it with the same background.
    for (View current = webView; current != null; ) {
      current.setBackgroundColor(safeAreaBackground);
      ViewParent parent = current.getParent();
      current = parent instanceof View ? (View) parent : null;
    }

    // Insets are handled on the WebView's parent, or on the WebView itself if it has no parent
    // view.
    View host = webView.getParent() instanceof View
        ? (View) webView.getParent() : webView;
    host.setPadding(0, 0, 0, 0);
    // The insets are returned unchanged and no padding is applied, so the host stays full-bleed
    // under the bars and cutout.
    ViewCompat.setOnApplyWindowInsetsListener(host, (view, windowInsets) ->
        windowInsets);
    ViewCompat.requestApplyInsets(host);
  }

  private void applyDarkSystemBarAppearance() {
    WindowInsetsControllerCompat insets =
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
    insets.setAppearanceLightStatusBars(false);
    insets.setAppearanceLightNavigationBars(false);
  }

  @Override
  public void onDestroy() {
    // The debug receiver exists only when the override was enabled, hence the null check.
    if (pipController != null) pipController.destroy();
    if (debugReceiver != null) unregisterReceiver(debugReceiver);
    super.onDestroy();
    // The window controller for this activity is released after the base class has been destroyed.
    PlayerWindowController.release(this);
  }

  @Override
  public void onPause() {
    // The window controller is told about the background before the base class pauses.
    PlayerWindowController.of(this).onBackground();
    // Persist cookies before the app goes to the background.
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    PlayerWindowController.of(this).onForeground();
    pictureInPicture().onResume();
    applyDarkSystemBarAppearance();
    // The window state is reapplied after resume, as it is again when focus returns.
    PlayerWindowController.of(this).reapply();
  }

  @Override
  public void onUserLeaveHint() {
    super.onUserLeaveHint();
    pictureInPicture().onUserLeaveHint();
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    pictureInPicture().onModeChanged(isInPictureInPictureMode);
  }

  @Override
  public void onPictureInPictureUiStateChanged(PictureInPictureUiState pipState) {
    super.onPictureInPictureUiStateChanged(pipState);
    // isTransitioningToPip exists only on API 35 and later, so older versions skip this
    // preparation.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
        && pipState.isTransitioningToPip()) {
      pictureInPicture().prepare();
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Focus gain reapplies the dark bar appearance and the window state; losing focus changes
    // nothing.
    if (hasFocus) {
      applyDarkSystemBarAppearance();
      PlayerWindowController.of(this).reapply();
    }
  }
}
