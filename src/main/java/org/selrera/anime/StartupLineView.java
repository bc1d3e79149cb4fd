/*
 * Draws a thin rounded track with a coloured beam sweeping across it, on its own translucent
 * surface placed above the window. The drawing runs on a dedicated thread driven by Choreographer
 * frame callbacks. Each frame re-posts itself until draw reports that it is finished or
 * surfaceDestroyed clears the holder. hideLine may be called from another thread and starts a
 * fade-out, after which the frames stop.
 */
package org.selrera.anime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.PathInterpolator;

final class StartupLineView extends SurfaceView implements SurfaceHolder.Callback {
    static final float WIDTH_DP = 120f;
    static final float OFFSET_DP = 77f;
    static final float THICK_DP = 3.0f;

    private static final long LINE_DELAY_MS = 350L;
    private static final long LINE_FADE_MS = 300L;
    private static final long SWEEP_MS = 1_400L;
    private static final long HIDE_MS = 160L;
    private static final int[] LIGHT =
        {
            Color.argb(0, 88, 194, 213),
            Color.rgb(88, 194, 213),
            Color.rgb(143, 137, 224),
            Color.rgb(208, 128, 204),
            Color.argb(0, 208, 128, 204),
        };
    private static final float[] LIGHT_STOPS = {0f, 0.30f, 0.50f, 0.70f, 1f};

    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF line = new RectF();
    private final PathInterpolator sweep = new PathInterpolator(0.45f, 0f, 0.55f, 1f);
    private final long started = SystemClock.uptimeMillis();
    private volatile SurfaceHolder holder;
    private volatile long hiddenAt = -1L;
    private HandlerThread thread;
    private Handler handler;

    StartupLineView(Context context) {
        super(context);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        track.setColor(Color.argb(26, 255, 255, 255));
    }

    void hideLine() {
        // A value of -1 means not hidden. Only the first call records a time, so later calls don't
        // restart the fade.
        if (hiddenAt < 0L) hiddenAt = SystemClock.uptimeMillis();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.holder = holder;
        thread = new HandlerThread("SelreraStartupLine");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Posting from inside the new thread means Choreographer.getInstance returns the instance
        // bound to that thread's looper, so frames arrive there instead of on the UI thread.
        handler.post(() -> Choreographer.getInstance().postFrameCallback(this::frame));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.holder = null;
        HandlerThread drawingThread = thread;
        thread = null;
        handler = null;
        if (drawingThread == null) return;
        drawingThread.quitSafely();
        try {
            // quitSafely lets messages that are already due still run. The join waits at most 200
            // ms, so teardown is not held up for long.
            drawingThread.join(200L);
        } catch (InterruptedException ignored) {
        }
    }

    private void frame(long frameTime) {
        SurfaceHolder current = holder;
        if (current == null) return;
        long now = SystemClock.uptimeMillis();
        boolean complete = draw(current, now);
        // The holder is read again because surfaceDestroyed may have cleared it during the draw.
        // In that case no further frame is scheduled.
        SurfaceHolder afterDraw = holder;
        if (!complete && afterDraw != null) {
            Choreographer.getInstance().postFrameCallback(this::frame);
        }
    }

    private boolean draw(SurfaceHolder current, long now) {
        Canvas canvas;
        try {
            canvas = current.lockCanvas();
        } catch (RuntimeException ignored) {
            // A failed lock counts as finished and ends the frame loop.
            return true;
        }
        // A null canvas means the surface is not ready yet. Returning false keeps trying on the
        // next frame.
        if (canvas == null) return false;
        boolean consumed = false;
        try {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            float width = canvas.getWidth();
            float height = canvas.getHeight();
            long visibleTime = now - started - LINE_DELAY_MS;
            // For example, 500 ms after construction visibleTime is 150, so visibility is 0.5.
            float visibility =
                visibleTime <= 0L ? 0f : Math.min(1f, visibleTime / (float) LINE_FADE_MS);
            if (hiddenAt >= 0L) {
                float hide = Math.min(1f, (now - hiddenAt) / (float) HIDE_MS);
                visibility *= 1f - hide;
                // Once the hide fade reaches 1, this cleared frame is posted and the loop ends.
                consumed = hide >= 1f;
            }
            if (visibility > 0f) {
                line.set(0f, 0f, width, height);
                track.setAlpha(Math.round(26f * visibility));
                canvas.drawRoundRect(line, height / 2f, height / 2f, track);
                float progress = (now - started) % SWEEP_MS / (float) SWEEP_MS;
                // Progress from 0 to 1 moves the centre from -0.625 to 1.625 widths. With a beam
                // half-width of 0.5, the beam starts fully off the left end (-1.125 to -0.125) and
                // ends fully off the right end (1.125 to 2.125).
                float center = (-0.625f + sweep.getInterpolation(progress) * 2.25f) * width;
                float beam = width * 0.50f;
                light.setShader(
                    new LinearGradient(
                        center - beam, 0f, center + beam, 0f, LIGHT, LIGHT_STOPS, Shader.TileMode.CLAMP));
                light.setAlpha(Math.round(255f * visibility));
                canvas.drawRoundRect(line, height / 2f, height / 2f, light);
            }
        } catch (Throwable error) {
            // The canvas is posted before the error is rethrown so the surface is not left locked.
            try {
                current.unlockCanvasAndPost(canvas);
            } catch (RuntimeException ignored) {
            }
            throw error;
        }
        try {
            current.unlockCanvasAndPost(canvas);
            return consumed;
        } catch (RuntimeException ignored) {
            return true;
        }
    }
}
