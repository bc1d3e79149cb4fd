/*
 * Maps a quality mode to an ordered list of Anime4K GLSL shader files and copies any missing file
 * from the app's assets into a private directory under the files dir. It then returns absolute
 * paths to those copies. In buildShaderPaths(), shaderNamesForMode() picks the names and
 * ensureShaders() copies each distinct name once. Paths are then built in the original order,
 * keeping duplicates.
 */
package org.selrera.anime;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class Anime4KShaderManager {
    enum Mode { OFF, FAST, BALANCED, QUALITY, ULTRA }

    private static final String ASSET_DIR = "shaders";
    /**
     * A non-empty file is never overwritten, so changed asset contents reach an existing install
     * only under a different directory name.
     */
    private static final String CACHE_DIR = "anime4k-v3.2-demo-3";
    private static final String CLAMP = "Anime4K_Clamp_Highlights.glsl";
    private static final String DOWNSCALE_X2 = "Anime4K_AutoDownscalePre_x2.glsl";
    private static final String DOWNSCALE_X4 = "Anime4K_AutoDownscalePre_x4.glsl";
    private static final String RESTORE_M = "Anime4K_Restore_CNN_M.glsl";
    private static final String RESTORE_S = "Anime4K_Restore_CNN_S.glsl";
    private static final String UPSCALE_M = "Anime4K_Upscale_CNN_x2_M.glsl";
    private static final String UPSCALE_S = "Anime4K_Upscale_CNN_x2_S.glsl";

    private final Context context;
    private final File shaderDir;

    Anime4KShaderManager(Context context) {
        // Only the application context is kept, so holding this object does not keep an Activity
        // alive.
        this.context = context.getApplicationContext();
        this.shaderDir = new File(context.getFilesDir(), CACHE_DIR);
    }

    List<String> buildShaderPaths(Mode mode) throws IOException {
        List<String> names = shaderNamesForMode(mode);
        // OFF returns before any directory or file is touched.
        if (names.isEmpty()) {
            return Collections.emptyList();
        }
        ensureShaders(names);
        List<String> paths = new ArrayList<>(names.size());
        for (String name : names) {
            paths.add(new File(shaderDir, name).getAbsolutePath());
        }
        return paths;
    }

    static List<String> shaderNamesForMode(Mode mode) {
        // A null mode throws NullPointerException from the switch; the trailing return is reached
        // only for a constant not listed here.
        switch (mode) {
            case OFF:
                return Collections.emptyList();
            case FAST:
                return Arrays.asList(CLAMP, UPSCALE_S);
            case BALANCED:
                // Names may repeat, as UPSCALE_S does here, and each occurrence becomes its own
                // path.
                return Arrays.asList(CLAMP, RESTORE_S, UPSCALE_S, DOWNSCALE_X2, DOWNSCALE_X4, UPSCALE_S);
            case QUALITY:
                return Arrays.asList(CLAMP, RESTORE_M, UPSCALE_M, DOWNSCALE_X2, DOWNSCALE_X4, UPSCALE_S);
            case ULTRA:
                return Arrays.asList(CLAMP, "Anime4K_Restore_CNN_L.glsl", "Anime4K_Upscale_CNN_x2_L.glsl", DOWNSCALE_X2, DOWNSCALE_X4, UPSCALE_M);
        }
        return Collections.emptyList();
    }

    private void ensureShaders(List<String> names) throws IOException {
        if (!shaderDir.exists() && !shaderDir.mkdirs()) {
            throw new IOException("未能建立 Anime4K shader 目錄");
        }
        // Removing duplicates means each file is copied at most once per call, and the order in
        // which names first appear is kept.
        Set<String> unique = new LinkedHashSet<>();
        unique.addAll(names);
        for (String name : unique) {
            copyIfMissing(name);
        }
    }

    private void copyIfMissing(String name) throws IOException {
        File destination = new File(shaderDir, name);
        // An empty file counts as missing, so a zero-length leftover is replaced.
        if (destination.isFile() && destination.length() > 0) {
            return;
        }
        // The asset is written and synced under a .tmp name and then renamed. An interrupted copy
        // therefore never leaves a non-empty file under the real name that a later call would
        // accept.
        File temporary = new File(shaderDir, name + ".tmp");
        try (InputStream input = context.getAssets().open(ASSET_DIR + "/" + name);
             FileOutputStream output = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        }
        // An existing destination is removed first because File.renameTo may fail when the target
        // already exists.
        if (destination.exists() && !destination.delete()) {
            throw new IOException("未能更新 Anime4K shader");
        }
        if (!temporary.renameTo(destination)) {
            throw new IOException("未能安裝 Anime4K shader");
        }
    }
}
