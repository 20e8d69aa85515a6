/*
 * Keeps background audio in the app cache directory, one file per key, named by the SHA-256 hex of
 * the key plus ".audio". One static lock guards all shared state: per-path pin counts, per-path
 * counts of writes in progress, and a modification stamp that only moves forward and serves as
 * least-recently-used order. put streams input into a temporary ".part" file outside the lock,
 * then under the lock evicts the oldest unpinned entries until the new file fits the total budget,
 * and renames it into place. Readers use get or peek; pinned files block eviction and clear until
 * unpinned.
 */
package com.torvebex.reader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Content-addressed cache for background audio. */
public final class JingduAudioCache {
    /**
     * Per-file ceiling: peek treats larger files as absent, and put rejects a maxBytes above it.
     */
    public static final long FILE_LIMIT_BYTES = 32L * 1024L * 1024L;
    /**
     * Total budget across all entries; put evicts entries to stay at or under it.
     */
    public static final long LIMIT_BYTES = 64L * 1024L * 1024L;
    /**
     * Every method synchronizes on this monitor; Java monitors are reentrant, so nested calls such
     * as getPinned, get and peek do not deadlock.
     */
    static final Object LOCK = new Object();
    /**
     * Absolute path mapped to its count of outstanding pins; a path is present only while its
     * count is positive.
     */
    private static final Map<String, Integer> PINS = new HashMap<>();
    /**
     * Absolute destination path mapped to the number of put calls still streaming or committing to
     * it.
     */
    private static final Map<String, Integer> WRITES = new HashMap<>();
    private static long lastTouch;
    /**
     * Set once the stamp has been seeded from the files already on disk.
     */
    private static boolean touchInitialized;

    private JingduAudioCache() {
    }

    public static void validateKey(String key) throws IOException {
        // Both lengths are checked because one Chinese character takes three UTF-8 bytes: 10,000
        // such characters pass the first test but give 30,000 bytes and are rejected.
        if (key == null || key.isEmpty() || key.length() > 20_480
                || key.getBytes(StandardCharsets.UTF_8).length > 20_480) {
            throw new IOException("音频缓存标识无效或过长");
        }
    }

    private static File directory(Context context) throws IOException {
        File file = new File(context.getCacheDir(), "jingdu-background-audio");
        // Checking isDirectory first keeps mkdirs returning false for an existing directory from
        // counting as a failure.
        if (!file.isDirectory() && !file.mkdirs()) {
            throw new IOException("无法创建后台音频缓存");
        }
        return file;
    }

