/*
 * Keeps the activity's system picture-in-picture state in step with the attached native player and
 * routes PiP control taps back to it. The player reports changes through attach, detach,
 * playbackChanged, controlsChanged and boundsChanged. Each of these calls refresh, which rebuilds
 * the window's PiP params (aspect ratio, source rect hint, auto-enter, remote actions, close
 * action) only when a key built from their inputs has changed. A user setting in shared
 * preferences gates entry. When the system op is denied, a localized dialog offers the settings
 * screen, and a pending flag becomes the enabled flag on the next resume once permission is
 * granted. The constructor registers a non-exported receiver that destroy unregisters.
 */
package org.selrera.anime;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;
import android.util.Rational;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;

final class PlayerPipController {
	/**
	 * Action of every broadcast built by action(); the receiver also requires the selrera-pip
	 * scheme and controls authority.
	 */
	private static final String CONTROL = "org.selrera.anime.PIP_CONTROL";

	private final MainActivity activity;
	private final SharedPreferences preferences;
	private NativeSurfacePlayer player;
	/**
	 * Set only by onModeChanged, from the system's report of entering or leaving PiP.
	 */
	private boolean active;
	private boolean playing;
	/**
	 * True once the player has been told setPictureInPicture(true), which can happen before the
	 * system confirms PiP mode.
	 */
	private boolean prepared;
	private boolean previous;
	private boolean next;
	/**
	 * Key of the last params that were applied successfully; setting it to "" forces the next
	 * refresh to apply again.
	 */
	private String lastParams = "";
	/**
	 * Session and media are embedded in each PendingIntent and compared on close, so a close tap
	 * built for earlier media is ignored.
	 */
	private String controlsSession = "";
	private String controlsMedia = "";
	private final BroadcastReceiver controlsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (player == null || !CONTROL.equals(intent.getAction())) return;
			String action = intent.getStringExtra("control");
			if ("close".equals(action)) {
				// Close is honoured only when both the session and the media still match the
				// current ones.
				if (!controlsSession.equals(intent.getStringExtra("session")) || !controlsMedia.equals(intent.getStringExtra("media")))
					return;
				player.pauseForBackground();
				player.device.stop();
				activity.finish();
				return;
			}
			// Play and pause are always forwarded, while previous and next pass only while their
			// flag is set; a "next" tap with next false is dropped here.
			if (action == null || (!action.equals("play") && !action.equals("pause")
				&& (!action.equals("previous") || !previous)
				&& (!action.equals("next") || !next))) return;
			player.pipAction(action, intent.getStringExtra("session"), intent.getStringExtra("media"));
		}
	};

	PlayerPipController(MainActivity activity) {
		this.activity = activity;
		preferences = activity.getSharedPreferences("player_preferences", Activity.MODE_PRIVATE);
		IntentFilter controlsFilter = new IntentFilter(CONTROL);
		controlsFilter.addDataScheme("selrera-pip");
		controlsFilter.addDataAuthority("controls", null);
		// Not exported, so only broadcasts from inside the app arrive, which is why action() sets
		// the package.
		ContextCompat.registerReceiver(
			activity,
			controlsReceiver,
			controlsFilter,
			ContextCompat.RECEIVER_NOT_EXPORTED
		);
	}

	void destroy() {
		activity.unregisterReceiver(controlsReceiver);
	}

	void controlsChanged(NativeSurfacePlayer target, String session, String media, boolean canPrevious, boolean canNext) {
		// Updates from any player other than the attached one are ignored.
		if (target != player) return;
		controlsSession = session;
		controlsMedia = media;
		previous = canPrevious;
		next = canNext;
		refresh();
	}

	private RemoteAction action(String name, String title, int icon, int request, boolean enabled) {
		// The data URI has to carry scheme "selrera-pip" and authority "controls" or the receiver's
		// filter won't match. The session, media and name paths also keep each PendingIntent
		// distinct, since PendingIntent matching ignores extras.
		Intent intent = new Intent(CONTROL)
			.setPackage(activity.getPackageName())
			.setData(new Uri.Builder().scheme("selrera-pip").authority("controls")
				.appendPath(controlsSession).appendPath(controlsMedia).appendPath(name).build())
			.putExtra("control", name)
			.putExtra("session", controlsSession)
			.putExtra("media", controlsMedia);
		// Each slot has a fixed request code from 1 to 4, and FLAG_UPDATE_CURRENT replaces the
		// extras of an existing matching PendingIntent.
		PendingIntent pending = PendingIntent.getBroadcast(
			activity, request, intent,
			PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
		);
		RemoteAction action = new RemoteAction(Icon.createWithResource(activity, icon), title, title, pending);
		action.setEnabled(enabled);
		return action;
	}

	private List<RemoteAction> actions() {
		List<RemoteAction> actions = new ArrayList<>();
		// Until media is known the list stays empty, so no controls are shown.
		if (player == null || controlsMedia.isEmpty()) return actions;
		actions.add(action("previous", "上一集", android.R.drawable.ic_media_previous, 1, previous));
		// The middle slot toggles between pause while playing and play otherwise.
		actions.add(action(
			playing ? "pause" : "play", playing ? "暫停" : "播放",
			playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play, 2, true
		));
		actions.add(action("next", "下一集", android.R.drawable.ic_media_next, 3, next));
		return actions;
	}

	/**
	 * Resets playback and control flags for the new player but keeps prepared and the session.
	 */
	void attach(NativeSurfacePlayer target) {
		player = target;
		playing = false;
		controlsMedia = "";
		previous = false;
		next = false;
		refresh();
	}

	void detach(NativeSurfacePlayer target) {
		if (player != target) return;
		// Undoes the player's PiP layout before the reference is dropped.
		if (prepared) target.setPictureInPicture(false);
		player = null;
		playing = false;
		prepared = false;
		controlsMedia = "";
		previous = false;
		next = false;
		refresh();
	}

	boolean supported() {
		return Build.VERSION.SDK_INT >= 26
			&& activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
	}

	boolean allowed() {
		if (!supported()) return false;
		AppOpsManager manager = (AppOpsManager)activity.getSystemService(Activity.APP_OPS_SERVICE);
		// Only MODE_ALLOWED counts, and a missing AppOpsManager means not allowed.
		return manager != null && manager.checkOpNoThrow(
			AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
			Process.myUid(),
			activity.getPackageName()
		) == AppOpsManager.MODE_ALLOWED;
	}

	boolean isActive() {
		return active || prepared || (Build.VERSION.SDK_INT >= 26 && activity.isInPictureInPictureMode());
	}

	boolean enabled() {
		return preferences.getBoolean("system_pip_enabled", false);
	}

	JSObject settings() {
		return new JSObject()
			.put("supported", supported())
			.put("allowed", allowed())
			.put("enabled", enabled() && allowed())
			.put("pending", preferences.getBoolean("system_pip_pending", false));
	}

	void setEnabled(boolean value) {
		// For example, value true on a supported device with the op denied stores enabled false
		// and pending true, then shows the prompt.
		preferences.edit()
			.putBoolean("system_pip_enabled", value && allowed())
			.putBoolean("system_pip_pending", value && supported() && !allowed())
			.apply();
		lastParams = "";
		refresh();
		if (value && supported() && !allowed())
			activity.getBridge().getWebView().evaluateJavascript(
				"document.documentElement.lang",
				this::showPermissionPrompt
			);
	}

	boolean eligible() {
		return enabled()
			&& player != null
			&& playing
			&& player.visibleForPip();
	}

	void boundsChanged() {
		refresh();
	}

	void playbackChanged(NativeSurfacePlayer target, boolean value) {
		if (target != player) return;
		playing = value;
		refresh();
	}

	private PictureInPictureParams params() {
		PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
		double ratio = player == null ? 16.0 / 9.0 : player.pipAspect();
		// Clamped to the range from 1/2.39 to 2.39, then expressed in thousandths: 16/9 becomes
		// 1778/1000 and 4.0 becomes 2390/1000.
		ratio = Math.max(1 / 2.39, Math.min(2.39, ratio));
		builder.setAspectRatio(new Rational((int)Math.round(ratio * 1000), 1000));
		// The source rect hint is added only before prepare and only when the bounds are
		// non-empty.
		if (player != null && !prepared) {
			Rect bounds = player.pipSourceRect();
			if (!bounds.isEmpty()) builder.setSourceRectHint(bounds);
		}
		if (Build.VERSION.SDK_INT >= 31)
			builder.setAutoEnterEnabled(eligible() && allowed()).setSeamlessResizeEnabled(true);
		builder.setActions(actions());
		if (Build.VERSION.SDK_INT >= 33 && player != null && !controlsMedia.isEmpty())
			builder.setCloseAction(action(
				"close", "關閉", android.R.drawable.ic_menu_close_clear_cancel, 4, true
			));
		return builder.build();
	}

	private void refresh() {
		if (!supported() || activity.isFinishing()) return;
		Rect bounds = player == null ? new Rect() : player.pipSourceRect();
		// The key covers every input that params() reads, so unchanged inputs skip
		// setPictureInPictureParams.
		String key = eligible() + ":" + allowed() + ":" + bounds + ":"
			+ (player == null ? 0 : player.pipAspect()) + ":" + prepared + ":"
			+ playing + ":" + previous + ":" + next + ":"
			+ controlsSession + ":" + controlsMedia;
		if (key.equals(lastParams)) return;
		try {
			activity.setPictureInPictureParams(params());
			// Set only after success, so a rejected call is retried on the next refresh.
			lastParams = key;
		} catch (IllegalArgumentException | IllegalStateException ignored) {}
	}

	void onUserLeaveHint() {
		// Below API 31 there is no auto-enter, so PiP is entered by hand when the user leaves.
		if (!supported() || !eligible() || !allowed() || Build.VERSION.SDK_INT >= 31) return;
		enter();
	}

	boolean enter() {
		if (!eligible() || !allowed()) return false;
		try {
			// Params are built before prepare because, once prepared is true, params() leaves out
			// the source rect hint.
			PictureInPictureParams params = params();
			prepare();
			boolean accepted = activity.enterPictureInPictureMode(params);
			// A refusal or an exception undoes prepare through onModeChanged(false).
			if (!accepted) onModeChanged(false);
			return accepted;
		} catch (IllegalArgumentException | IllegalStateException ignored) {
			onModeChanged(false);
			return false;
		}
	}

	void prepare() {
		if (player == null || prepared) return;
		prepared = true;
		player.setPictureInPicture(true);
	}

	void onModeChanged(boolean value) {
		active = value;
		// Leaving PiP restores the player layout and reapplies the window controller's settings.
		if (value) prepare();
		else {
			prepared = false;
			if (player != null) player.setPictureInPicture(false);
			PlayerWindowController.of(activity).reapply();
		}
		lastParams = "";
		refresh();
	}

	void onResume() {
		if (!supported()) return;
		// Being back full screen while still prepared means the exit went unreported, so the
		// prepared state is reset here.
		if (!activity.isInPictureInPictureMode() && prepared) onModeChanged(false);
		lastParams = "";
		refresh();
		// A pending request becomes enabled once the user has granted the op in settings.
		if (!preferences.getBoolean("system_pip_pending", false) || !allowed()) return;
		preferences.edit()
			.putBoolean("system_pip_enabled", true)
			.putBoolean("system_pip_pending", false)
			.apply();
		lastParams = "";
		refresh();
	}

	private void showPermissionPrompt(String locale) {
		String[] copy;
		// Checked in order ja, en, simplified (CN or Hans), then HK, with traditional text as the
		// default, so "zh-Hans-HK" gets simplified text.
		if (locale.contains("ja"))
			copy = new String[] { "ピクチャーインピクチャーを許可", "許可すると、再生中にホーム画面や別のアプリへ移動しても、小さなウィンドウで再生を続けられます。", "後で", "設定を開く" };
		else if (locale.contains("en"))
			copy = new String[] { "Allow picture-in-picture", "Allow picture-in-picture to keep watching in a small window when you go home or switch apps during playback.", "Later", "Open settings" };
		else if (locale.contains("CN") || locale.contains("Hans"))
			copy = new String[] { "允许画中画", "开启画中画权限后，播放影片时返回主屏幕或切换应用，影片就会继续在小窗口播放。", "稍后", "打开设置" };
		else if (locale.contains("HK"))
			copy = new String[] { "允許畫中畫", "開啟畫中畫權限後，睇片時返回主畫面或者切換 App，影片就會繼續喺小視窗播放。", "稍後", "開啟設定" };
		else
			copy = new String[] { "允許畫中畫", "開啟畫中畫權限後，播放影片時返回主畫面或切換 App，影片就會繼續在小視窗播放。", "稍後", "開啟設定" };
		if (activity.isFinishing()) return;
		new AlertDialog.Builder(activity)
			.setTitle(copy[0])
			.setMessage(copy[1])
			.setNegativeButton(copy[2], (dialog, which) -> setEnabled(false))
			.setOnCancelListener((dialog) -> setEnabled(false))
			.setPositiveButton(copy[3], (dialog, which) -> openSettings())
			.show();
	}

	private void openSettings() {
		Intent intent = new Intent(
			"android.settings.PICTURE_IN_PICTURE_SETTINGS",
			Uri.parse("package:" + activity.getPackageName())
		);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException ignored) {
			activity.startActivity(new Intent(
				Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + activity.getPackageName())
			));
		}
	}
}
