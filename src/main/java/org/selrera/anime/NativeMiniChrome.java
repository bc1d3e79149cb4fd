/*
 * A non-interactive overlay view that draws, inside a rounded clip, a play/pause glyph that
 * cross-fades between its two shapes, a cross near the top-right corner, and a rotating buffering
 * ring. bounds positions it, reveal fades it in or out, and hideNow drops it at once. state feeds
 * in playback flags and animates the transport and spinner fractions that onDraw reads. Drawing
 * uses dp units after translating to the box and scaling by density. Value changes jump straight
 * to their targets while the view is invisible or fully transparent.
 */
package org.selrera.anime;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.PathInterpolator;

final class NativeMiniChrome extends View {
    /**
     * Lets animateValue write into either the transport or the spinner field through one code
     * path.
     */
    private interface Setter {
        void set(float value);
    }

    /**
     * ENTER is used for the fade-in and for value animations, and EXIT only for the fade-out.
     */
    private static final PathInterpolator ENTER =
            new PathInterpolator(0.2f, 0f, 0f, 1f);
    private static final PathInterpolator EXIT =
            new PathInterpolator(.3f, 0f, 1f, 1f);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();
    private final Path clip = new Path();
    private final Path glyph = new Path();

    private float density = 1f;
    private boolean shown;
    private boolean paused = true;
    private boolean buffering = true;
    /**
     * 0 shows the triangle (paused) and 1 shows the bars (playing); spinner is 1 while buffering.
     * The initial values match the initial flags.
     */
    private float transport;
    private float spinner = 1f;
    private ValueAnimator transportMotion;
    private ValueAnimator spinnerMotion;

    NativeMiniChrome(Context context) {
        super(context);
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Starts invisible at alpha 0, so the first reveal(true) fades in from zero.
        setVisibility(View.INVISIBLE);
        setAlpha(0f);
    }

    void bounds(float left, float top, float width, float height,
                float density) {
        // Exact float comparison; identical geometry skips rebuilding the clip path and redrawing.
        if (box.left == left && box.top == top && box.width() == width
                && box.height() == height && this.density == density) return;
        box.set(left, top, left + width, top + height);
        this.density = density;
        clip.reset();
        // The corner radius is 14 dp in pixels, e.g. 28 px at density 2.
        clip.addRoundRect(box, 14f * density, 14f * density,
                Path.Direction.CW);
        invalidate();
    }

    void reveal(boolean shown) {
        // A repeated request is ignored, so a fade already in flight is not restarted.
        if (shown == this.shown) return;
        this.shown = shown;
        animate().cancel();
        if (shown) {
            // Alpha is reset only when fully hidden; a view still fading out reverses from its
            // current alpha.
            if (getVisibility() != VISIBLE) {
                setAlpha(0f);
                setVisibility(VISIBLE);
            }
            animate()
                    .alpha(1f)
                    .setDuration(200L)
                    .setStartDelay(40L)
                    .setInterpolator(ENTER)
                    .withEndAction(null)
                    .start();
        } else {
            animate()
                    .alpha(0f)
                    .setDuration(120L)
                    .setStartDelay(0L)
                    .setInterpolator(EXIT)
                    .withEndAction(() -> {
                        // Hides only if no later reveal(true) has set shown again.
                        if (!this.shown) setVisibility(INVISIBLE);
                    })
                    .start();
        }
    }

    /**
     * Skips the fade entirely; a later reveal(true) then fades in from zero.
     */
    void hideNow() {
        shown = false;
        animate().cancel();
        setAlpha(0f);
        setVisibility(INVISIBLE);
    }

    void state(boolean paused, boolean buffering) {
        if (this.paused != paused) {
            this.paused = paused;
            // Transport goes to 1 when playing. The spinner grows in over 220 ms and fades out
            // over 160 ms.
            transportMotion = animateValue(
                    transportMotion, transport, paused ? 0f : 1f, 180L,
                    value -> transport = value);
        }
        if (this.buffering != buffering) {
            this.buffering = buffering;
            spinnerMotion = animateValue(
                    spinnerMotion, spinner, buffering ? 1f : 0f,
                    buffering ? 220L : 160L,
                    value -> spinner = value);
        }
    }

