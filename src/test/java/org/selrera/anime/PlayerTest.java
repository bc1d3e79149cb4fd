/*
 * Drives the native player plugin through the same bridge calls the page makes, inside a
 * Robolectric activity started by PageHost, and checks both the replies and their effects on the
 * engine, window, audio and system services. Most tests first attach session "s1" and hand its
 * video view a surface texture, because commands assume an attached, drawable session. They then
 * send surfaceCommand actions through command and state, which merge the session id and action
 * into the payload. Asynchronous results are collected by listening for plugin events or polling
 * replies while ticking the main looper.
 */
package org.selrera.anime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import is.xyz.mpv.MPVLib;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The NativeAnimePlayer jobs (JOBS.md 16 to 22) as the page calls them through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Plugin name every bridge call in this class is addressed to.
     */
    private static final String PLAYER = "NativeAnimePlayer";
    /**
     * An https stream URL that load accepts; the rejected URLs in the first test differ from it in
     * scheme or host.
     */
    private static final String VIDEO = "https://cdn.example/anime/ep1.m3u8";

    /** Starts the app with an attached session whose video view the display has given a texture. */
    private static PageHost attached(String session) {
        return attach(PageHost.start(null), session);
    }

    static PageHost attach(PageHost host, String session) {
        host.resolve(PLAYER, "surfaceAttach", new JSObject().put("sessionId", session));
        // Looked up from the web view's root view, so it depends on surfaceAttach having already
        // added the video view to the same hierarchy.
        NativeMpvView video = find(host.webView.getRootView(), NativeMpvView.class);
        SurfaceTexture texture = new SurfaceTexture(0);
        video.setSurfaceTexture(texture);
        video.onSurfaceTextureAvailable(texture, 1280, 720);
        return host;
    }

    /**
     * Depth-first search over the view tree that returns the first view of the given type,
     * checking a group before its children and the children in index order. It returns null when
     * nothing matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                T found = find(group.getChildAt(index), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static JSONObject command(PageHost host, String session, String action, JSObject payload) {
        // Puts sessionId and action into the caller's payload object itself, so a payload passed
        // here carries both keys afterwards.
        return host.call(PLAYER, "surfaceCommand", payload.put("sessionId", session).put("action", action));
    }

    private static JSONObject state(PageHost host, String action, JSObject payload) {
        // Always uses session "s1". It fails the test with the action name and full reply unless
        // success is true, then returns only the data object, which may be null.
        JSONObject reply = command(host, "s1", action, payload);
        assertTrue(action + ": " + reply, reply.optBoolean("success"));
        return reply.optJSONObject("data");
    }

    @Test
    public void playbackLoadsAndControlsTheEngineForItsOwnSessionOnly() throws Exception {
        PageHost host = PageHost.start(null);
        // With no sessionId, surfaceAttach is refused before any session exists.
        assertFalse(host.call(PLAYER, "surfaceAttach", new JSObject()).optBoolean("success"));
        host = attached("s1");
        String events = host.listen(PLAYER, "surfaceState");

        // A local file URL and an https URL with no host are both refused, so only the full
        // network form in VIDEO loads.
        assertFalse(command(host, "s1", "load", new JSObject().put("url", "file:///sdcard/ep1.mkv")).optBoolean("success"));
        assertFalse(command(host, "s1", "load", new JSObject().put("url", "https:ep1.m3u8")).optBoolean("success"));
        // The mediaId given to load is echoed back, and the engine's path property shows the URL
        // really reached the engine.
        JSONObject loaded = state(host, "load", new JSObject().put("url", VIDEO).put("mediaId", "m1"));
        assertEquals("m1", loaded.getString("mediaId"));
        assertEquals(VIDEO, MPVLib.INSTANCE.getPropertyString("path"));

        assertFalse(state(host, "play", new JSObject()).getBoolean("paused"));
        JSONObject sought = state(host, "seek", new JSObject().put("value", 42.5));
        assertTrue(sought.getBoolean("ready"));
        assertEquals(42.5, sought.getDouble("position"), 0);
        assertTrue(state(host, "pause", new JSObject()).getBoolean("paused"));
        assertEquals(2.0, state(host, "speed", new JSObject().put("value", 2)).getDouble("speed"), 0);
        // A speed of 9 comes back as 4.0, so requests above the top speed are clamped rather than
        // refused, while 2 is kept as given.
        assertEquals(4.0, state(host, "speed", new JSObject().put("value", 9)).getDouble("speed"), 0);
        assertTrue(state(host, "controls", new JSObject().put("next", true)).has("sequence"));

        // Another session is refused; a command naming another media does nothing.
        assertFalse(command(host, "s2", "play", new JSObject()).optBoolean("success"));
        // The seek still succeeds, but because mediaId m0 is not the loaded m1, the reply data has
        // no position.
        assertFalse(state(host, "seek", new JSObject().put("value", 3).put("mediaId", "m0")).has("position"));
        List<JSONObject> snapshots = host.await(events);
        // The last state event published during these calls belongs to s1, so the refused s2
        // command produced no snapshot of its own.
        assertEquals("s1", snapshots.get(snapshots.size() - 1).getJSONObject("data").getString("sessionId"));

        JSONObject stopped = state(host, "stop", new JSObject());
        // Stop clears the current media to an empty id and leaves the engine idle, and after
        // detach the same session can no longer command.
        assertEquals("", stopped.getString("mediaId"));
        assertTrue(MPVLib.INSTANCE.getPropertyBoolean("idle-active"));
        assertTrue(host.call(PLAYER, "surfaceDetach", new JSObject().put("sessionId", "s1")).optBoolean("success"));
        assertFalse(command(host, "s1", "play", new JSObject()).optBoolean("success"));
    }

    @Test
    public void previewSeeksAndCapturesTheNextFrame() throws Exception {
        PageHost host = attached("s1");
        state(host, "load", new JSObject().put("url", VIDEO).put("mediaId", "m1"));
        NativeMpvView video = find(host.webView.getRootView(), NativeMpvView.class);
        // Sent without waiting for a reply, because the preview answers only after a later frame
        // arrives.
        String callback = host.send(PLAYER, "surfaceCommand",
                new JSObject().put("sessionId", "s1").put("action", "preview").put("value", 12));
        List<JSONObject> replies = host.replies(callback);
        // Each pass fakes a new frame on the view's texture and runs the main looper once. The
        // loop gives up after 400 passes, so a preview that never answers fails at replies.get(0).
        for (int tries = 0; replies.isEmpty() && tries < 400; tries++) {
            video.onSurfaceTextureUpdated(video.getSurfaceTexture());
            PageHost.tick();
            replies = host.replies(callback);
        }
        JSONObject preview = replies.get(0).getJSONObject("data");
        assertTrue(preview.getString("imageUrl").startsWith("data:image/jpeg;base64,"));
        // The captured frame reports the requested time 12 as frameTime and comes back inline as a
        // JPEG data URL.
        assertEquals(12.0, preview.getDouble("frameTime"), 0);
    }

    @Test
    public void enhanceHandsTheModeShadersToTheEngine() throws Exception {
        PageHost host = attached("s1");
        state(host, "load", new JSObject().put("url", VIDEO).put("mediaId", "m1"));
        // Expected shader counts by position in modes: fast hands 2 shaders to the engine and the
        // other three modes hand 6 each, both in the reply and in the engine's glsl-shaders list.
        int[] counts = {2, 6, 6, 6};
        String[] modes = {"fast", "balanced", "quality", "ultra"};
        for (int index = 0; index < modes.length; index++) {
            JSONObject enhanced = state(host, "enhance", new JSObject().put("mode", modes[index]));
            assertEquals(modes[index], enhanced.getString("mode"));
            assertEquals(counts[index], enhanced.getInt("shaderCount"));
            assertEquals(counts[index], MPVLib.INSTANCE.getPropertyNode("glsl-shaders").asArray().length);
        }
        // The shader files are copied into the app's files directory before use, and this one,
        // used by a later mode, must be non-empty.
        File copied = new File(host.activity.getFilesDir(), "anime4k-v3.2-demo-3/Anime4K_Restore_CNN_L.glsl");
        assertTrue(copied.length() > 0);
        // An unknown mode name is refused. Switching to off then empties the engine's shader list.
        assertFalse(command(host, "s1", "enhance", new JSObject().put("mode", "sharpest")).optBoolean("success"));
        assertEquals("off", state(host, "enhance", new JSObject().put("mode", "off")).getString("mode"));
        assertEquals(0, MPVLib.INSTANCE.getPropertyNode("glsl-shaders").asArray().length);
    }

    @Test
    public void deviceVolumeBrightnessAndMuteAreRestoredOnStopAndResume() throws Exception {
        PageHost host = PageHost.start(null);
        AudioManager audio = (AudioManager) host.activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The device volume is set to 3 before attaching so restoring can be checked against a
        // value other than the maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        attach(host, "s1");

        state(host, "volume", new JSObject().put("value", 1.0));
        // A volume of 1.0 maps to the stream maximum, which varies by device.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0.25, state(host, "brightness", new JSObject().put("value", 0.25)).getDouble("brightness"), 0.001);
        // The window brightness is only seen after the main looper runs, so the change reaches the
        // window through posted work rather than during the call.
        PageHost.idle();
        assertEquals(0.25f, host.activity.getWindow().getAttributes().screenBrightness, 0.001f);
        assertTrue(state(host, "mute", new JSObject().put("value", true)).getBoolean("muted"));
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Unmuting reports volume as a fraction, so fraction times max rounds back to max, the
        // volume set before muting.
        assertEquals(max, Math.round(state(host, "mute", new JSObject().put("value", false)).getDouble("volume") * max));

        host.call(PLAYER, "surfaceDetach", new JSObject().put("sessionId", "s1"));
        PageHost.idle();
        // Detaching puts back the volume of 3 from before attach and sets brightness to -1, the
        // window value meaning no override.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(-1f, host.activity.getWindow().getAttributes().screenBrightness, 0f);

        // Attaching the same session again re-applies its maximum volume and 0.25 brightness, so
        // the session keeps these choices across detach.
        host.resolve(PLAYER, "surfaceAttach", new JSObject().put("sessionId", "s1"));
        PageHost.idle();
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0.25f, host.activity.getWindow().getAttributes().screenBrightness, 0.001f);
    }

    @Test
    public void layoutAndMotionCallsMoveTheVideoForTheOwningSession() throws Exception {
        PageHost host = attached("s1");
        NativeMpvView video = find(host.webView.getRootView(), NativeMpvView.class);
        JSObject bounds = new JSObject().put("sessionId", "s1").put("x", 0).put("y", 0).put("width", 160)
                .put("height", 90).put("visible", true);
        host.resolve(PLAYER, "surfaceBounds", bounds);
        // Bounds marked visible make the video view fully opaque.
        assertEquals(1f, video.getAlpha(), 0f);

        // An easing array with a non-numeric entry is refused.
        assertFalse(host.resolve(PLAYER, "configureMotion",
                new JSObject().put("easing", new JSArray().put(0.2).put("x").put(0.3).put(1))).getBoolean("accepted"));
        assertTrue(host.resolve(PLAYER, "configureMotion",
                new JSObject().put("easing", new JSArray().put(0.2).put(1).put(0.3).put(1)).put("miniDuration", 300))
                .getBoolean("accepted"));
        // Accepting the curve updated the shared motion profile, so miniDuration 300 now sets the
        // mini duration asked for 600 ms.
        assertEquals(300, NativeMotionProfile.SHARED.duration(600, true));
        host.resolve(PLAYER, "markMotion", new JSObject().put("startedAt", 5));

        // The flight from and to rectangles are in page pixels, scaled by pixelRatio 1 inside a
        // viewport the size of the web view.
        JSObject flight = new JSObject().put("sessionId", "s1").put("viewportWidth", host.webView.getWidth())
                .put("viewportHeight", host.webView.getHeight()).put("pixelRatio", 1).put("duration", 100)
                .put("from", new JSObject().put("x", 0).put("y", 0).put("width", 160).put("height", 90))
                .put("to", new JSObject().put("x", 10).put("y", 20).put("width", 80).put("height", 45));
        host.resolve(PLAYER, "surfaceAnimate", flight);
        host.resolve(PLAYER, "surfacePrepareFullscreen", new JSObject().put("sessionId", "s1"));
        JSObject full = new JSObject().put("sessionId", "s1").put("viewportWidth", host.webView.getWidth())
                .put("viewportHeight", host.webView.getHeight()).put("pixelRatio", 1).put("x", 0).put("y", 0)
                .put("width", host.webView.getWidth()).put("height", host.webView.getHeight());
        assertTrue(host.resolve(PLAYER, "surfaceFullscreenAnimate", full).getBoolean("accepted"));
        // The put changes the shared full object to s2 and is refused, because only the attached
        // s1 may animate.
        assertFalse(host.resolve(PLAYER, "surfaceFullscreenAnimate", full.put("sessionId", "s2")).getBoolean("accepted"));
        host.resolve(PLAYER, "surfaceDismiss", new JSObject().put("sessionId", "s1").put("style", "slide"));
        assertTrue(host.call(PLAYER, "surfaceDetach", new JSObject().put("sessionId", "s1")).optBoolean("success"));
        // After a slide dismiss and detach, the video view is fully transparent.
        assertEquals(0f, video.getAlpha(), 0f);
    }

    @Test
    public void windowCallsEnterAndLeaveFullscreenAndTurnIt() throws Exception {
        PageHost host = attached("s1");
        JSONObject entered = host.resolve(PLAYER, "setFullscreen", new JSObject().put("active", true));
        assertTrue(entered.getBoolean("active"));
        assertTrue(host.resolve(PLAYER, "isFullscreen", null).getBoolean("active"));
        // Read before toggling, so the assertion below proves toggleOrientation changed the
        // reported orientation.
        String before = host.resolve(PLAYER, "isFullscreen", null).getString("orientation");
        String turned = host.resolve(PLAYER, "toggleOrientation", null).getString("orientation");
        assertFalse(before.equals(turned));
        assertFalse(host.resolve(PLAYER, "setFullscreen", new JSObject().put("active", false)).getBoolean("active"));
        assertFalse(PlayerWindowController.of(host.activity).isFullscreen());

        JSONObject rotation = host.resolve(PLAYER, "configureRotation", new JSObject().put("autoFullscreen", true));
        assertTrue(rotation.getBoolean("enabled"));
        // autoRotate stays false here, while the tilt test enables system auto-rotate and adds an
        // accelerometer before it reads true.
        assertFalse(rotation.getBoolean("autoRotate"));
        // Omitting autoFullscreen turns rotation handling off.
        assertFalse(host.resolve(PLAYER, "configureRotation", new JSObject()).getBoolean("enabled"));

        // A destroyed activity is no longer held through its controller.
        host.controller.pause().stop().destroy();
        Map<?, ?> controllers = ReflectionHelpers.getStaticField(PlayerWindowController.class, "CONTROLLERS");
        assertFalse(controllers.containsKey(host.activity));
    }

    @Test
    public void aLandscapeTiltWhileWatchingInlineAsksThePageForFullscreen() throws Exception {
        PageHost host = PageHost.start(null);
        // System auto-rotate must be on and an accelerometer must exist before configureRotation
        // reports autoRotate true.
        Settings.System.putInt(host.activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        SensorManager sensors = (SensorManager) host.activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        attach(host, "s1");
        // Bounds of 160 by 90 put the player inline rather than fullscreen.
        host.resolve(PLAYER, "surfaceBounds", new JSObject().put("sessionId", "s1").put("width", 160).put("height", 90));
        String requests = host.listen(PLAYER, "rotationRequest");
        JSONObject rotation = host.resolve(PLAYER, "configureRotation", new JSObject().put("autoFullscreen", true));
        assertTrue(rotation.getBoolean("autoRotate"));

        // A reading of gravity along the negative x axis is a sideways tilt, which makes the
        // player publish a rotationRequest asking for fullscreen with reason rotate.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {-9.8f, 0f, 0f}).build());
        JSONObject request = host.await(requests).get(0).getJSONObject("data");
        assertTrue(request.getBoolean("fullscreen"));
        assertEquals("rotate", request.getString("reason"));
    }

    @Test
    public void pictureInPictureSettingsPromptAndControlsReachTheCurrentSession() throws Exception {
        PageHost host = PageHost.start(null);
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        AppOpsManager appOps = (AppOpsManager) host.activity.getSystemService(Context.APP_OPS_SERVICE);
        // Denying the PiP app-op makes enabling wait: the reply is not enabled but pending.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(),
                host.activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        JSONObject pending = host.resolve(PLAYER, "setPipEnabled", new JSObject().put("enabled", true));
        assertFalse(pending.getBoolean("enabled"));
        assertTrue(pending.getBoolean("pending"));
        // Exactly one script that reads the page's document language ran while handling the
        // pending request.
        assertEquals(1, host.scriptsWith("document.documentElement.lang").size());

        // Permission granted in settings: the pending choice becomes enabled when the app resumes.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_PICTURE_IN_PICTURE, Process.myUid(),
                host.activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // A pause and resume with the permission now allowed turns the pending choice into
        // enabled.
        host.controller.pause().resume();
        JSONObject enabled = host.resolve(PLAYER, "getPipSettings", null);
        assertTrue(enabled.getBoolean("enabled"));
        assertFalse(enabled.getBoolean("pending"));

        attach(host, "s1");
        state(host, "load", new JSObject().put("url", VIDEO).put("mediaId", "m1"));
        state(host, "play", new JSObject());
        state(host, "controls", new JSObject().put("next", true));
        PageHost.idle();
        String events = host.listen(PLAYER, "surfaceState");
        // Pause and next arrive as broadcasts for s1/m1, and a next addressed to s0 must be
        // ignored.
        host.activity.sendBroadcast(control("pause", "s1", "m1"));
        host.activity.sendBroadcast(control("next", "s1", "m1"));
        host.activity.sendBroadcast(control("next", "s0", "m1"));
        JSONObject next = null;
        // Polls up to 400 looper ticks for a state event carrying pipAction, keeping the last one
        // found. If none comes, next stays null and the assertion below fails.
        for (int tries = 0; next == null && tries < 400; tries++) {
            PageHost.tick();
            for (JSONObject reply : host.replies(events)) {
                if (reply.getJSONObject("data").has("pipAction")) next = reply.getJSONObject("data");
            }
        }
        assertEquals("next", next.getString("pipAction"));
        // The next event reports paused, so the earlier pause broadcast was applied first.
        assertTrue(next.getBoolean("paused"));
        // A close for another session leaves the activity running, and only close for s1 finishes
        // it.
        host.activity.sendBroadcast(control("close", "s0", "m1"));
        PageHost.idle();
        assertFalse(host.activity.isFinishing());
        host.activity.sendBroadcast(control("close", "s1", "m1"));
        PageHost.idle();
        assertTrue(host.activity.isFinishing());
    }

    /**
     * Builds a PiP control broadcast limited to the app's package. It carries control, session and
     * media both in the data URI path and as extras.
     */
    private static Intent control(String name, String session, String media) {
        return new Intent("org.selrera.anime.PIP_CONTROL")
                .setPackage("org.selrera.anime")
                .setData(Uri.parse("selrera-pip://controls/" + session + "/" + media + "/" + name))
                .putExtra("control", name).putExtra("session", session).putExtra("media", media);
    }

    @Test
    public void hdrPreviewWaitsForASurfaceAndOnlyOnTheAnimePage() throws Exception {
        PageHost host = PageHost.start(null);
        JSONObject waiting = host.resolve(PLAYER, "nativeHdrPreview", null);
        // Before any surface is attached, the HDR preview answers with status wait.
        assertEquals("wait", waiting.getString("status"));
        host.resolve(PLAYER, "surfaceAttach", new JSObject().put("sessionId", "s1"));
        JSONObject state = host.resolve(PLAYER, "nativeHdrPreview", null);
        // Once a surface exists, the preview reports display status at strength 0.
        assertEquals(0, state.getInt("strength"));
        assertEquals("display", state.getString("status"));
        // After the web view loads a non-anime page, the same call fails.
        host.load("https://anime-site.example/account");
        assertFalse(host.call(PLAYER, "nativeHdrPreview", null).optBoolean("success"));
    }
}
