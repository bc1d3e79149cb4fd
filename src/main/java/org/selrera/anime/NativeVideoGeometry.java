package org.selrera.anime;

final class NativeVideoGeometry {
  static final int AMBIENT_OVERSAMPLE = 8;

  /** Whether width and height scaled by scale match the viewport within 3 px. */
  static boolean matchesViewport(
      double width, double height, double scale,
      int viewportWidth, int viewportHeight) {
    // Example: 1280x720 at scale 1.5 gives 1920x1080, which matches within the 3 px tolerance.
    return width > 0 && height > 0 && scale > 0
        && Math.abs(width * scale - viewportWidth) <= 3
        && Math.abs(height * scale - viewportHeight) <= 3;
  }

  /** Linearly interpolates x, y, width and the fifth value; height follows width at the given ratio. */
  static float[] interpolate(float[] source, float[] target,
      double sourceRatio, float fraction) {
    // Height comes from the interpolated width, not from index 3, so the aspect ratio stays fixed.
    // Example: width 1600 at 16/9 gives height 900.
    float clamped = Math.max(0f, Math.min(1f, fraction));
    float width = source[2] + (target[2] - source[2]) * clamped;
    return new float[] {
      source[0] + (target[0] - source[0]) * clamped,
      source[1] + (target[1] - source[1]) * clamped,
      width,
      (float) (width / sourceRatio),
      source[4] + (target[4] - source[4]) * clamped,
    };
  }

  /** Largest size with the given aspect ratio that fits the container. */
  static int[] fit(int containerWidth, int containerHeight, double ratio) {
    int safeWidth = Math.max(1, containerWidth);
    int safeHeight = Math.max(1, containerHeight);
    // A non-finite or non-positive ratio falls back to 16:9.
    if (!Double.isFinite(ratio) || ratio <= 0) ratio = 16.0 / 9.0;
    // A container wider than the ratio is height-limited. Example: 2400x1080 at 16/9 gives
    // 1920x1080, and 1080x2400 gives 1080x608.
    if ((double) safeWidth / safeHeight > ratio) {
      return new int[] { Math.max(1, (int) Math.round(safeHeight * ratio)), safeHeight };
    }
    return new int[] { safeWidth, Math.max(1, (int) Math.round(safeWidth / ratio)) };
  }

  /** Two-pixel strip near the bottom edge, as {left, top, right, bottom}. */
  static int[] ambientBottomStrip(int width, int height) {
    int safeWidth = Math.max(1, width);
    int safeHeight = Math.max(1, height);
    // Keeps up to 2 px between the strip and the bottom edge. Height 1080 gives rows 1076–1077,
    // height 3 gives rows 0–1, height 1 gives row 0.
    int reservedHeight = Math.min(2, Math.max(0, safeHeight - 2));
    int bottom = safeHeight - reservedHeight;
    int top = Math.max(0, bottom - 2);
    return new int[] { 0, top, safeWidth, bottom };
  }

  /** Integer box-averages RGB only; output alpha is always opaque. */
  static int[] boxAverage(int[] pixels, int width, int height,
      int targetWidth, int targetHeight) {
    // Pixels are row-major with stride width. Target sizes must be positive, and each cell covers
    // at least one source pixel, even when upscaling.
    int[] out = new int[targetWidth * targetHeight];
    for (int ty = 0; ty < targetHeight; ty++) {
      // Bin edges use integer division. Example: 10 columns into 3 gives ranges 0–3, 3–6 and 6–10.
      int yStart = ty * height / targetHeight;
      int yEnd = Math.max(yStart + 1, (ty + 1) * height / targetHeight);
      for (int tx = 0; tx < targetWidth; tx++) {
        int xStart = tx * width / targetWidth;
        int xEnd = Math.max(xStart + 1, (tx + 1) * width / targetWidth);
        // Long sums avoid overflow on large bins.
        long red = 0, green = 0, blue = 0;
        for (int y = yStart; y < yEnd; y++) {
          int row = y * width;
          for (int x = xStart; x < xEnd; x++) {
            int color = pixels[row + x];
            red += (color >>> 16) & 0xff;
            green += (color >>> 8) & 0xff;
            blue += color & 0xff;
          }
        }
        int count = (yEnd - yStart) * (xEnd - xStart);
        // Adding count/2 rounds each channel to the nearest value.
        out[ty * targetWidth + tx] = 0xff000000
            | ((int) ((red + count / 2) / count) << 16)
            | ((int) ((green + count / 2) / count) << 8)
            | (int)((blue + count / 2) / count);
      }
    }
    return out;
  }
}
