/*
 * Deletes the update package file in the given directory only when the reader parses it, its
 * package name matches and its version code is at most the installed one. It returns true only if
 * the file was actually deleted, and leaves the file in place in every other case.
 */
package org.selrera.anime;

import java.io.File;

final class UpdateApkCleanup {
    static boolean removeInstalled(
        File directory,
        String expectedPackage,
        long installedVersion,
        ArchiveReader archives) {
        File file = new File(directory, "kumori-update.apk");
        if (!file.isFile()) return false;
        Archive archive = archives.read(file);
        if (archive == null ||
            !expectedPackage.equals(archive.packageName) ||
            archive.versionCode > installedVersion) return false;
        return file.delete();
    }

    interface ArchiveReader {
        Archive read(File file);
    }

    static final class Archive {
        final String packageName;
        final long versionCode;

        Archive(String packageName, long versionCode) {
            this.packageName = packageName;
            this.versionCode = versionCode;
        }
    }
}
