/*
 * Stores downloaded audio segments as files in a no-backup app directory, one file per key, with a
 * 200 MB total cap and a 32 MB cap per file. A write goes through a Transfer: begin checks limits,
 * reserves space and creates a temporary .part file; the caller fills it; then finish syncs it and
 * renames it into place, or cancel discards it. put runs that whole sequence for an InputStream.
 * Size checks, reservations, renames and deletes run under the static LOCK, with ACTIVE as the
 * shared record of writes in progress. Files pinned through JingduAudioCache are refused for
 * deletion by clear and invalidateSegment.
 */
package com.torvebex.reader;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class JingduOfflineAudioStore {
    /**
     * Total cap covering stored files plus the reservations of transfers still in progress: 200 ×
     * 1024 × 1024 = 209,715,200 bytes.
     */
    public static final long LIMIT_BYTES = 200L * 1024L * 1024L;
    /**
     * Per-file cap of 33,554,432 bytes, checked when a transfer begins; a stored file over it is
     * treated as absent by peek and keys.
     */
    public static final long FILE_LIMIT_BYTES = 32L * 1024L * 1024L;
    private static final String PREFIX = "audio:v1:";
    private static final Object LOCK = new Object();
    /**
     * Transfers between begin and finish or cancel, keyed by Transfer.id; used to sum
     * reservations, refuse a second save of the same target, and block clearing while writing.
     */
    private static final Map<String, Transfer> ACTIVE = new HashMap<>();

    private JingduOfflineAudioStore() {}

    public static void validateKey(String key) throws IOException {
        // matches needs the whole string to fit, so the key must be the prefix plus exactly 64
        // lowercase hex digits; uppercase hex and null are rejected.
        if (key == null || !key.matches("audio:v1:[a-f0-9]{64}")) {
            throw new IOException("离线音频标识无效");
        }
    }

    private static File directory(Context context) throws IOException {
        File directory = new File(context.getNoBackupFilesDir(), "jingdu-offline-audio-v1");
        // mkdirs is tried only when the path is not already a directory; if it fails, the error is
        // raised instead of writing into a missing folder.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法创建离线听书存储");
        }
        return directory;
    }

    private static File target(Context context, String key) throws IOException {
        validateKey(key);
        // The file name drops the prefix and keeps the 64 hex digits, followed by ".audio".
        return new File(directory(context), key.substring(PREFIX.length()) + ".audio");
    }

    private static File[] entries(Context context) throws IOException {
        // Only names in the stored-file pattern are listed, so .part temp files are left out of
        // totals, keys and clear-all.
        File[] files = directory(context).listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.audio"));
        // listFiles gives null when the directory cannot be read; this is raised as an error
        // rather than read as empty.
        if (files == null) throw new IOException("无法读取离线听书存储");
        return files;
    }

    private static boolean valid(File file) {
        // Empty or oversize files count as missing.
        return file.isFile() && file.length() > 0 && file.length() <= FILE_LIMIT_BYTES;
    }

    public static File peek(Context context, String key) throws IOException {
        synchronized (LOCK) {
            File target = target(context, key);
            return valid(target) ? target : null;
        }
    }

    public static File getPinned(Context context, String key) throws IOException {
        synchronized (LOCK) {
            File file = peek(context, key);
            // The pin is taken while LOCK is held, and clear checks pins under the same lock, so
            // the file cannot be deleted between lookup and pin.
            if (file != null) JingduAudioCache.pin(file);
            return file;
        }
    }

    public static File getPinnedIfUnchanged(Context context, String key, long expectedSize, long expectedModified) throws IOException {
        synchronized (LOCK) {
            File file = peek(context, key);
            // Returns null when size or modification time differ from the caller's recorded
            // values, so a file replaced since then is not used.
            if (file == null || file.length() != expectedSize || file.lastModified() != expectedModified) return null;
            JingduAudioCache.pin(file);
            return file;
        }
    }

    public static long bytes(Context context) throws IOException {
        synchronized (LOCK) {
            long total = 0L;
            // Counts every stored-pattern file, including oversize ones, so the total reflects
            // disk use by stored files.
            for (File file : entries(context)) total += file.length();
            return total;
        }
    }

    public static List<String> keys(Context context) throws IOException {
        synchronized (LOCK) {
            List<String> result = new ArrayList<>();
            for (File file : entries(context)) {
                // The first 64 characters of the name are the hex digits; the prefix is put back
                // to rebuild the key.
                if (valid(file)) result.add(PREFIX + file.getName().substring(0, 64));
            }
            Collections.sort(result);
            return result;
        }
    }

    public static Transfer begin(Context context, String key, long declaredBytes) throws IOException {
        synchronized (LOCK) {
            File target = target(context, key);
            // declaredBytes must lie between 1 and FILE_LIMIT_BYTES, inclusive.
            if (declaredBytes < 1L || declaredBytes > FILE_LIMIT_BYTES) {
                throw new StorageFailure("单段离线音频必须在 32 MB 以内");
            }
            // An existing file for the same key may be saved again only if it is valid and of the
            // same size; finish then keeps that file.
            if (target.exists() && (!valid(target) || target.length() != declaredBytes)) {
                throw new StorageFailure("相同离线标识的文件大小不同，请先在下载中心清理该音频后重试");
            }
            long reserved = 0;
            for (Transfer active : ACTIVE.values()) {
                if (active.destination.equals(target)) throw new StorageFailure("该段离线音频正在保存，请稍后重试");
                // Only transfers into this same directory add to the reserved total.
                if (active.destination.getParentFile().equals(target.getParentFile())) reserved += active.reservation;
            }
            // A re-save reserves nothing because bytes() already counts the existing file.
            // Example: 150 MB stored, 30 MB reserved elsewhere, new 25 MB file gives 205 MB > 200
            // MB, so the save is refused.
            long reservation = target.exists() ? 0 : declaredBytes;
            if (bytes(context) + reserved + reservation > LIMIT_BYTES) {
                throw new StorageFailure("离线听书已达到 200 MB 上限，请先在下载中心清理；已有下载不会自动删除");
            }
            if (target.getParentFile().getUsableSpace() < declaredBytes) {
                throw new StorageFailure("手机剩余空间不足，已有下载未更改");
            }
            // The temp file sits in the target's directory, so the rename in finish stays within
            // one file system.
            File partial = File.createTempFile("offline-", ".part", target.getParentFile());
            Transfer transfer = new Transfer(key, partial, declaredBytes, target, reservation);
            // After this the caller must call finish or cancel; until then the reservation stays
            // counted and clear is blocked.
            ACTIVE.put(transfer.id, transfer);
            return transfer;
        }
    }

    public static File finish(Transfer transfer) throws IOException {
        synchronized (LOCK) {
            // Only the exact registered object is accepted, so a second finish after the entry is
            // removed fails.
            if (transfer == null || ACTIVE.get(transfer.id) != transfer) throw new IOException("离线音频暂存已失效");
            try {
                if (transfer.file.length() != transfer.size) {
                    throw new IOException("离线音频尚未完整传输，已有下载未更改");
                }
                // Append mode leaves the contents untouched and gives a descriptor whose sync
                // forces the data to disk before the rename.
                try (FileOutputStream stream = new FileOutputStream(transfer.file, true)) {
                    stream.getFD().sync();
                }
                // If a valid file of the same size already exists, it is kept and the new copy is
                // discarded by the finally block.
                if (transfer.destination.exists()) {
                    if (!valid(transfer.destination) || transfer.destination.length() != transfer.size) {
                        throw new IOException("已有离线音频发生变化，未覆盖原文件");
                    }
                    return transfer.destination;
                }
                if (!transfer.file.renameTo(transfer.destination)) {
                    throw new IOException("离线音频写入失败，已有下载未更改");
                }
                return transfer.destination;
            } finally {
                ACTIVE.remove(transfer.id);
                transfer.file.delete();
            }
        }
    }

    public static void cancel(Transfer transfer) {
        if (transfer == null) return;
        synchronized (LOCK) {
            // Deletes only when the removed entry is this object, so cancelling after finish, or
            // twice, does nothing.
            if (ACTIVE.remove(transfer.id) == transfer) transfer.file.delete();
        }
    }

    public static File put(Context context, String key, InputStream input, long declaredBytes) throws IOException {
        if (input == null) throw new IOException("离线音频为空");
        Transfer transfer = begin(context, key, declaredBytes);
        try {
            long total = 0;
            try (FileOutputStream output = new FileOutputStream(transfer.file)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked once per chunk; an interrupt aborts the save and the finally block
                    // discards it.
                    if (Thread.currentThread().isInterrupted()) throw new IOException("离线保存已取消");
                    if (read == 0) continue;
                    total += read;
                    // Reading more than declared aborts at once; reading fewer is caught by the
                    // length check in finish.
                    if (total > declaredBytes) throw new IOException("离线音频超过声明大小");
                    output.write(buffer, 0, read);
                }
                output.flush();
            }
            return finish(transfer);
        } finally {
            // Runs after finish too, where it finds nothing registered; on any exception it
            // releases the reservation and the partial file.
            cancel(transfer);
        }
    }

    public static void clear(Context context, List<String> keys) throws IOException {
        synchronized (LOCK) {
            File root = directory(context);
            // Any transfer writing into this directory blocks all clearing, not only of its own
            // key.
            for (Transfer transfer : ACTIVE.values()) {
                if (root.equals(transfer.destination.getParentFile())) {
                    throw new StorageFailure("正在保存离线音频，请先暂停下载再清理");
                }
            }
            List<File> targets = new ArrayList<>();
            if (keys == null) Collections.addAll(targets, entries(context));
            else {
                // Duplicates are dropped while order is kept, and each key is validated first, so
                // one bad key throws before anything is deleted.
                for (String key : new LinkedHashSet<>(keys)) targets.add(target(context, key));
            }
            for (File file : targets) {
                // Every target is checked for a pin before any deletion, so one pinned file leaves
                // all files unchanged.
                if (JingduAudioCache.isPinned(file)) {
                    throw new StorageFailure("请先结束后台听书，再清理离线下载");
                }
            }
            boolean incomplete = false;
            for (File file : targets) {
                // Deletion continues past failures; files already deleted stay deleted, and the
                // error is raised afterwards.
                if (file.exists() && !file.delete()) incomplete = true;
            }
            if (incomplete) throw new IOException("部分离线音频暂时无法删除，请稍后重试");
        }
    }

    public static int invalidateSegment(
            Context context,
            String offlineKey,
            String onlineCacheKey) throws IOException {
        synchronized (LOCK) {
            // Takes this store's LOCK and then the cache's LOCK, so the state check and both
            // deletes happen while both locks are held.
            synchronized (JingduAudioCache.LOCK) {
                File offline = target(context, offlineKey);
                File online = JingduAudioCache.target(context, onlineCacheKey);
                // Any write in progress blocks this, even one for an unrelated key.
                if (!ACTIVE.isEmpty() || JingduAudioCache.hasPendingWrites()) {
                    throw new StorageFailure("正在保存音频，请先取消或暂停下载，稍后重试这一句的修复");
                }
                return invalidateFiles(offline, online);
            }
        }
    }

    /**
     * Returns a bit mask: 1 when the offline file was deleted, 2 when the online one was; 3 means
     * both, 0 means neither existed.
     */
    private static int invalidateFiles(File offline, File online) throws IOException {
        if (JingduAudioCache.isPinned(offline) || JingduAudioCache.isPinned(online)) {
            throw new StorageFailure("这一句音频仍在使用，请先结束后台听书，再重试修复");
        }
        for (File file : new File[] { offline, online }) {
            // A path that exists but is not a plain file stops the repair before either file is
            // touched.
            if (file.exists() && !file.isFile()) {
                throw new StorageFailure("这一句的原生副本状态异常，修复尚未完成；其他音频未更改");
            }
        }
        boolean failed = false;
        int removed = 0;
        if (offline.exists()) {
            if (offline.delete()) removed |= 1;
            else failed = true;
        }
        if (online.exists()) {
            if (online.delete()) removed |= 2;
            else failed = true;
        }
        // Raised only after both deletes were tried, so one copy may already be gone.
        if (failed) {
            throw new StorageFailure("这一句的原生副本清理尚未完成，部分副本可能已清理；请重试修复，其他音频和书籍未更改");
        }
        return removed;
    }

    public static void cleanupAbandonedWrites(Context context) throws IOException {
        synchronized (LOCK) {
            // Matches the temp names created by begin.
            File[] files = directory(context).listFiles((dir, name) -> name.startsWith("offline-") && name.endsWith(".part"));
            // 24 × 60 × 60 × 1000 = 86,400,000 ms, i.e. one day back.
            long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L;
            if (files == null) return;
            for (File file : files) {
                boolean active = false;
                for (Transfer transfer : ACTIVE.values()) {
                    if (transfer.file.equals(file)) {
                        active = true;
                        break;
                    }
                }
                // Deletes only partial files that no active transfer owns and that are over a day
                // old; a failed delete is ignored.
                if (!active && file.lastModified() < cutoff) file.delete();
            }
        }
    }

    public static final class Transfer {
        /**
         * Random id used as this transfer's key in ACTIVE.
         */
        private final String id = UUID.randomUUID().toString();
        public final String key;
        public final File file;
        public final long size;
        private final File destination;
        /**
         * Bytes this transfer adds to the cap check; 0 when it re-saves an existing file.
         */
        private final long reservation;

        private Transfer(String key, File file, long size, File destination, long reservation) {
            this.key = key;
            this.file = file;
            this.size = size;
            this.destination = destination;
            this.reservation = reservation;
        }
    }

    /**
     * Lets callers tell limit and state refusals apart from other I/O errors.
     */
    public static final class StorageFailure extends IOException {
        StorageFailure(String message) {
            super(message);
        }
    }
}
