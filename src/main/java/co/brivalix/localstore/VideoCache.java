/*
 * Maps each ad URL to a fixed file in the store's video folder and writes the downloaded bytes
 * there. When space runs short, files are evicted by last-modified time, oldest first. The
 * constructor reads LocalStore's root, so LocalStore must be initialized before a VideoCache is
 * made. Only store is synchronized, and it reads the size limit from the current configuration on
 * every call.
 */
package co.brivalix.localstore;

import co.brivalix.sdk.BrivalixSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Downloaded ad videos kept in the local store's video/ folder, one file per URL (named by the
 * URL's SHA-1). The folder is held within the config's AdVideoCacheMaxSize by deleting the
 * oldest files first.
 */
public class VideoCache {
    private static final String VIDEO_DIR = "video";
    private final File cacheDir;

    public VideoCache() {
        cacheDir = new File(LocalStore.getRootDirectory(), VIDEO_DIR);
        cacheDir.mkdirs();
    }

    public boolean isCached(String url) {
        // isFile is false both when nothing was stored and when a failed write deleted its file.
        return getCachedFile(url).isFile();
    }

    public File getCachedFile(String url) {
        try {
            // Example: SHA-1 gives 20 bytes, each written as two lowercase hex digits, so every
            // name is 40 characters and the same URL always maps to the same file.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) {
                name.append(String.format("%02x", b));
            }
            return new File(cacheDir, name.toString());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Total bytes held.
     */
    public long getSize() {
        long size = 0;
        for (File f : files()) {
            size += f.length();
        }
        return size;
    }

    /**
     * A video larger than the whole cache is not kept. Older videos are removed until the new
     * one fits. A failed write leaves no file behind.
     */
    public synchronized void store(String url, byte[] bytes) {
        long maxSize = BrivalixSDK.GetCurrentConfiguration().getAdVideoCacheMaxSize();
        // A video exactly the size of the limit is still kept, after everything else is evicted.
        if (bytes.length > maxSize) {
            return;
        }
        File target = getCachedFile(url);
        // Deleting an older copy of this URL first keeps it out of both the size count and the
        // eviction list.
        target.delete();

        File[] files = files();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        long size = getSize();
        // Example: limit 100 MB, 90 MB held in files of 30, 40 and 20 MB (oldest first), new video
        // 25 MB. Deleting the 30 MB file leaves 60 + 25 = 85, which fits, so the loop stops there.
        for (int i = 0; i < files.length && size + bytes.length > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }

        try (FileOutputStream out = new FileOutputStream(target)) {
            out.write(bytes);
        } catch (IOException e) {
            target.delete();
            BrivalixSDK.Log.error("Failed to cache video " + url);
        }
    }

    private File[] files() {
        File[] files = cacheDir.listFiles();
        // listFiles returns null when the folder is missing or unreadable, which is treated here
        // as an empty cache.
        return files != null ? files : new File[0];
    }
}
