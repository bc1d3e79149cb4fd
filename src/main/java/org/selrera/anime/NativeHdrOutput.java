/*
 * Shows video as HDR: a SurfaceView whose render thread owns an EGL context on a PQ window
 * surface, hands out a Surface that SDR frames are written into, and redraws each arriving frame
 * through a shader that maps it with a 3D color cube. At most every 1.8 s it draws the current
 * frame into a 64x64 buffer, reads it back and runs AiHdrAgcm on a second thread, and the returned
 * cube is blended with the previous one and uploaded. Nothing is presented until the first cube
 * arrives. GL, EGL and sampling state are touched only on the render thread, and close tears them
 * down there.
 */
package org.selrera.anime;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES30;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * HDR output view. It receives SDR frames through an external OES texture,
 * expands them with the LUT predicted by the AGCM model and presents them on a
 * BT.2020 PQ EGL window.
 */
final class NativeHdrOutput extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Attribute and value passed to eglCreateWindowSurface to ask for the PQ color space, then
     * read back in initialize to confirm it was honored.
     */
    private static final int EGL_COLORSPACE_ATTRIBUTE = 0x309d;
    private static final int PQ_COLORSPACE = 0x3340;
    private static final int ES3_BIT = 0x40;
    /**
     * This attribute pair is appended by findConfig only for the 16-bit float fallback.
     */
    private static final int FLOAT_COMPONENT_TYPE = 0x3339;
    private static final int FLOAT_COMPONENT = 0x333b;
    /**
     * Side of the square RGBA8 sample handed to the model: 64x64 pixels, 16384 bytes.
     */
    private static final int EDGE = 64;
    /**
     * Entries per axis of the color cube: 17x17x17 RGB triples, 14739 floats.
     */
    private static final int LUT = 17;
    /**
     * Minimum uptime in milliseconds between two model samples.
     */
    private static final int SAMPLE_PERIOD = 1_800;

    /**
     * inputReady, rendered and failed are posted to the UI thread; framePresented is called
     * directly on the render thread after each new video frame is swapped.
     */
    interface Listener {
        void inputReady(Surface surface);
        void rendered();
        default void framePresented() {}
        void failed();
    }

    /**
     * The render handler runs every EGL and GL call; the inference handler loads and runs the
     * model off that thread.
     */
    private final Handler render;
    private final Handler inference;
    private final HandlerThread renderThread = new HandlerThread("Selrera HDR output");
    private final HandlerThread modelThread = new HandlerThread("Selrera HDR model");
    private final Listener listener;
    /**
     * Latest SurfaceTexture matrix, kept so redraws without a new frame reuse it.
     */
    private final float [] transform = new float[16];
    /**
     * Direct buffer that glReadPixels fills with the sample.
     */
    private final ByteBuffer sample = ByteBuffer.allocateDirect(EDGE * EDGE * 4);

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface window = EGL14.EGL_NO_SURFACE;
    private SurfaceTexture texture;
    private Surface input;
    private AiHdrAgcm model;
    private int program;
    private int oes;
    private int lutTexture;
    private int framebuffer;
    private int matrixUniform;
    private int sampleUniform;
    private int strengthUniform;
    /**
     * Volatile because resizeInput and the constructor write them on the caller's thread while
     * initialize reads them on the render thread.
     */
    private volatile int inputWidth;
    private volatile int inputHeight;
    private int width;
    private int height;
    /**
     * Written by setStrength on the caller's thread, read by draw on the render thread.
     */
    private volatile float strength;
    /**
     * True once a video frame has been latched; draws before that are skipped.
     */
    private boolean frame;
    /**
     * Set by capture and cleared by applyLut, so at most one sample is in flight.
     */
    private boolean inferencing;
    /**
     * Uptime at which the next capture may start; zero means the next draw.
     */
    private long nextSample;
    /**
     * Bumped by resetSample; a cube computed from an older revision is dropped.
     */
    private long sampleRevision;
    /**
     * Last uploaded cube, used for smoothing; while null nothing is presented.
     */
    private float [] priorLut;
    /**
     * Volatile because the UI, render and model threads all check these flags.
     */
    private volatile boolean closed;
    private volatile boolean failed;
    /**
     * Makes rendered() fire at most once.
     */
    private boolean reported;

    /**
     * True only on API 34 or later when the default display lists HDR10 or HDR10+; no EGL check
     * happens here, so initialize can still fail.
     */
    static boolean supported(Activity activity) {
        if (Build.VERSION.SDK_INT < 34) return false;
        Display display = activity.getWindowManager().getDefaultDisplay();
        for (int type : display.getHdrCapabilities().getSupportedHdrTypes())
            if (type == Display.HdrCapabilities.HDR_TYPE_HDR10 ||
                type == Display.HdrCapabilities.HDR_TYPE_HDR10_PLUS) return true;
        return false;
    }

    NativeHdrOutput(Activity activity, int videoWidth, int videoHeight,
                    int strengthPercent, Listener listener) {
        super(activity);
        this.listener = listener;
        // For example 75 gives 0.75, the mix factor between SDR and HDR in the shader.
        strength = strengthPercent / 100f;
        // Dimensions below 1 become 1 so the buffer size is never zero.
        inputWidth = Math.max(1, videoWidth);
        inputHeight = Math.max(1, videoHeight);
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The headroom request is made only on API 35 or later.
        if (Build.VERSION.SDK_INT >= 35) setDesiredHdrHeadroom(1.6f);
        renderThread.start();
        modelThread.start();
        render = new Handler(renderThread.getLooper());
        inference = new Handler(modelThread.getLooper());
        getHolder().addCallback(this);
    }

    /**
     * If the texture does not exist yet, initialize picks up the new size from these fields.
     */
    void resizeInput(int videoWidth, int videoHeight) {
        inputWidth = Math.max(1, videoWidth);
        inputHeight = Math.max(1, videoHeight);
        render.post(() -> {
            if (!closed && texture != null)
                texture.setDefaultBufferSize(inputWidth, inputHeight);
        });
    }

    void setStrength(int strengthPercent) {
        strength = strengthPercent / 100f;
        // Redraws the last latched frame with the new strength without latching a new one.
        render.post(() -> draw(false));
    }

    /**
     * Posted so it is ordered with capture and applyLut: zeroing nextSample forces a capture on
     * the next draw, clearing priorLut stops presentation and smoothing until a fresh cube
     * arrives, and the revision bump discards any result already in flight.
     */
    void resetSample() {
        render.post(() -> {
            nextSample = 0L;
            priorLut = null;
            ++sampleRevision;
        });
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        render.post(() -> {
            if (closed || failed) return;
            try {
                initialize(surface);
            } catch (RuntimeException e) {
                fail(e);
            }
        });
    }

    /**
     * The size is stored on the render thread and the current frame is redrawn at it.
     */
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        render.post(() -> {
            width = w;
            height = h;
            draw(false);
        });
    }

    /**
     * The EGL window is bound to this surface, so its removal is reported as a failure instead of
     * rebuilt; later surfaceCreated calls then return early.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        if (!closed && !failed)
            fail(new IllegalStateException("HDR display surface was removed"));
    }

    private void initialize(Surface surface) {
        // A repeated call after a window exists does nothing.
        if (window != EGL14.EGL_NO_SURFACE) return;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[1];
        require(display != EGL14.EGL_NO_DISPLAY &&
            EGL14.eglInitialize(display, version, 0, version, 0), "EGL initialize");
        String extensions = EGL14.eglQueryString(display, EGL14.EGL_EXTENSIONS);
        require(extensions != null && extensions.contains("EGL_EXT_gl_colorspace_bt2020_pq"),
                "BT.2020 PQ");
        // A 10-bit integer config is tried first; the 16-bit float one only if that fails and the
        // float pixel extension is listed.
        EGLConfig config = findConfig(false);
        if (config == null && extensions.contains("EGL_EXT_pixel_format_float"))
            config = findConfig(true);
        require(config != null, "10-bit EGL config");

        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
            new int[] {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                EGL14.EGL_NONE
            }, 0);
        require(context != EGL14.EGL_NO_CONTEXT, "ES 3 context");
        window = EGL14.eglCreateWindowSurface(display, config, surface,
            new int[] { EGL_COLORSPACE_ATTRIBUTE, PQ_COLORSPACE, EGL14.EGL_NONE }, 0);
        boolean current = window != EGL14.EGL_NO_SURFACE &&
            EGL14.eglMakeCurrent(display, window, window, context);
        require(current, "PQ window");
        int[] space = new int[1];
        // Reads the color space back, so a window that silently ignored the attribute fails here.
        require(EGL14.eglQuerySurface(display, window, EGL_COLORSPACE_ATTRIBUTE, space, 0) &&
                space[0] == PQ_COLORSPACE, "PQ output color space");
        // Swap interval 1 paces eglSwapBuffers to the display refresh.
        EGL14.eglSwapInterval(display, 1);

        program = link();
        GLES30.glUseProgram(program);
        matrixUniform = GLES30.glGetUniformLocation(program, "uvTransform");
        sampleUniform = GLES30.glGetUniformLocation(program, "sampleOnly");
        strengthUniform = GLES30.glGetUniformLocation(program, "strength");
        // Samplers are fixed to units 0 and 1, matching the binds made in draw.
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "videoFrame"), 0);
        GLES30.glUniform1i(GLES30.glGetUniformLocation(program, "colourLut"), 1);

        oes = newTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        texture = new SurfaceTexture(oes);
        texture.setDefaultBufferSize(inputWidth, inputHeight);
        // Frame callbacks arrive on the render handler, so updateTexImage runs where the context
        // is current.
        texture.setOnFrameAvailableListener(texture -> draw(true), render);
        input = new Surface(texture);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        lutTexture = newTexture(GLES30.GL_TEXTURE_3D);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_3D,
            GLES30.GL_TEXTURE_WRAP_R, GLES30.GL_CLAMP_TO_EDGE);
        // Storage is immutable and its contents undefined until applyLut uploads, but draw never
        // presents before that since priorLut stays null.
        GLES30.glTexStorage3D(GLES30.GL_TEXTURE_3D, 1, GLES30.GL_RGB16F, LUT, LUT, LUT);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE2);
        // This texture is only the 64x64 capture target attached to the framebuffer; no shader
        // samples it.
        int source = newTexture(GLES30.GL_TEXTURE_2D);
        GLES30.glTexStorage2D(GLES30.GL_TEXTURE_2D, 1, GLES30.GL_RGBA8, EDGE, EDGE);
        int[] buffers = new int[1];
        GLES30.glGenFramebuffers(1, buffers, 0);
        framebuffer = buffers[0];
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer);
        GLES30.glFramebufferTexture2D(GLES30.GL_FRAMEBUFFER, GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_TEXTURE_2D, source, 0);
        require(GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) ==
            GLES30.GL_FRAMEBUFFER_COMPLETE, "AGCM sample framebuffer");
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        require(GLES30.glGetError() == GLES30.GL_NO_ERROR, "HDR textures");

        // The flags are checked when the post runs, since close or fail may come first.
        post(() -> {
            if (!closed && !failed) listener.inputReady(input);
        });
    }

    /**
     * Asks for a single config; for the integer case the two optional entries become EGL_NONE and
     * end the list early. Returns null when the call fails or nothing matches.
     */
    private EGLConfig findConfig(boolean float16) {
        int channel = float16 ? 16 : 10;
        int[] attributes = {
            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT,
            EGL14.EGL_RENDERABLE_TYPE, ES3_BIT,
            EGL14.EGL_RED_SIZE, channel,
            EGL14.EGL_GREEN_SIZE, channel,
            EGL14.EGL_BLUE_SIZE, channel,
            EGL14.EGL_ALPHA_SIZE, float16 ? 16 : 2,
            float16 ? FLOAT_COMPONENT_TYPE : EGL14.EGL_NONE,
            float16 ? FLOAT_COMPONENT : EGL14.EGL_NONE,
            EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        return EGL14.eglChooseConfig(display, attributes, 0,
            configs, 0, 1, count, 0) && count[0] > 0 ? configs[0] : null;
    }

    /**
     * advanceVideo is true only from the frame-available listener and latches the newest frame;
     * false redraws the last latched frame after a strength, size or cube change. Textures are
     * bound, a capture may run, then the frame is presented. Any runtime exception becomes fail.
     */
    private void draw(boolean advanceVideo) {
        if (closed || failed || texture == null) return;
        try {
            if (advanceVideo) {
                texture.updateTexImage();
                texture.getTransformMatrix(transform);
                frame = true;
            }
            // Nothing is drawn before the first frame or before surfaceChanged supplied a size.
            if (!frame || width < 1 || height < 1) return;

            GLES30.glUseProgram(program);
            GLES30.glUniformMatrix4fv(matrixUniform, 1, false, transform, 0);
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
            GLES30.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oes);
            GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, lutTexture);

            // capture reuses the texture bindings just made and leaves the window framebuffer
            // bound.
            if (!inferencing && SystemClock.uptimeMillis() >= nextSample)
                capture();
            // Until the first cube is uploaded, frames are latched and sampled but not shown, so
            // the listener calls wait too.
            if (priorLut == null) return;
            GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
            GLES30.glViewport(0, 0, width, height);
            GLES30.glUniform1i(sampleUniform, 0);
            GLES30.glUniform1f(strengthUniform, strength);
            // Three vertices with no buffers: the vertex shader builds one oversized triangle from
            // gl_VertexID.
            GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3);
            require(GLES30.glGetError() == GLES30.GL_NO_ERROR &&
                EGL14.eglSwapBuffers(display, window), "HDR present");
            // Only new frames count; redraws do not.
            if (advanceVideo) listener.framePresented();
            if (!reported) {
                reported = true;
                post(() -> {
                    if (!closed && !failed) listener.rendered();
                });
            }
        } catch (RuntimeException e) {
            fail(e);
        }
    }

    /**
     * Runs inside draw on the render thread. Draws the raw frame with sampleOnly set, scaled to
     * 64x64, reads it back and queues inference; the cube returns through render.post to applyLut
     * with the revision current at capture time.
     */
    private void capture() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, framebuffer);
        GLES30.glViewport(0, 0, EDGE, EDGE);
        GLES30.glUniform1i(sampleUniform, 1);
        GLES30.glDrawArrays(GLES30.GL_TRIANGLES, 0, 3);
        sample.clear();
        GLES30.glReadPixels(0, 0, EDGE, EDGE,
            GLES30.GL_RGBA, GLES30.GL_UNSIGNED_BYTE, sample);
        require(GLES30.glGetError() == GLES30.GL_NO_ERROR, "AGCM frame sample");

        // OpenGL returns the bottom row first; flip into top-down RGBA rows.
        byte [] rgba = new byte[sample.capacity()];
        int row = EDGE * 4;
        // The first row read, the bottom one, lands at offset 63 * 256 = 16128 and the last at 0.
        for (int y = EDGE - 1; y >= 0; --y) sample.get(rgba, y * row, row);
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, 0);
        // A capture at uptime 10000 allows the next at 11800 at the earliest, later while
        // inference is still running.
        nextSample = SystemClock.uptimeMillis() + SAMPLE_PERIOD;
        inferencing = true;
        final long revision = sampleRevision;
        inference.post(() -> {
            try {
                if (closed || failed) return;
                // Loaded on the first sample and kept; only the model thread touches it.
                if (model == null) {
                    try (InputStream asset =
                             getContext().getAssets().open("ai-hdr/agcm.bin")) {
                        ByteArrayOutputStream bytes =
                            new ByteArrayOutputStream(141_012);
                        byte [] buffer = new byte[8192];
                        for (int read; (read = asset.read(buffer)) != -1; )
                            bytes.write(buffer, 0, read);
                        model = new AiHdrAgcm(bytes.toByteArray());
                    }
                }
                // rgba is a new array per capture, so the next capture cannot overwrite it.
                float [] cube = model.lut(model.condition(rgba, EDGE, EDGE));
                render.post(() -> applyLut(cube, revision));
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    /**
     * inferencing is cleared first so a dropped result still lets the next capture be scheduled; a
     * stale revision only redraws, which may capture again at once because resetSample zeroed
     * nextSample.
     */
    private void applyLut(float [] next, long revision) {
        inferencing = false;
        if (closed || failed) return;
        if (revision != sampleRevision) {
            draw(false);
            return;
        }
        // Each entry keeps 60% of the old value: old 0.5 and new 1.0 give 0.7. The first cube
        // after a reset is uploaded as is.
        if (priorLut != null)
            for (int i = 0; i < next.length; ++i)
                next[i] = priorLut[i] * 0.6f + next[i] * 0.4f;
        // next must hold at least 14739 floats for the 17x17x17 RGB upload.
        FloatBuffer buffer = ByteBuffer.allocateDirect(next.length * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(next).rewind();
        GLES30.glActiveTexture(GLES30.GL_TEXTURE1);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_3D, lutTexture);
        GLES30.glTexSubImage3D(GLES30.GL_TEXTURE_3D, 0, 0, 0, 0, LUT, LUT, LUT,
            GLES30.GL_RGB, GLES30.GL_FLOAT, buffer);
        priorLut = next;
        // The redraw shows the new cube on the last frame at once; the first cube also starts
        // presentation.
        draw(false);
    }

    /**
     * Repeated calls return early. Pending inference is dropped and the model thread quits after
     * its current task; EGL teardown runs on the render thread after work already queued, then
     * that thread quits.
     */
    void close() {
        if (closed) return;
        closed = true;
        getHolder().removeCallback(this);
        inference.removeCallbacksAndMessages(null);
        modelThread.quitSafely();
        render.post(() -> {
            if (input != null) input.release();
            if (texture != null) texture.release();
            if (display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (window != EGL14.EGL_NO_SURFACE)
                    EGL14.eglDestroySurface(display, window);
                if (context != EGL14.EGL_NO_CONTEXT)
                    EGL14.eglDestroyContext(display, context);
                EGL14.eglTerminate(display);
            }
            renderThread.quitSafely();
        });
    }

    /**
     * May run on any thread; only the first failure is logged and reported, and resources are left
     * for close to release.
     */
    private void fail(Exception e) {
        if (closed || failed) return;
        failed = true;
        Log.w("SelreraHdr", "HDR path unavailable", e);
        post(() -> {
            if (!closed) listener.failed();
        });
    }

    /**
     * The current EGL error code is appended in hex, also when the check is on a GL result.
     */
    private static void require(boolean condition, String stage) {
        if (!condition)
            throw new IllegalStateException(stage + " (EGL " +
                Integer.toHexString(EGL14.eglGetError()) + ")");
    }

    /**
     * Binds to the active unit, so callers select the unit before calling.
     */
    private static int newTexture(int target) {
        int[] ids = new int[1];
        GLES30.glGenTextures(1, ids, 0);
        GLES30.glBindTexture(target, ids[0]);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(target, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        return ids[0];
    }

    private static int compile(int type, String source) {
        int shader = GLES30.glCreateShader(type);
        GLES30.glShaderSource(shader, source);
        GLES30.glCompileShader(shader);
        int[] status = new int[1];
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0);
        // A compile failure throws with the shader info log as its message.
        require(status[0] == GLES30.GL_TRUE, GLES30.glGetShaderInfoLog(shader));
        return shader;
    }

    private static int link() {
        int vertex = compile(GLES30.GL_VERTEX_SHADER, VERTEX);
        int fragment = compile(GLES30.GL_FRAGMENT_SHADER, FRAGMENT);
        int id = GLES30.glCreateProgram();
        GLES30.glAttachShader(id, vertex);
        GLES30.glAttachShader(id, fragment);
        GLES30.glLinkProgram(id);
        // Deleting after linking only flags the shaders; the program keeps them.
        GLES30.glDeleteShader(vertex);
        GLES30.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES30.glGetProgramiv(id, GLES30.GL_LINK_STATUS, status, 0);
        require(status[0] == GLES30.GL_TRUE, GLES30.glGetProgramInfoLog(id));
        return id;
    }

    /**
     * Vertex 1 at (3, -1) gets uv (2, 0) before the transform, so the visible square maps to uv 0
     * to 1 and the SurfaceTexture matrix then orients it.
     */
    private static final String VERTEX =
        "#version 300 es\n" +
        "uniform mat4 uvTransform;\n" +
        "out vec2 uv;\n" +
        "void main() {\n" +
        "    vec2 p = gl_VertexID == 0 ? vec2(-1., -1.) :" +
        " gl_VertexID == 1 ? vec2(3., -1.) : vec2(-1., 3.);\n" +
        "    gl_Position = vec4(p, 0., 1.);\n" +
        "    uv = (uvTransform * vec4(p * .5 + .5, 0., 1.)).xy;\n" +
        "}\n";

    /**
     * The cube lookup (source * 16 + .5) / 17 maps 0 to 0.5/17 and 1 to 16.5/17, the centers of
     * the first and last texels. Target luma: original 1.0 and predicted 1.9 give excess 0.9 and
     * add .45 * .9 / 1.35 = 0.3, so 1.3, and the boost stays below 0.45; original 0.3 and
     * predicted 0.2 give 0.29. A max channel above 1.55 is pulled toward gray until it equals
     * 1.55.
     */
    private static final String FRAGMENT =
        "#version 300 es\n" +
        "#extension GL_OES_EGL_image_external_essl3 : require\n" +
        "precision highp float;\n" +
        "uniform highp samplerExternalOES videoFrame;\n" +
        "uniform highp sampler3D colourLut;\n" +
        "uniform bool sampleOnly;\n" +
        "uniform float strength;\n" +
        "in vec2 uv;\n" +
        "out vec4 outputColor;\n" +
        "vec3 linearSrgb(vec3 x) {\n" +
        "    return mix(pow((x + .055) / 1.055, vec3(2.4))," +
        " x / 12.92, lessThanEqual(x, vec3(.04045)));\n" +
        "}\n" +
        "vec3 decodePQ(vec3 x) {\n" +
        "    vec3 p = pow(clamp(x, 0., 1.), vec3(32. / 2523.));\n" +
        "    return 100. * pow(max(p - 3424. / 4096., 0.) /" +
        " (2413. / 128. - (2392. / 128.) * p), vec3(16384. / 2610.));\n" +
        "}\n" +
        "vec3 encodePQ(vec3 x) {\n" +
        "    vec3 p = pow(clamp(x * .0203, 0., 1.), vec3(2610. / 16384.));\n" +
        "    return pow((3424. / 4096. + (2413. / 128.) * p) /" +
        " (1. + (2392. / 128.) * p), vec3(2523. / 32.));\n" +
        "}\n" +
        "void main() {\n" +
        "    vec3 source = clamp(texture(videoFrame, uv).rgb, 0., 1.);\n" +
        "    if (sampleOnly) { outputColor = vec4(source, 1.); return; }\n" +
        "    vec3 linear = linearSrgb(source);\n" +
        "    vec3 sdr = mat3(.627404, .069097, .016391, .329283, .919540, .088013," +
        " .043313, .011362, .895595) * linear;\n" +
        "    vec3 hdr = decodePQ(texture(colourLut, (source * 16. + .5) / 17.).rgb);\n" +
        "    vec3 luma = vec3(.26270021, .67799807, .05930172);\n" +
        "    float original = dot(sdr, luma), predicted = dot(hdr, luma);\n" +
        "    float excess = max(predicted - original, 0.);\n" +
        "    float target = original - .1 * max(original - predicted, 0.)\n" +
        "        + smoothstep(.55, .98, original) * .45 * excess / (.45 + excess);\n" +
        "    vec3 adjusted = predicted > 1e-6 ? hdr * (target / predicted) : sdr;\n" +
        "    float hi = max(adjusted.r, max(adjusted.g, adjusted.b));\n" +
        "    if (hi > 1.55) adjusted = mix(vec3(target), adjusted," +
        " (1.55 - target) / (hi - target));\n" +
        "    outputColor = vec4(encodePQ(mix(sdr, adjusted, strength)), 1.);\n" +
        "}\n";
}