    /**
     * Each animation starts from the field's current value, so a reversal mid-way continues from
     * where it is. Returns null when it jumps straight to the target, and the caller stores that
     * null.
     */
    private ValueAnimator animateValue(ValueAnimator previous, float from,
                                       float to, long duration,
                                       Setter setter) {
        if (previous != null) previous.cancel();
        if (getVisibility() != VISIBLE || getAlpha() == 0f) {
            setter.set(to);
            invalidate();
            return null;
        }
        ValueAnimator motion = ValueAnimator.ofFloat(from, to);
        motion.setDuration(duration);
        motion.setInterpolator(ENTER);
        motion.addUpdateListener(animation -> {
            setter.set((Float) animation.getAnimatedValue());
            invalidate();
        });
        motion.start();
        return motion;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends running animators at their targets, so a detached view keeps no value mid-way and
        // is not invalidated afterwards.
        if (transportMotion != null) transportMotion.end();
        if (spinnerMotion != null) spinnerMotion.end();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until bounds has set a non-empty box.
        if (box.isEmpty()) return;
        canvas.save();
        canvas.clipPath(clip);
        canvas.translate(box.left, box.top);
        canvas.scale(density, density);

        // Both glyphs are drawn during the cross-fade; e.g. at transport 0.5 each has half alpha
        // and scale 0.8. The thresholds skip a glyph that is all but invisible.
        if (transport < .999f)
            drawTransport(canvas, true, 1f - transport);
        if (transport > .001f)
            drawTransport(canvas, false, transport);

        float width = box.width() / density;
        float height = box.height() / density;
        // The cross spans 14 dp, inset 15 dp from the top and right edges. It is stroked dark and
        // wide, then white and thinner, which outlines it.
        Path cross = new Path();
        float left = width - 29f;
        float right = width - 15f;
        cross.moveTo(left, 15f);
        cross.lineTo(right, 29f);
        cross.moveTo(right, 15f);
        cross.lineTo(left, 29f);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3.5f);
        paint.setColor(0xBB000000);
        canvas.drawPath(cross, paint);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.WHITE);
        canvas.drawPath(cross, paint);

        if (spinner > .001f) {
            float centerX = width / 2f;
            float centerY = height / 2f;
            // The radius shrinks from 14 dp to 11.2 dp as the spinner fades out; e.g. spinner 0.5
            // gives 12.6 dp.
            float radius = 14f * (.8f + .2f * spinner);
            RectF circle = new RectF(centerX - radius, centerY - radius,
                    centerX + radius, centerY + radius);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2.5f);
            paint.setColor(Color.argb(Math.round(85f * spinner),
                    255, 255, 255));
            canvas.drawOval(circle, paint);
            paint.setColor(Color.argb(Math.round(255f * spinner),
                    81, 199, 226));
            // One full turn per second: uptime modulo 1000 ms times 0.36 degrees, e.g. 250 ms
            // gives 90 degrees.
            float angle = (SystemClock.uptimeMillis() % 1000L) * .36f;
            canvas.drawArc(circle, angle, 85f, false, paint);
            // Keeps requesting frames while the ring shows, so the arc rotates without an
            // animator.
            postInvalidateOnAnimation();
        }
        canvas.restore();
    }

    /**
     * Draws a triangle or two bars centred near (23, 22) dp, scaled from 0.6 to 1 with alpha. A
     * dark fill-and-stroke underlay is followed by a white fill. The round join and cap stay on
     * the shared paint and also shape the cross strokes.
     */
    private void drawTransport(Canvas canvas, boolean play, float alpha) {
        glyph.reset();
        if (play) {
            glyph.moveTo(18f, 14f);
            glyph.lineTo(30f, 22f);
            glyph.lineTo(18f, 30f);
            glyph.close();
        } else {
            glyph.addRect(16f, 14f, 20f, 30f, Path.Direction.CW);
            glyph.addRect(25f, 14f, 29f, 30f, Path.Direction.CW);
        }
        float scale = .6f + .4f * alpha;
        // restoreToCount undoes only this scale and keeps onDraw's clip and translation.
        int save = canvas.save();
        canvas.scale(scale, scale, 23f, 22f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(1.5f);
        paint.setColor(Color.argb(Math.round(187f * alpha), 0, 0, 0));
        canvas.drawPath(glyph, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(Math.round(255f * alpha), 255, 255, 255));
        canvas.drawPath(glyph, paint);
        canvas.restoreToCount(save);
    }
}
