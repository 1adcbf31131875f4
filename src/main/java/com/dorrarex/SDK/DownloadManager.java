package com.dorrarex.SDK;

import com.dorrarex.SDK.download.Downloadable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches the files of ads over HTTP, one item after another on a single background thread, and
 * reports each file to the item's DownloadCallback on that thread.
 */
class DownloadManager {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Job> jobs = new ArrayList<>();

    /**
     * Queues the item. Each of its files is reported with the item's resource key: first, at
     * once, those already in place, as successes; then the missing ones as they are fetched, with
     * success only when the file arrived whole and matches the md5 the item gives (a mismatch
     * leaves the file absent). So an item whose files are all there is reported without any
     * fetch, and a preload ad whose endcard is there can play at once while its video is fetched.
     * With overwrite set, files in place are fetched again: the splash image always lies at the
     * same path, so a new splash has to replace the old one.
     */
    public synchronized void download(Downloadable item, DownloadCallback callback, boolean overwrite) {
        Job job = new Job(item, callback, overwrite);
        jobs.add(job);
        job.future = executor.submit(job);
    }

    /**
     * Drops the queued items and stops the one being fetched at its next block. Cancelled items
     * are not reported, and their unfinished files are removed.
     */
    public synchronized void cancelAll() {
        for (Job job : jobs) {
            job.cancelled.set(true);
            job.future.cancel(false);
        }
        jobs.clear();
    }

    private synchronized void finished(Job job) {
        jobs.remove(job);
    }

    /**
     * The files of an item, in the order they are fetched. A preload ad's endcard comes last,
     * because it makes the ad playable: by then its other files have been fetched, so a playable
     * preloaded ad also counts as downloaded.
     */
    private static List<FileTask> filesOf(Downloadable item) {
        List<FileTask> tasks = new ArrayList<>();
        if (item instanceof PreloadAd) {
            PreloadAd ad = (PreloadAd) item;
            tasks.add(new FileTask(DownloadStatus.VIDEO, ad.getUrl(), ad.getMd5(), ad.getLocalPath(), null));
            if (ad.getArchiveUrl() != null) {
                tasks.add(new FileTask(DownloadStatus.ARCHIVE, ad.getArchiveUrl(), ad.getArchiveMd5(),
                        ad.getArchivePath(null), null));
            }
            tasks.add(new FileTask(DownloadStatus.ENDCARD, ad.getHtmlUrl(), ad.getHtmlMd5(),
                    ad.getHtmlPath(null), ad.getEndcardDir(null)));
        } else {
            tasks.add(new FileTask(DownloadStatus.RESOURCE, item.getUrl(), item.getMd5(), item.getLocalPath(), null));
        }
        return tasks;
    }

    private class Job implements Runnable {
        final Downloadable item;
        final DownloadCallback callback;
        final boolean overwrite;
        final AtomicBoolean cancelled = new AtomicBoolean();
        Future<?> future;

        Job(Downloadable item, DownloadCallback callback, boolean overwrite) {
            this.item = item;
            this.callback = callback;
            this.overwrite = overwrite;
        }

        @Override
        public void run() {
            try {
                String key = item.getResourceKey();
                List<FileTask> missing = new ArrayList<>();
                for (FileTask task : filesOf(item)) {
                    if (!overwrite && task.isInPlace()) {
                        callback.onDownloadChanged(key, task.status, true);
                    } else {
                        missing.add(task);
                    }
                }
                for (FileTask task : missing) {
                    boolean success = task.fetch(overwrite, cancelled);
                    if (cancelled.get()) {
                        return;
                    }
                    callback.onDownloadChanged(key, task.status, success);
                }
            } finally {
                finished(this);
            }
        }
    }

    /**
     * One file: fetched to path, and for an endcard unpacked into unpackDir, whose "index.html"
     * then marks it as in place.
     */
    private static class FileTask {
        final DownloadStatus status;
        final String url;
        final String md5;
        final File file;
        final File unpackDir;

        FileTask(DownloadStatus status, String url, String md5, String path, String unpackDir) {
            this.status = status;
            this.url = url;
            this.md5 = md5;
            this.file = new File(path);
            this.unpackDir = unpackDir == null ? null : new File(unpackDir);
        }

        boolean isInPlace() {
            return unpackDir == null ? file.isFile() : new File(unpackDir, "index.html").isFile();
        }

        /**
         * An archive already fetched is only unpacked again. Unpacking goes to a side folder that
         * replaces unpackDir only when complete, so a failed or cancelled unpack leaves no page.
         */
        boolean fetch(boolean overwrite, AtomicBoolean cancelled) {
            if ((overwrite || !file.isFile()) && !fetchFile(url, md5, file, cancelled)) {
                return false;
            }
            if (unpackDir == null) {
                return true;
            }
            File part = new File(unpackDir.getPath() + ".part");
            deleteTree(part);
            if (!FileUtils.unzip(file, part.getPath(), cancelled)) {
                deleteTree(part);
                return false;
            }
            deleteTree(unpackDir);
            return part.renameTo(unpackDir);
        }
    }

    /**
     * Streams the file into "&lt;target&gt;.part" and renames it to target only when it is complete
     * and its md5 matches (md5 null or empty: taken unchecked); otherwise nothing is left behind.
     */
    private static boolean fetchFile(String url, String md5, File target, AtomicBoolean cancelled) {
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        boolean complete = false;
        try {
            target.getParentFile().mkdirs();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(EventSubmitTask.connectTimeoutMs);
            connection.setReadTimeout(EventSubmitTask.readTimeoutMs);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                CentrixLogger.error(Dorrarex.TAG, "download " + url + " answered " + connection.getResponseCode());
                return false;
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (cancelled.get()) {
                        return false;
                    }
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                }
            }
            if (md5 != null && md5.length() > 0 && !md5.equalsIgnoreCase(toHex(digest.digest()))) {
                CentrixLogger.error(Dorrarex.TAG, "download " + url + " does not match md5 " + md5);
                return false;
            }
            target.delete();
            complete = part.renameTo(target);
            return complete;
        } catch (IOException | NoSuchAlgorithmException e) {
            CentrixLogger.errorWithThrowable(Dorrarex.TAG, "download " + url + " failed", e);
            return false;
        } finally {
            if (!complete) {
                part.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
