/*
 * Plays a one-shot dismiss animation from a snapshot of the mini player. start places an ImageView
 * "ghost" showing the bitmap at the given rectangle inside the overlay, with rounded corners. It
 * then animates the ghost out by sliding down or collapsing in place. When the animation ends, the
 * ghost is removed, the bitmap is recycled and finished runs, so the caller must not use frame
 * afterwards. Any animation value other than "slide" gets the collapse.
 */
package org.selrera.anime;

import android.graphics.Bitmap;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

final class MiniDismissAnimation {
    static final long COLLAPSE_MS = 220;
    static final long SLIDE_MS = 260;
    static final String COLLAPSE = "collapse";
    static final String SLIDE = "slide";

    static void start(
        ViewGroup overlay,
        Bitmap frame,
        float left,
        float top,
        float width,
        float height,
        float radius,
        String animation,
        Runnable finished
    ) {
        ImageView ghost = new ImageView(overlay.getContext());
        ghost.setImageBitmap(frame);
        ghost.setScaleType(ImageView.ScaleType.FIT_XY);
        // The outline reads the view's current size, so the rounded clip follows the laid-out
        // ghost.
        ghost.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(
                    0,
                    0,
                    view.getWidth(),
                    view.getHeight(),
                    radius
                );
            }
        });
        ghost.setClipToOutline(true);
        // Sizes are rounded and kept at no less than 1 px, so a zero-size rectangle still adds a
        // view.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            Math.max(1, Math.round(width)),
            Math.max(1, Math.round(height))
        );
        params.leftMargin = Math.round(left);
        params.topMargin = Math.round(top);
        overlay.addView(ghost, params);
        // A centred pivot makes the scaling shrink the ghost toward its middle.
        ghost.setPivotX(width / 2);
        ghost.setPivotY(height / 2);

        float density = overlay.getResources().getDisplayMetrics().density;
        long duration = SLIDE.equals(animation) ? SLIDE_MS : COLLAPSE_MS;
        // The drawable is cleared before recycling, so the ImageView never draws a recycled
        // bitmap, and finished runs last.
        Runnable end = () -> {
            ViewGroup parent = (ViewGroup) ghost.getParent();
            if (parent != null) parent.removeView(ghost);
            ghost.setImageDrawable(null);
            if (!frame.isRecycled()) frame.recycle();
            finished.run();
        };

        if (SLIDE.equals(animation)) {
            // The ghost travels past the overlay's bottom edge plus 24 dp, and at least its own
            // height. For example, an overlay 2000 high with top 1700 at density 3 gives 300 + 72
            // = 372, which is kept over a height of 200.
            float distance = Math.max(
                overlay.getHeight() - top + density * 24f,
                height
            );
            // The slide accelerates out while fading and shrinking slightly.
            ghost
                .animate()
                .translationY(distance)
                .alpha(0f)
                .scaleX(0.96f)
                .scaleY(0.96f)
                .setDuration(duration)
                .setInterpolator(new PathInterpolator(0.4f, 0f, 1f, 1f))
                .withEndAction(end)
                .start();
        } else {
            // The collapse drops 8 dp while shrinking to 86% and fading, on a curve that starts
            // slowly.
            ghost
                .animate()
                .translationY(density * 8f)
                .scaleX(0.86f)
                .scaleY(0.86f)
                .alpha(0f)
                .setDuration(duration)
                .setInterpolator(new PathInterpolator(0.3f, 0f, 0.8f, 0.15f))
                .withEndAction(end)
                .start();
        }
    }

    private MiniDismissAnimation() {}
}