    static File target(Context context, String key) throws IOException {
        validateKey(key);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(StandardCharsets.UTF_8));
            // 32 digest bytes become 64 hex characters, and ".audio" brings the name to 70.
            StringBuilder hex = new StringBuilder(70);
            for (byte item : digest) {
                // Masking with 0xff stops sign extension, so byte -1 prints as "ff" and not
                // "ffffffff".
                hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return new File(directory(context), hex.append(".audio").toString());
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("音频校验不可用");
        }
    }

    private static File[] entries(Context context) throws IOException {
        // Temporary ".part" files do not match this pattern, so partial writes are never counted
        // or evicted.
        File[] list = directory(context).listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.audio"));
        if (list == null) {
            throw new IOException("无法读取后台音频缓存");
        }
        return list;
    }

    // Callers hold LOCK; stamps stay strictly increasing so eviction order is stable.
    private static void touch(File file) throws IOException {
        // Seeding from the newest existing stamp keeps stamps given after a process restart later
        // than older entries.
        if (!touchInitialized) {
            File[] list = file.getParentFile().listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.audio"));
            if (list == null) {
                throw new IOException("无法读取后台音频缓存");
            }
            for (File item : list) {
                lastTouch = Math.max(lastTouch, item.lastModified());
            }
            touchInitialized = true;
        }
        // If the last stamp is 1000 and the clock still reads 1000, the new stamp is 1001, so two
        // touches never tie even when the clock stalls or runs backwards.
        lastTouch = Math.max(System.currentTimeMillis(), lastTouch + 1L);
        if (!file.setLastModified(lastTouch)) {
            throw new IOException("无法更新后台音频缓存状态");
        }
    }

    public static File get(Context context, String key) throws IOException {
        synchronized (LOCK) {
            File file = peek(context, key);
            if (file != null) {
                touch(file);
            }
            return file;
        }
    }

    public static File peek(Context context, String key) throws IOException {
        synchronized (LOCK) {
            File file = target(context, key);
            // Empty or oversized files are reported as missing but left on disk.
            return file.isFile() && file.length() > 0 && file.length() <= FILE_LIMIT_BYTES
                    ? file : null;
        }
    }

    /** Returns a cached file and pins it while holding the lock. */
    public static File getPinned(Context context, String key) throws IOException {
        synchronized (LOCK) {
            // The lookup, touch and pin happen in one hold of the lock, so no put can evict the
            // file between finding it and pinning it.
            File file = get(context, key);
            if (file != null) {
                pin(file);
            }
            return file;
        }
    }

    /** Pins the cached file only if its size and modification time still match. */
    public static File getPinnedIfUnchanged(
            Context context, String key,
            long expectedLength, long expectedModified) throws IOException {
        synchronized (LOCK) {
            File file = peek(context, key);
            // Any touch since the caller took these values changes lastModified, so a file read
            // through get in between also yields null here.
            if (file == null || file.length() != expectedLength
                    || file.lastModified() != expectedModified) {
                return null;
            }
            // The touch runs after the comparison, so the returned file's lastModified no longer
            // equals expectedModified.
            touch(file);
            pin(file);
            return file;
        }
    }

    /** Protects a file from cache eviction; pins are counted per path. */
    public static void pin(File file) {
        if (file == null) {
            return;
        }
        synchronized (LOCK) {
            String path = file.getAbsolutePath();
            Integer count = PINS.get(path);
            PINS.put(path, (count == null ? 0 : count) + 1);
        }
    }

    public static void unpin(File file) {
        if (file == null) {
            return;
        }
        synchronized (LOCK) {
            String path = file.getAbsolutePath();
            Integer count = PINS.get(path);
            // Unpinning a path that holds no pin gives -1 and removes the entry, so counts never
            // go negative.
            int value = (count == null ? 0 : count) - 1;
            if (value > 0) {
                PINS.put(path, value);
            } else {
                PINS.remove(path);
            }
        }
    }

    public static boolean isPinned(File file) {
        synchronized (LOCK) {
            return file != null && PINS.containsKey(file.getAbsolutePath());
        }
    }

    static boolean hasPendingWrites() {
        synchronized (LOCK) {
            return !WRITES.isEmpty();
        }
    }

    /** Atomically caches a bounded stream and returns the reusable file. */
    public static File put(
            Context context, String key,
            InputStream input, long maxBytes) throws IOException {
        if (input == null || maxBytes < 1 || maxBytes > FILE_LIMIT_BYTES) {
            throw new IOException("音频大小限制无效");
        }
        File destination;
        File temporary;
        synchronized (LOCK) {
            destination = target(context, key);
            // The temporary file sits in the cache directory itself, so the later renameTo stays
            // within that directory.
            temporary = File.createTempFile("audio-", ".part", directory(context));
            String path = destination.getAbsolutePath();
            Integer count = WRITES.get(path);
            // The write is registered before the lock is released, so copying the stream does not
            // block readers.
            WRITES.put(path, (count == null ? 0 : count) + 1);
        }
        boolean renamed = false;
        try {
            long total = 0;
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65_536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The interrupt flag is checked once per chunk, so cancellation takes effect
                    // only after a read returns.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("音频缓存已取消");
                    }
                    if (read == 0) {
                        continue;
                    }
                    total += read;
                    // With maxBytes at 10 MB, the chunk that first pushes total past it is
                    // rejected before being written.
                    if (total > maxBytes) {
                        throw new IOException("单段音频超过 32 MB 限制");
                    }
                    output.write(buffer, 0, read);
                }
                if (total == 0) {
                    throw new IOException("音频为空，未保存缓存");
                }
                output.flush();
                // Forcing the data to storage before the rename keeps a published entry from
                // holding unwritten bytes.
                output.getFD().sync();
            }
            synchronized (LOCK) {
                // Another put for the same key may have committed first; that file is kept, and
                // finally deletes this copy.
                if (destination.isFile() && destination.length() > 0
                        && destination.length() <= FILE_LIMIT_BYTES) {
                    touch(destination);
                    return destination;
                }
                File[] list = entries(context);
                long current = 0;
                long reclaimable = 0;
                for (File file : list) {
                    current += file.length();
                    if (!PINS.containsKey(file.getAbsolutePath())) {
                        reclaimable += file.length();
                    }
                }
                // Fails before any deletion: with 60 MB cached, 58 MB of it pinned (2 MB
                // reclaimable) and 8 MB incoming, 60 + 8 - 2 = 66 > 64.
                if (current + total - reclaimable > LIMIT_BYTES) {
                    throw new IOException("正在使用的音频占满缓存，请先暂停并结束后台听书");
                }
                // Oldest stamp first; names break ties so the order does not depend on listing
                // order.
                Arrays.sort(list, (first, second) -> {
                    int byTime = Long.compare(first.lastModified(), second.lastModified());
                    return byTime == 0 ? first.getName().compareTo(second.getName()) : byTime;
                });
                for (File file : list) {
                    if (current + total <= LIMIT_BYTES) {
                        break;
                    }
                    if (PINS.containsKey(file.getAbsolutePath())) {
                        continue;
                    }
                    long length = file.length();
                    // A failed delete leaves current unchanged, and the check after the loop
                    // reports the shortfall.
                    if (file.delete()) {
                        current -= length;
                    }
                }
                if (current + total > LIMIT_BYTES) {
                    throw new IOException("无法腾出后台音频缓存空间");
                }
                if (!temporary.renameTo(destination)) {
                    throw new IOException("音频缓存写入失败，请检查剩余空间");
                }
                touch(destination);
                renamed = true;
                return destination;
            }
        } finally {
            // Runs on success, failure and the early reuse return alike, so the pending-write
            // count is always released.
            synchronized (LOCK) {
                String path = destination.getAbsolutePath();
                Integer count = WRITES.get(path);
                if (count == null || count <= 1) {
                    WRITES.remove(path);
                } else {
                    WRITES.put(path, count - 1);
                }
            }
            // The temporary file is removed unless it became the entry, including when an existing
            // file was reused.
            if (!renamed) {
                temporary.delete();
            }
        }
    }

    /**
     * Only finished entries are summed; temporary files are excluded.
     */
    public static long bytes(Context context) throws IOException {
        long total = 0;
        synchronized (LOCK) {
            for (File file : entries(context)) {
                total += file.length();
            }
        }
        return total;
    }

    public static void cleanupAbandonedWrites(Context context) throws IOException {
        synchronized (LOCK) {
            File[] list = directory(context).listFiles((dir, name) ->
                    name.startsWith("audio-") && name.endsWith(".part"));
            // Only ".part" files unmodified for over 24 hours are deleted, and delete results are
            // ignored.
            long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
            if (list != null) {
                for (File file : list) {
                    if (file.lastModified() < cutoff) {
                        file.delete();
                    }
                }
            }
        }
    }

    public static void clear(Context context) throws IOException {
        synchronized (LOCK) {
            // Any outstanding pin blocks the whole clear, so no file in use is deleted.
            if (!PINS.isEmpty()) {
                throw new IOException("请先结束后台听书，再清理缓存");
            }
            boolean failed = false;
            for (File file : entries(context)) {
                // Deletion continues past failures, and a single exception reports them after the
                // loop.
                if (!file.delete()) {
                    failed = true;
                }
            }
            if (failed) {
                throw new IOException("部分后台音频缓存暂时无法清理");
            }
        }
    }
}
