/*
 * Runs a small neural network that turns a 64 to 256 pixel RGBA frame into six condition values,
 * and then turns those values into a 17×17×17 RGB lookup table. The constructor parses a
 * fixed-size little-endian weight blob into Layer objects in one strict order. condition() runs
 * the image through five strided encoder stages and a linear head. lut() takes the six values
 * condition() returns, uses them to rescale and shift the colour network's layers, and samples
 * that network on the grid. Neither method changes any field, so the two share only the read-only
 * weights.
 */
package org.selrera.anime;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class AiHdrAgcm {
    /**
     * Grid points per colour axis; lut() spaces them 1/16 apart, so index 16 is exactly 1.0.
     */
    static final int LUT_SIZE = 17;
    /**
     * Smallest accepted frame edge; after five halvings a 64-pixel edge still leaves a 2-pixel
     * map.
     */
    static final int SAMPLE_EDGE = 64;
    /**
     * Channel counts between encoder stages: stage i maps CHANNELS[i] to CHANNELS[i + 1], starting
     * from the three RGB inputs.
     */
    private static final int[] CHANNELS = {3, 16, 32, 64, 128, 128};
    private final Layer[] encoder = new Layer[5];
    private final Layer[] scales = new Layer[3];
    private final Layer[] shifts = new Layer[3];
    private final Layer[] colour = new Layer[3];
    /**
     * Per-channel scale and offset for the instance normalization after each of the first four
     * encoder stages; the fifth stage has none.
     */
    private final float[][] gamma = new float[4][];
    private final float[][] beta = new float[4][];
    private final Layer features;

    AiHdrAgcm(byte[] bytes) {
        // The expected size is the 8-byte header plus 35,251 floats (27,552 encoder, 480
        // normalization, 774 feature head, 1,834 scale/shift and 4,611 colour values). At four
        // bytes each that gives 141,004 + 8 = 141,012.
        if (bytes.length != 141012
                || !Arrays.equals(Arrays.copyOf(bytes, 8), new byte[]{'A', 'G', 'C', 'M', '0', '1', 0, 0})) {
            throw new IllegalArgumentException("Invalid AGCM model");
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(8);
        // The read order must match the blob layout exactly: each encoder layer is followed by its
        // gamma and then its beta, and only the first four layers have them.
        for (int index = 0; index < encoder.length; index++) {
            encoder[index] = new Layer(buffer, CHANNELS[index], CHANNELS[index + 1]);
            if (index < gamma.length) {
                gamma[index] = read(buffer, CHANNELS[index + 1]);
                beta[index] = read(buffer, CHANNELS[index + 1]);
            }
        }
        features = new Layer(buffer, 128, 6);
        for (int index = 0; index < colour.length; index++) {
            // Scale and shift layers alternate for each colour layer. Each maps the six condition
            // values to one value per output neuron of the matching colour layer, which has 64, 64
            // and 3 outputs.
            scales[index] = new Layer(buffer, 6, index == 2 ? 3 : 64);
            shifts[index] = new Layer(buffer, 6, index == 2 ? 3 : 64);
        }
        colour[0] = new Layer(buffer, 3, 64);
        colour[1] = new Layer(buffer, 64, 64);
        colour[2] = new Layer(buffer, 64, 3);
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("Unexpected AGCM weights");
        }
    }

    /**
     * Reads count little-endian floats and rejects NaN or infinity, so a corrupt blob fails at
     * load time rather than corrupting every later output.
     */
    private static float[] read(ByteBuffer buffer, int count) {
        float[] values = new float[count];
        for (int index = 0; index < values.length; index++) {
            values[index] = buffer.getFloat();
            if (!Float.isFinite(values[index])) {
                throw new IllegalArgumentException("Nonfinite AGCM weight");
            }
        }
        return values;
    }

    /**
     * Returns the six values lut() expects. The frame must be tightly packed, row-major RGBA with
     * each side between 64 and 256 pixels, or IllegalArgumentException is thrown.
     */
    float[] condition(byte[] rgba, int width, int height) {
        if (width < SAMPLE_EDGE || height < SAMPLE_EDGE || width > 256 || height > 256
                || rgba.length != width * height * 4) {
            throw new IllegalArgumentException("Invalid AGCM frame");
        }
        float[] map = new float[width * height * 3];
        for (int index = 0; index < width * height; index++) {
            for (int channel = 0; channel < 3; channel++) {
                // The alpha byte at offset 3 is skipped; & 0xff turns the signed byte into 0..255
                // before it is scaled to 0..1.
                map[index * 3 + channel] = (rgba[index * 4 + channel] & 0xff) / 255.0f;
            }
        }
        int currentWidth = width;
        int currentHeight = height;
        for (int layerIndex = 0; layerIndex < encoder.length; layerIndex++) {
            Layer layer = encoder[layerIndex];
            // Each stage halves the size, rounding up, so 64 goes to 32, 16, 8, 4, 2 and 65 goes
            // to 33, 17, 9, 5, 3.
            int nextWidth = (currentWidth + 1) >> 1;
            int nextHeight = (currentHeight + 1) >> 1;
            float[] next = new float[nextWidth * nextHeight * layer.output];
            float[] patch = new float[layer.input];
            for (int y = 0; y < nextHeight; y++) {
                // The window is the 3×3 block centred on source pixel (2x, 2y), clipped to the
                // map; bottom and right are exclusive.
                int top = Math.max(0, y * 2 - 1);
                int bottom = Math.min(currentHeight, y * 2 + 2);
                for (int x = 0; x < nextWidth; x++) {
                    int left = Math.max(0, x * 2 - 1);
                    int right = Math.min(currentWidth, x * 2 + 2);
                    // Pixels outside the map act as zeros. The patch is the window sum divided by
                    // 9, and the bias is weighted by the share of the window that lies inside the
                    // map. The result therefore equals averaging the layer's per-pixel output with
                    // zero padding. A corner window covers 2×2 pixels, giving a divisor of 4/9,
                    // while an interior window gives 1.
                    double divisor = (double) (right - left) * (bottom - top) / 9.0;
                    for (int channel = 0; channel < patch.length; channel++) {
                        double sum = 0;
                        for (int source = top; source < bottom; source++) {
                            for (int point = left; point < right; point++) {
                                sum += map[(source * currentWidth + point) * layer.input + channel];
                            }
                        }
                        patch[channel] = (float) (sum / 9.0);
                    }
                    for (int output = 0; output < layer.output; output++) {
                        double value = layer.evaluate(patch, 0, output, divisor);
                        // Leaky ReLU: negative values are multiplied by 0.2.
                        next[(y * nextWidth + x) * layer.output + output] = (float) (value >= 0 ? value : value * 0.2);
                    }
                }
            }
            map = next;
            currentWidth = nextWidth;
            currentHeight = nextHeight;
            // Normalization runs on the downsampled, activated map; the last stage's output goes
            // to pooling without it.
            if (layerIndex < gamma.length) {
                normalize(map, currentWidth * currentHeight, layer.output, gamma[layerIndex], beta[layerIndex]);
            }
        }
        // Averages each channel over all remaining pixels, then a linear head with no activation
        // gives the six values. The stride of 128 matches the last encoder stage's output count.
        float[] pooled = new float[128];
        float[] result = new float[6];
        int pixels = currentWidth * currentHeight;
        for (int channel = 0; channel < pooled.length; channel++) {
            double sum = 0;
            for (int pixel = 0; pixel < pixels; pixel++) {
                sum += map[pixel * 128 + channel];
            }
            pooled[channel] = (float) (sum / pixels);
        }
        for (int output = 0; output < result.length; output++) {
            result[output] = (float) features.evaluate(pooled, 0, output, 1);
        }
        return result;
    }

    /**
     * Normalizes each channel in place using its mean and population variance over all pixels. The
     * 1e-5 added before the square root means a constant channel maps to bias instead of dividing
     * by zero.
     */
    private static void normalize(float[] feature, int pixels, int channels, float[] scale, float[] bias) {
        for (int channel = 0; channel < channels; channel++) {
            double sum = 0;
            double square = 0;
            for (int pixel = 0; pixel < pixels; pixel++) {
                sum += feature[pixel * channels + channel];
            }
            double average = sum / pixels;
            for (int pixel = 0; pixel < pixels; pixel++) {
                double centered = feature[pixel * channels + channel] - average;
                square += centered * centered;
            }
            double multiplier = scale[channel] / Math.sqrt(square / pixels + 1.0e-5);
            for (int pixel = 0; pixel < pixels; pixel++) {
                int index = pixel * channels + channel;
                feature[index] = (float) ((feature[index] - average) * multiplier + bias[channel]);
            }
        }
    }

    /**
     * condition must hold at least six values, as condition() returns. The result holds 17³ × 3 =
     * 14,739 floats, each clamped to 0..1.
     */
    float[] lut(float[] condition) {
        // Each colour layer becomes (W·x + b)·(1 + s) + t, with s and t computed from the
        // condition for each output neuron. Doing this once here keeps the 4,913 grid evaluations
        // at plain layer cost.
        Layer first = colour[0].conditioned(scales[0], shifts[0], condition);
        Layer second = colour[1].conditioned(scales[1], shifts[1], condition);
        Layer output = colour[2].conditioned(scales[2], shifts[2], condition);
        float[] lut = new float[LUT_SIZE * LUT_SIZE * LUT_SIZE * 3];
        float[] input = new float[3];
        float[] one = new float[64];
        float[] two = new float[64];
        int write = 0;
        // Blue is the outermost loop and red the innermost, so the entry for grid point (r, g, b)
        // starts at ((b * 17 + g) * 17 + r) * 3 and holds the three outputs in order.
        for (int blue = 0; blue < LUT_SIZE; blue++) {
            input[2] = blue / 16.0f;
            for (int green = 0; green < LUT_SIZE; green++) {
                input[1] = green / 16.0f;
                for (int red = 0; red < LUT_SIZE; red++) {
                    input[0] = red / 16.0f;
                    for (int channel = 0; channel < one.length; channel++) {
                        // Both hidden layers use ReLU.
                        one[channel] = (float) Math.max(0, first.evaluate(input, 0, channel, 1));
                    }
                    for (int channel = 0; channel < two.length; channel++) {
                        two[channel] = (float) Math.max(0, second.evaluate(one, 0, channel, 1));
                    }
                    for (int channel = 0; channel < 3; channel++, write++) {
                        double value = output.evaluate(two, 0, channel, 1);
                        // A non-finite value throws instead of being clamped, because Math.min and
                        // Math.max would pass NaN straight through.
                        if (!Double.isFinite(value)) {
                            throw new IllegalStateException("Invalid AGCM result");
                        }
                        lut[write] = (float) Math.max(0, Math.min(1, value));
                    }
                }
            }
        }
        return lut;
    }

    /**
     * A fully connected layer whose weights are stored row-major by output: row o holds the input
     * weights for output o.
     */
    private static final class Layer {
        final int input;
        final int output;
        final float[] weight;
        final float[] bias;

        Layer(ByteBuffer buffer, int input, int output) {
            // In the blob, each layer's weights come first, followed by its biases.
            this(input, output, read(buffer, input * output), read(buffer, output));
        }

        Layer(int input, int output, float[] weight, float[] bias) {
            this.input = input;
            this.output = output;
            this.weight = weight;
            this.bias = bias;
        }

        /**
         * Computes one output of W·values + bias·scale, reading inputs from offset. condition()
         * uses scale to weight the bias by window coverage, and every other caller passes 1.
         */
        double evaluate(float[] values, int offset, int destination, double scale) {
            double value = bias[destination] * scale;
            for (int source = 0; source < input; source++) {
                value += values[offset + source] * (double) weight[destination * input + source];
            }
            return value;
        }

        /**
         * Returns a new layer and leaves this one unchanged. scale and shift take the condition as
         * input and need one output per output of this layer.
         */
        Layer conditioned(Layer scale, Layer shift, float[] condition) {
            float[] nextWeight = new float[weight.length];
            float[] nextBias = new float[bias.length];
            for (int output = 0; output < this.output; output++) {
                double multiplier = scale.evaluate(condition, 0, output, 1) + 1;
                nextBias[output] = (float) (bias[output] * multiplier + shift.evaluate(condition, 0, output, 1));
                for (int source = 0; source < input; source++) {
                    nextWeight[output * input + source] = (float) (weight[output * input + source] * multiplier);
                }
            }
            return new Layer(input, this.output, nextWeight, nextBias);
        }
    }
}
