/*
 * Paints a dark backdrop with three slowly drifting translucent colour glows and redraws itself
 * every animation frame while it is attached and visible. Each glow's gradient is built once in
 * the constructor as a unit circle at the origin. On each frame, onDraw only moves and stretches
 * that gradient through one shared Matrix, so no shaders are created per frame.
 */
package org.selrera.anime;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public final class StartupAuroraView extends View {
    private static final int SKY = Color.rgb(8, 13, 22);
    /**
     * Each row holds x and y as fractions of the view size, then red, green and blue, then peak
     * alpha as a fraction of 255, then the drift period in seconds.
     */
    private static final float[][] AURORAS = {
        {0.18f, 0.28f, 59f, 210f, 207f, 0.20f, 12f},
        {0.84f, 0.76f, 150f, 109f, 244f, 0.22f, 15f},
        {0.30f, 0.86f, 221f, 117f, 194f, 0.12f, 18f},
    };

    private final Paint aurora = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RadialGradient[] shaders = new RadialGradient[AURORAS.length];
    private final Matrix matrix = new Matrix();
    private long started = -1L;

    public StartupAuroraView(Context context) {
        this(context, null);
    }

    public StartupAuroraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int index = 0; index < AURORAS.length; index++) {
            float[] layer = AURORAS[index];
            // Each gradient fades from the layer's colour at its peak alpha in the centre to the
            // same colour at zero alpha at radius 1, and CLAMP keeps it fully transparent beyond
            // that radius.
            shaders[index] =
                new RadialGradient(
                    0f,
                    0f,
                    1f,
                    new int[] {
                        Color.argb(
                            Math.round(255f * layer[5]),
                            (int) layer[2],
                            (int) layer[3],
                            (int) layer[4]),
                        Color.argb(0, (int) layer[2], (int) layer[3], (int) layer[4]),
                    },
                    null,
                    Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        // The clock starts at the first draw, not at construction, so the drift always begins at
        // phase zero.
        if (started < 0L) started = now;
        float seconds = (now - started) / 1000f;
        float width = getWidth();
        float height = getHeight();
        canvas.drawColor(SKY);
        for (int index = 0; index < AURORAS.length; index++) {
            float[] layer = AURORAS[index];
            // Makes one full cycle every layer[6] seconds. The first row, with 12, returns to its
            // start every 12 s while swaying horizontally by up to 3% of the width.
            double phase = seconds * Math.PI * 2.0 / layer[6];
            float x = (layer[0] + (float) Math.sin(phase) * 0.030f) * width;
            float y = (layer[1] + (float) Math.cos(phase * 0.8) * 0.025f) * height;
            // Scaling the unit-radius gradient turns it into an ellipse with radii of 62% of the
            // width and 50% of the height. The translate is applied afterwards so that it is not
            // scaled.
            matrix.setScale(width * 0.62f, height * 0.50f);
            matrix.postTranslate(x, y);
            shaders[index].setLocalMatrix(matrix);
            aurora.setShader(shaders[index]);
            canvas.drawRect(0f, 0f, width, height, aurora);
        }
        // Frames are requested only while attached and visible, so the loop stops otherwise and
        // resumes on the next invalidation.
        if (isAttachedToWindow() && getVisibility() == View.VISIBLE) postInvalidateOnAnimation();
    }
}
