package com.dorrarex.SDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File helpers for the downloaded ad archives.
 */
class FileUtils {

    private FileUtils() {
    }

    /**
     * Unpacks every entry of the archive into destDir, creating folders as needed and replacing
     * files of the same name. Stops with false as soon as cancelled is set (null: never), and
     * returns false when the archive cannot be read or a file cannot be written; entries written
     * before that stay.
     */
    public static boolean unzip(File zipFile, String destDir, AtomicBoolean cancelled) {
        File dest = new File(destDir);
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            byte[] buffer = new byte[8192];
            while (entries.hasMoreElements()) {
                if (cancelled != null && cancelled.get()) {
                    return false;
                }
                ZipEntry entry = entries.nextElement();
                File target = new File(dest, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(target)) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            CentrixLogger.errorWithThrowable(Dorrarex.TAG, "unzip " + zipFile + " failed", e);
            return false;
        }
    }
}
