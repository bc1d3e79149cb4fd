/*
 * Checks, downloads and hands Android app updates to the system installer for a Capacitor web
 * page. Update metadata always comes from a remote JSON manifest: the stable manifest, plus the
 * early one when the user picked that channel. Every URL must be HTTPS on one fixed host. The JS
 * side may only echo back an APK URL and SHA-256 that the native side has re-fetched and matched.
 * The download is streamed into a cache file, its size is capped and its hash checked, and
 * progress is published through volatile fields and a listener event. The manifest is fetched
 * again before the installer intent is launched.
 */
package org.selrera.anime;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** 下載並驗證 Android App 更新的信任安裝程式。 */
@CapacitorPlugin(name = "AppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * Manifest locations: the stable channel, and the early channel that fetchUpdateManifest()
     * consults only when the early preference is on.
     */
    private static final String UPDATE_MANIFEST_URL =
            "https://kumori.example/anime/update.json";
    private static final String EARLY_MANIFEST_URL =
            "https://kumori.example/anime/update-beta.json";
    /**
     * Only host that isAllowedSelreraUrl accepts; matched case-insensitively against the parsed
     * URL host.
     */
    private static final String SELRERA_HOST = "kumori.example";
    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * Manifest body cap: 1024 * 1024 = 1,048,576 bytes, enforced while streaming in readUtf8.
     */
    private static final long MAX_MANIFEST_BYTES = 1024L * 1024L;
    /**
     * APK cap: 250 * 1024 * 1024 = 262,144,000 bytes, checked against Content-Length and again
     * against the running byte count.
     */
    private static final long MAX_APK_BYTES = 250L * 1024L * 1024L;
    private static final String DOWNLOAD_PROGRESS_EVENT = "downloadProgress";

    /**
     * Checked failure whose code becomes the error code passed to call.reject, so JS can branch on
     * values such as UNTRUSTED_UPDATE.
     */
    private static final class UpdateException extends Exception {
        final String code;

        UpdateException(String message, String code) {
            super(message);
            this.code = code;
        }

        UpdateException(String message, String code, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
    }

    /**
     * Parsed manifest entry: apkUrl is already resolved to an absolute, whitelisted APK URL, and
     * sha256 is already lowercase 64-digit hex, so plain equals() comparisons against it work.
     */
    private static final class UpdateInfo {
        final int versionCode;
        final String version;
        final String apkUrl;
        final String sha256;
        final String notes;

        UpdateInfo(
                int versionCode,
                String version,
                String apkUrl,
                String sha256,
                String notes) {
            this.versionCode = versionCode;
            this.version = version;
            this.apkUrl = apkUrl;
            this.sha256 = sha256;
            this.notes = notes;
        }

        /**
         * Keys here form the JS-facing shape returned by checkUpdate and by a successful installer
         * launch.
         */
        JSObject toJsObject() {
            JSObject value = new JSObject();
            value.put("versionCode", versionCode);
            value.put("version", version);
            value.put("apkUrl", apkUrl);
            value.put("sha256", sha256);
            value.put("notes", notes);
            return value;
        }
    }

    /**
     * Main-looper handler used to run the channel setting on the main thread and to deliver
     * progress events to listeners.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Manifest client whose URL predicate reuses the host/HTTPS/port whitelist, so only approved
     * URLs are requested.
     */
    private final UpdateHttpClient updateHttpClient = new UpdateHttpClient(
            url -> isAllowedSelreraUrl(url.toExternalForm()),
            CONNECT_TIMEOUT_MS,
            READ_TIMEOUT_MS);
    /**
     * Written by the download thread and read by getDownloadProgress from another thread, hence
     * volatile; -1 for total and percent means unknown or not started.
     */
    private volatile boolean downloadActive;
    private volatile long downloadBytes;
    private volatile long downloadTotalBytes = -1;
    private volatile int downloadPercent = -1;

    @Override
    public void load() {
        // 只清理 App 自己嘅更新快取目錄。
        runInBackground(() -> {
            try {
                // Same updates cache directory that downloadApk writes into.
                File cacheDirectory = new File(getContext().getCacheDir(), "updates");
                UpdateApkCleanup.removeInstalled(
                        cacheDirectory,
                        getContext().getPackageName(),
                        currentVersionCode(),
                        archive -> {
                            // Reports an archive's package name and version code, using the long
                            // code on Android P and later; returns null when the package manager
                            // cannot parse the file.
                            PackageInfo packageInfo = getContext()
                                    .getPackageManager()
                                    .getPackageArchiveInfo(archive.getAbsolutePath(), 0);
                            return packageInfo == null ? null : new UpdateApkCleanup.Archive(
                                    packageInfo.packageName,
                                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                                            ? packageInfo.getLongVersionCode()
                                            : packageInfo.versionCode);
                        });
            } catch (Exception ignored) {
                // 清理只是空間管理；任何程式或 I/O 異常都不可阻礙 App 啟動。
            }
        });
    }

    /**
     * Missing preference defaults to false, i.e. the stable channel.
     */
    private boolean earlyChannel() {
        return getContext()
                .getSharedPreferences("anime-updates", Context.MODE_PRIVATE)
                .getBoolean("early", false);
    }

    /** 回傳或設定原生更新通道；僅動漫頁 bridge 可讀寫。 */
    @PluginMethod
    public void updateChannel(PluginCall call) {
        // Runs on the main thread because the WebView is inspected there; calls from any other
        // page are rejected before the preference is read or written.
        mainHandler.post(() -> {
            if (!BundledNativeSettings.onAnimePage(getBridge().getWebView())) {
                call.reject("更新通道未能使用");
                return;
            }
            // A null channel makes this a read-only query; otherwise only the exact lowercase
            // strings stable and early are accepted.
            String desired = call.getString("channel");
            if (desired != null) {
                if (!("stable".equals(desired) || "early".equals(desired))) {
                    call.reject("更新通道無效");
                    return;
                }
                getContext()
                        .getSharedPreferences("anime-updates", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("early", "early".equals(desired))
                        .apply();
            }
            // Reads the preference back instead of echoing the input, so a query and a set both
            // report the stored value.
            call.resolve(new JSObject().put(
                    "channel", earlyChannel() ? "early" : "stable"));
        });
    }

    /** 受信任拉取發佈者的更新清單；JS 只能原樣提交該 manifest 內的下載資料。 */
    @PluginMethod
    public void checkUpdate(PluginCall call) {
        // Network and package lookups run off the calling thread.
        runInBackground(() -> {
            try {
                UpdateInfo update = fetchUpdateManifest();
                long current = currentVersionCode();
                JSObject value = update.toJsObject();
                value.put("currentVersion", currentVersion());
                value.put("currentVersionCode", current);
                // True only when the manifest code is strictly greater; e.g. manifest 42 with
                // installed 42 gives false.
                value.put("updateAvailable", update.versionCode > current);
                call.resolve(value);
            } catch (UpdateException error) {
                call.reject(error.getMessage(), error.code, error);
            }
        });
    }

    /** JS 只提交 manifest 內容；原生層會再次拉取 manifest，確認 URL/SHA-256 仍一致。 */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        // Both inputs are validated before any network work, so malformed requests fail fast with
        // their own codes.
        String requestedUrl = call.getString("apkUrl");
        // Trims and lowercases, so an uppercase hex digest still matches the manifest's lowercase
        // form.
        String requestedHash = normalizeSha256(call.getString("sha256"));
        if (!isAllowedApkUrl(requestedUrl)) {
            call.reject(
                    "apkUrl 必須係 kumori.example 嘅 HTTPS APK 網址",
                    "INVALID_APK_URL");
            return;
        }
        if (requestedHash == null) {
            call.reject("sha256 必須係 64 位十六進位值", "INVALID_SHA256");
            return;
        }
        // Without install permission, no download happens: the settings screen opens and the call
        // resolves with needsPermission true.
        if (needsUnknownSourcesPermission()) {
            openUnknownSourcesSettings(call);
            return;
        }

        runInBackground(() -> {
            try {
                // The manifest is fetched fresh here; the JS values count only if they match this
                // copy.
                UpdateInfo update = fetchUpdateManifest();
                if (update.versionCode <= currentVersionCode()) {
                    throw new UpdateException(
                            "目前已經係最新版本", "NO_UPDATE_AVAILABLE");
                }
                // requestedUrl must equal the manifest's resolved absolute URL exactly, not just
                // point to the same file.
                if (
                        !requestedUrl.equals(update.apkUrl)
                                || !requestedHash.equals(update.sha256)) {
                    throw new UpdateException(
                            "更新檔案未能通過 Kumori 更新清單驗證",
                            "UNTRUSTED_UPDATE");
                }

                File apk = downloadApk(update.apkUrl, update.sha256);
                // 下載後再次刷新 manifest，確認 URL/SHA-256 未有變更。
                UpdateInfo latest = fetchUpdateManifest();
                if (
                        !latest.apkUrl.equals(update.apkUrl)
                                || !latest.sha256.equals(update.sha256)) {
                    throw new UpdateException(
                            "更新通道或版本已變更，請重新檢查", "UPDATE_CHANGED");
                }
                // The installer launch resolves or rejects the call on the UI thread.
                launchPackageInstaller(call, apk, update);
            } catch (UpdateException error) {
                call.reject(error.getMessage(), error.code, error);
            }
        });
    }

    /**
     * 回傳原生 APK 下載進度；下載期間插件亦會主動 notify downloadProgress。
     */
    @PluginMethod
    public void getDownloadProgress(PluginCall call) {
        // Built from the volatile snapshot; before any download it reports active false, percent
        // -1 and indeterminate true.
        call.resolve(downloadProgressPayload());
    }

    /**
     * Opens the per-app unknown-sources screen for this package; the call resolves as soon as the
     * screen starts, not when permission is granted.
     */
    private void openUnknownSourcesSettings(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            try {
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getContext().getPackageName()));
                getActivity().startActivity(intent);
                JSObject result = new JSObject();
                result.put("needsPermission", true);
                call.resolve(result);
            } catch (ActivityNotFoundException error) {
                call.reject(
                        "未能開啟未知來源安裝權限設定",
                        "SETTINGS_UNAVAILABLE",
                        error);
            }
        });
    }

    private void launchPackageInstaller(
            PluginCall call,
            File apk,
            UpdateInfo update) {
        getActivity().runOnUiThread(() -> {
            try {
                // The authority is packageName plus .fileprovider; FileProvider throws
                // IllegalArgumentException when the file lies outside its configured paths, which
                // is mapped to FILE_PROVIDER_ERROR below.
                Uri uri = FileProvider.getUriForFile(
                        getContext(),
                        getContext().getPackageName() + ".fileprovider",
                        apk);
                // Read grant lets the installer open the content URI; NEW_TASK starts it as its
                // own task.
                Intent install = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(
                                uri, "application/vnd.android.package-archive")
                        .addFlags(
                                Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(install);

                // Resolution means the installer was started, not that the install finished.
                JSObject result = update.toJsObject();
                result.put("needsPermission", false);
                result.put("installLaunched", true);
                call.resolve(result);
            } catch (ActivityNotFoundException error) {
                call.reject(
                        "裝置未有可用嘅 APK 安裝器",
                        "INSTALLER_UNAVAILABLE",
                        error);
            } catch (IllegalArgumentException error) {
                call.reject(
                        "更新 APK 無法安全分享畀系統安裝器",
                        "FILE_PROVIDER_ERROR",
                        error);
            }
        });
    }

    /**
     * Any stable-manifest failure propagates, while an early-manifest failure silently falls back
     * to stable. Early wins only with a strictly higher versionCode: stable 120 with early 121
     * picks early, and early 120 picks stable.
     */
    private UpdateInfo fetchUpdateManifest() throws UpdateException {
        UpdateInfo stable = fetchUpdateManifest(UPDATE_MANIFEST_URL);
        if (!earlyChannel()) return stable;
        try {
            // 早期體驗也必須走同一套網址與 SHA-256 驗證；此路徑只由 early 開關啟用。
            UpdateInfo early = fetchUpdateManifest(EARLY_MANIFEST_URL);
            return early.versionCode > stable.versionCode ? early : stable;
        } catch (UpdateException missingEarly) {
            return stable;
        }
    }

    /** 單一清單取回與驗證；URL 白名單、SHA-256 格式與版本比較仍全部原生完成。 */
    private UpdateInfo fetchUpdateManifest(String manifestUrlValue)
            throws UpdateException {
        try {
            URL manifestUrl = new URL(manifestUrlValue);
            String json = updateHttpClient.getWithRetry(
                    manifestUrl, connection -> readUtf8(connection, MAX_MANIFEST_BYTES));
            JSONObject manifest = new JSONObject(json);
            // A missing versionCode becomes -1 and is rejected; 0 is accepted.
            int versionCode = manifest.optInt("versionCode", -1);
            String apk = manifest.optString("apk", "");
            String sha256 = normalizeSha256(manifest.optString("sha256", ""));
            if (versionCode < 0 || apk.isEmpty() || sha256 == null) {
                throw new UpdateException(
                        "更新清單格式無效", "INVALID_MANIFEST");
            }

            // apk 可以係相對網址；解析後仍須通過 APK 網址白名單。
            String apkUrl = new URL(manifestUrl, apk).toExternalForm();
            if (!isAllowedApkUrl(apkUrl)) {
                throw new UpdateException(
                        "更新清單包含未受信任嘅 APK 網址",
                        "INVALID_MANIFEST_APK_URL");
            }
            return new UpdateInfo(
                    versionCode,
                    manifest.optString("version", ""),
                    apkUrl,
                    sha256,
                    manifest.optString("notes", ""));
        } catch (MalformedURLException | JSONException error) {
            throw new UpdateException(
                    "更新清單格式無效",
                    "INVALID_MANIFEST",
                    error);
        } catch (UpdateHttpClient.RequestException error) {
            // HTTP-client failures keep their own message and code.
            throw new UpdateException(error.getMessage(), error.code, error);
        }
    }

    /**
     * Uses fixed file names, so at most one update APK and one partial file exist in the cache at
     * a time; bytes go to the .part file and are renamed only after the hash matches.
     */
    private File downloadApk(String apkUrl, String expectedSha256)
            throws UpdateException {
        File cacheDirectory = new File(getContext().getCacheDir(), "updates");
        File temporaryApk = new File(cacheDirectory, "kumori-update.apk.part");
        File finalApk = new File(cacheDirectory, "kumori-update.apk");
        HttpURLConnection connection = null;
        try {
            if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
                throw new UpdateException(
                        "未能建立更新快取目錄", "CACHE_DIRECTORY_FAILED");
            }
            if (!cacheDirectory.isDirectory()) {
                throw new UpdateException(
                        "更新快取路徑無效", "CACHE_DIRECTORY_FAILED");
            }
            // Stale files from an earlier attempt are removed so a failed download can never leave
            // an old APK to install.
            deleteIfExists(temporaryApk);
            deleteIfExists(finalApk);
            // openConnection applies the whitelist again and rejects any non-200 status.
            connection = openConnection(new URL(apkUrl));
            // Content-Length is -1 when the server omits it; the per-chunk check below still
            // enforces the cap in that case.
            long contentLength = connection.getContentLengthLong();
            if (contentLength > MAX_APK_BYTES) {
                throw new UpdateException("更新 APK 過大", "APK_TOO_LARGE");
            }
            downloadActive = true;
            emitDownloadProgress(0, contentLength);
            long downloadedBytes = 0;
            // Starting at 0 makes the first chunk eligible to emit right away, since
            // elapsedRealtime counts from boot.
            long lastNotificationTime = 0;
            int lastPercent = -1;
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                    FileOutputStream output = new FileOutputStream(temporaryApk)) {
                byte[] buffer = new byte[16 * 1024];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    downloadedBytes += bytesRead;
                    if (downloadedBytes > MAX_APK_BYTES) {
                        throw new UpdateException(
                                "更新 APK 過大", "APK_TOO_LARGE");
                    }
                    output.write(buffer, 0, bytesRead);
                    long now = SystemClock.elapsedRealtime();
                    // Example: 5,242,880 of 20,971,520 bytes gives 25; with unknown length the
                    // percent stays -1.
                    int percent = contentLength > 0
                            ? (int) Math.min(100, (downloadedBytes * 100L) / contentLength)
                            : -1;
                    // 每 160ms 最多送出一次；已知大小時只喺百分比變動先送出。
                    if (now - lastNotificationTime >= 160
                            && (percent != lastPercent || contentLength <= 0)) {
                        emitDownloadProgress(downloadedBytes, contentLength);
                        lastNotificationTime = now;
                        lastPercent = percent;
                    }
                }
                // Flushes the file to disk before it is hashed and renamed.
                output.getFD().sync();
            }
            // The digest is computed over the bytes actually written, not trusted from the server.
            if (!expectedSha256.equals(sha256(temporaryApk))) {
                throw new UpdateException(
                        "更新 APK SHA-256 校驗失敗", "SHA256_MISMATCH");
            }
            // Rename within the same directory; a failure keeps the verified data in the .part
            // file, which the finally block deletes.
            if (!temporaryApk.renameTo(finalApk)) {
                throw new UpdateException(
                        "未能完成更新 APK 寫入", "APK_FINALIZE_FAILED");
            }
            // With an unknown length, the downloaded count is used as the total, so the last event
            // reports 100 percent.
            emitDownloadProgress(downloadedBytes, contentLength > 0 ? contentLength : downloadedBytes);
            return finalApk;
        } catch (MalformedURLException error) {
            throw new UpdateException(
                    "更新 APK 網址無效", "INVALID_APK_URL", error);
        } catch (IOException error) {
            throw new UpdateException(
                    "下載更新 APK 失敗", "APK_DOWNLOAD_FAILED", error);
        } finally {
            // Runs on success and failure; the partial file is removed unless the final APK is in
            // place.
            downloadActive = false;
            if (connection != null) {
                connection.disconnect();
            }
            if (!finalApk.isFile()) {
                deleteIfExists(temporaryApk);
            }
        }
    }

    /**
     * Negative inputs are clamped (bytes to 0, total to -1). The payload is built here and only
     * delivery is posted to the main thread.
     */
    private void emitDownloadProgress(long bytes, long totalBytes) {
        downloadBytes = Math.max(0, bytes);
        downloadTotalBytes = Math.max(-1, totalBytes);
        // Percent is capped at 100 in case more bytes arrive than Content-Length declared.
        downloadPercent = totalBytes > 0
                ? (int) Math.min(100, (bytes * 100L) / totalBytes)
                : -1;
        JSObject payload = downloadProgressPayload();
        mainHandler.post(() -> notifyListeners(
                DOWNLOAD_PROGRESS_EVENT,
                payload,
                false));
    }

    private JSObject downloadProgressPayload() {
        JSObject value = new JSObject();
        value.put("bytesDownloaded", downloadBytes);
        value.put("totalBytes", downloadTotalBytes);
        // Total -1 (or 0) marks the progress as indeterminate for the UI.
        value.put("indeterminate", downloadTotalBytes <= 0);
        value.put("percent", downloadPercent);
        value.put("active", downloadActive);
        return value;
    }

    /**
     * Redirects are disabled, so only the whitelisted URL itself is fetched; a 3xx response fails
     * as HTTP_ERROR.
     */
    private HttpURLConnection openConnection(URL url)
            throws UpdateException, IOException {
        if (!isAllowedSelreraUrl(url.toExternalForm())) {
            throw new UpdateException(
                    "只接受 kumori.example HTTPS 網址", "UNTRUSTED_URL");
        }
        HttpURLConnection connection =
                (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty(
                "Accept", "application/json, application/vnd.android.package-archive, */*");
        connection.connect();
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            // Disconnects before throwing, because the caller gets no connection to close.
            connection.disconnect();
            throw new UpdateException(
                    "更新伺服器回應錯誤：" + status, "HTTP_ERROR");
        }
        return connection;
    }

    /**
     * Reads at most maximumBytes; one byte over aborts with MANIFEST_TOO_LARGE before the excess
     * is buffered.
     */
    private static String readUtf8(
            HttpURLConnection connection,
            long maximumBytes)
            throws IOException, UpdateHttpClient.RequestException {
        try (InputStream input = new BufferedInputStream(connection.getInputStream());
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8 * 1024];
            long total = 0;
            int bytesRead;
            while ((bytesRead = input.read(buffer)) != -1) {
                total += bytesRead;
                if (total > maximumBytes) {
                    throw new UpdateHttpClient.RequestException(
                            "更新清單過大",
                            "MANIFEST_TOO_LARGE",
                            false);
                }
                output.write(buffer, 0, bytesRead);
            }
            // The body is decoded as UTF-8 whatever charset the server declares.
            return output.toString("UTF-8");
        }
    }

    /**
     * Returns lowercase hex, the same form normalizeSha256 produces, so the two compare with
     * equals().
     */
    private static String sha256(File file) throws UpdateException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[16 * 1024];
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }
            }
            StringBuilder value = new StringBuilder(64);
            for (byte item : digest.digest()) {
                // The 0xff mask prints a negative byte such as -1 as ff instead of sign-extending
                // it.
                value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new UpdateException(
                    "裝置未支援 SHA-256", "SHA256_UNAVAILABLE", error);
        } catch (IOException error) {
            throw new UpdateException(
                    "未能校驗更新 APK", "SHA256_READ_FAILED", error);
        }
    }

    /**
     * On Android O and later, installing APKs needs a per-app grant; on older versions this always
     * returns false.
     */
    private boolean needsUnknownSourcesPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !getContext()
                        .getPackageManager()
                        .canRequestPackageInstalls();
    }

    /**
     * The BuildConfig VERSION_CODE field is read reflectively first; if that class or field is
     * unavailable, the code falls back to the package manager's version code.
     */
    private long currentVersionCode() throws UpdateException {
        try {
            Class<?> config = Class.forName(
                    getContext().getPackageName() + ".BuildConfig");
            return config.getField("VERSION_CODE").getLong(null);
        } catch (ClassNotFoundException
                | NoSuchFieldException
                | IllegalAccessException ignored) {
            try {
                PackageInfo packageInfo = getContext()
                        .getPackageManager()
                        .getPackageInfo(getContext().getPackageName(), 0);
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? packageInfo.getLongVersionCode()
                        : packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException error) {
                throw new UpdateException(
                        "未能讀取目前 App 版本",
                        "VERSION_CODE_UNAVAILABLE",
                        error);
            }
        }
    }

    private String currentVersion() throws UpdateException {
        try {
            PackageInfo packageInfo = getContext()
                    .getPackageManager()
                    .getPackageInfo(getContext().getPackageName(), 0);
            // A missing versionName is reported as an empty string rather than null.
            return packageInfo.versionName == null ? "" : packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException error) {
            throw new UpdateException(
                    "未能讀取目前 App 版本",
                    "VERSION_UNAVAILABLE",
                    error);
        }
    }

    /**
     * getPath excludes the query, so a path ending App.APK followed by ?x=1 still passes; the
     * check is case-insensitive.
     */
    private static boolean isAllowedApkUrl(String value) {
        if (!isAllowedSelreraUrl(value)) {
            return false;
        }
        try {
            URL url = new URL(value);
            return url.getPath().toLowerCase(Locale.ROOT).endsWith(".apk");
        } catch (MalformedURLException ignored) {
            return false;
        }
    }

    /**
     * Requires https, the one host, and the default port or 443; an explicit :8443 is rejected,
     * and null, blank or unparseable input returns false.
     */
    private static boolean isAllowedSelreraUrl(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            URL url = new URL(value);
            int port = url.getPort();
            return "https".equalsIgnoreCase(url.getProtocol())
                    && SELRERA_HOST.equalsIgnoreCase(url.getHost())
                    && (port == -1 || port == 443);
        } catch (MalformedURLException ignored) {
            return false;
        }
    }

    /**
     * Returns null for anything other than exactly 64 hex digits after trimming, which callers
     * treat as invalid.
     */
    private static String normalizeSha256(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.ROOT);
        return normalized.matches("[0-9a-f]{64}") ? normalized : null;
    }

    /**
     * The delete result is not checked.
     */
    private static void deleteIfExists(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Starts a new named thread for each operation; nothing is pooled or joined.
     */
    private static void runInBackground(Runnable operation) {
        new Thread(operation, "kumori-app-update").start();
    }
}
