/*
 * Copies a picked file's stream into a private per-scope cache at
 * appCache/file-picker/session-UUID/selection-UUID/selected.ext, where a ticket lets a pick be
 * cancelled partway through the copy. begin() issues the one outstanding ticket. copy() registers
 * its stream on that ticket, prepares directories, checks quotas, picks a type from the leading
 * bytes and streams to disk, testing the ticket between reads. cancel() clears the ticket and
 * hands back the registered stream, and claimCompletion() marks a ticket done. After close(),
 * deleteClosedSession() removes the directory and drops the session from the process-wide live set
 * that prepare() uses to find abandoned sessions.
 */
package com.calretra.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

final class FileSelectionScope {
    /**
     * Quota across all files in one session: bytes already cached plus bytes read so far must not
     * pass 128 MiB.
     */
    static final long CACHE_LIMIT = 128L * 1024 * 1024;
    /**
     * Per-file cap for types starting with "image/"; FILE_LIMIT applies to every other type.
     */
    static final long IMAGE_LIMIT = 20L * 1024 * 1024;
    static final long FILE_LIMIT = 32L * 1024 * 1024;
    /**
     * Once usage counts 64 cached files, copy refuses new selections until files are discarded.
     */
    static final int CACHE_FILES = 64;

    /**
     * Static and shared by every scope in the process, always accessed under its own monitor. Only
     * deleteClosedSession removes a name, so a scope that throws there stays protected from other
     * scopes' cleanup.
     */
    private static final Set<String> LIVE_SESSIONS = new HashSet<>();
    private final File appCache;
    /**
     * base and directory are null until the first prepare() resolves them.
     */
    private File base;
    private File directory;
    private final String sessionName = "session-" + UUID.randomUUID();
    private long generation;
    /**
     * At most one outstanding ticket; cleared only by claimCompletion or cancel for that same
     * ticket.
     */
    private Ticket current;
    private boolean closed;

    FileSelectionScope(File appCache) {
        this.appCache = appCache;
        synchronized (LIVE_SESSIONS) {
            LIVE_SESSIONS.add(sessionName);
        }
    }

    synchronized Ticket begin() {
        // A finished copy does not clear current, so a new pick needs claimCompletion or cancel
        // first.
        if (closed || current != null) throw new IllegalStateException("File picker is already active or closed");
        return current = new Ticket(++generation);
    }
    synchronized boolean isCurrent(Ticket ticket) {
        // False once the scope is closed, the ticket was cancelled or completed, or another ticket
        // is outstanding.
        return !closed && current == ticket && !ticket.cancelled && !ticket.completed;
    }
    boolean claimCompletion(Ticket ticket) {
        synchronized (this) {
            // Only the first claim returns true, so completion handling runs once; only the
            // completed flag is consulted.
            if (ticket.completed) return false;
            ticket.completed = true;
            if (current == ticket) current = null;
            return true;
        }
    }
    synchronized InputStream cancel(Ticket ticket) {
        // Setting cancelled makes the next checkCurrent in a running copy throw. The registered
        // stream is detached and returned, or null if none is registered.
        ticket.cancelled = true;
        if (current == ticket) current = null;
        InputStream input = ticket.input;
        ticket.input = null;
        return input;
    }
    synchronized void close() {
        // Only stops picks through isCurrent; cached files remain until deleteClosedSession.
        closed = true;
    }
    private boolean register(Ticket ticket, InputStream input) {
        // The currency check and the assignment share one lock with cancel, so a cancelled ticket
        // never receives a stream.
        synchronized (this) {
            if (!isCurrent(ticket)) return false;
            ticket.input = input;
            return true;
        }
    }
    private synchronized void unregister(Ticket ticket, InputStream input) {
        // Clears only when the same stream is still registered, so a newer registration survives.
        if (ticket.input == input) ticket.input = null;
    }
    private void checkCurrent(Ticket ticket) throws SelectionException {
        if (!isCurrent(ticket)) throw new SelectionException("已取消选择图片");
    }

    static final class Ticket {
        final long generation;
        /**
         * Guarded by the scope's lock: set by register, taken by cancel, cleared by unregister.
         */
        private InputStream input;
        private boolean cancelled;
        private boolean completed;
        private Ticket(long generation) {
            this.generation = generation;
        }
    }

    static final class Selection {
        final File file;
        final String mime;
        Selection(File file, String mime) {
            this.file = file;
            this.mime = mime;
        }
    }

    static final class SelectionException extends IOException {
        SelectionException(String message) {
            super(message);
        }
    }

    /**
     * Lower-cases the value, drops parameters after the first ';' and keeps it only if it is a
     * single type/subtype token. For example, "Image/PNG; q=1" gives "image/png", while null or
     * "image" gives "".
     */
    static String normalizeMime(String value) {
        if (value == null) return "";
        String first = value.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
        return first.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+") ? first : "";
    }
    static boolean accepts(String mime, String[] accepted) {
        if (accepted == null || accepted.length == 0) return true;
        for (String item : accepted) {
            if (item == null) continue;
            String pattern = item.trim().toLowerCase(Locale.ROOT);
            if ("*/*".equals(pattern) || mime.equals(pattern)
                    || (pattern.endsWith("/*") && mime.startsWith(pattern.substring(0, pattern.length() - 1)))) {
                return true;
            }
        }
        return false;
    }
    // Detects common image formats from their leading magic bytes.
    private static String imageMime(byte[] bytes, int length) {
        // Masking with 255 compares the bytes as unsigned values.
        if (length >= 3 && (bytes[0] & 255) == 0xff && (bytes[1] & 255) == 0xd8 && (bytes[2] & 255) == 0xff) {
            return "image/jpeg";
        }
        if (length >= 8 && Arrays.equals(Arrays.copyOf(bytes, 8), new byte[] {
                (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'
        })) return "image/png";
        if (length >= 6 && bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == '8'
                && (bytes[4] == '7' || bytes[4] == '9') && bytes[5] == 'a') return "image/gif";
        // RIFF container whose form type at offset 8 is WEBP; the size field in bytes 4 to 7 is
        // not checked.
        if (length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') {
            return "image/webp";
        }
        return "";
    }
    /**
     * Unknown types, including application/octet-stream, get .bin. These extensions match the
     * selected\.(...) pattern that usage and removeSelection enforce.
     */
    private static String extension(String mime) {
        switch (mime) {
            case "image/jpeg": return ".jpg";
            case "image/png": return ".png";
            case "image/gif": return ".gif";
            case "image/webp": return ".webp";
            case "image/bmp": return ".bmp";
            case "image/heic": case "image/heif": return ".heic";
            case "application/pdf": return ".pdf";
            case "text/plain": return ".txt";
            default: return ".bin";
        }
    }
    // Rejects symbolic links and paths that resolve somewhere other than where they point.
    private static void exact(File file) throws IOException {
        // Canonical and absolute forms also differ when a parent component is a link. The check
        // works before a file exists, so it guards paths about to be created.
        if (Files.isSymbolicLink(file.toPath())
                || !file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            throw new IOException("Unsafe picker cache path");
        }
    }
    // Creates this session's directory and removes sessions left behind by dead scopes.
    private void prepare() throws IOException {
        if (base == null) {
            // appCache is canonicalized once, so later exact checks compare against a resolved
            // base.
            base = new File(appCache.getCanonicalFile(), "file-picker");
            directory = new File(base, sessionName);
        }
        exact(base);
        if (!base.isDirectory() && !base.mkdir()) throw new IOException("Cannot create picker cache");
        File[] entries = base.listFiles();
        if (entries == null) throw new IOException("Cannot inspect picker cache");
        for (File entry : entries) {
            // Only session-UUID names are touched; the 36 characters are a UUID's string length.
            // Other entries are left alone.
            if (!entry.getName().matches("session-[a-f0-9-]{36}")) continue;
            boolean live;
            synchronized (LIVE_SESSIONS) {
                live = LIVE_SESSIONS.contains(entry.getName());
            }
            // A stale session with unexpected contents throws here, which aborts prepare and the
            // copy calling it.
            if (!live) removeSession(entry);
        }
        // Verified again before mkdir so the session directory is never created through a link.
        exact(directory);
        if (!directory.isDirectory() && !directory.mkdir()) throw new IOException("Cannot create private picker session");
    }
    // Returns the total cached bytes and the number of cached files in a session.
    private static long[] usage(File session) throws IOException {
        exact(session);
        File[] selections = session.listFiles();
        if (selections == null) throw new IOException("Cannot inspect private picker session");
        long bytes = 0;
        int files = 0;
        for (File selection : selections) {
            exact(selection);
            // Any entry outside the expected layout throws, so a foreign file in the session
            // blocks further copies.
            if (!selection.isDirectory() || !selection.getName().matches("selection-[a-f0-9-]{36}")) {
                throw new IOException("Unexpected picker cache entry");
            }
            File[] children = selection.listFiles();
            if (children == null) throw new IOException("Cannot inspect cached selection");
            for (File child : children) {
                exact(child);
                if (!child.isFile() || !child.getName().matches("selected\\.(jpg|png|gif|webp|bmp|heic|pdf|txt|bin)")) {
                    throw new IOException("Unexpected cached selection type");
                }
                // Counts files, not selection directories; copy writes one file per selection.
                bytes += child.length();
                files++;
            }
        }
        return new long[] {bytes, files};
    }

    /**
     * source is always closed by try-with-resources. On any failure the stream is unregistered,
     * the partly written selection directory is removed and the original exception is rethrown.
     * SelectionException carries user-facing rejections: cancelled, too many files, empty,
     * unsupported type, too large or cache full.
     */
    Selection copy(Ticket ticket, InputStream source, String browserMime, String[] accepted) throws IOException {
        if (source == null) throw new SelectionException("无法读取所选图片，请重新选择");
        File selection = null;
        Selection result;
        try {
            try (InputStream input = source) {
                // Registering before prepare and the first read lets cancel reach the stream while
                // those steps block.
                if (!register(ticket, input)) throw new SelectionException("已取消选择图片");
                checkCurrent(ticket);
                prepare();
                checkCurrent(ticket);
                long[] usage = usage(directory);
                if (usage[1] >= CACHE_FILES) throw new SelectionException("已选择的文件过多，请退出APP后重新打开");
                byte[] header = new byte[16];
                int headerCount = 0;
                // Fills up to 16 bytes despite short or zero-length reads and stops at end of
                // stream; checkCurrent on each pass lets a cancel end the loop.
                while (headerCount < header.length) {
                    checkCurrent(ticket);
                    int read = input.read(header, headerCount, header.length - headerCount);
                    if (read < 0) break;
                    if (read > 0) headerCount += read;
                }
                if (headerCount == 0) throw new SelectionException("图片为空，请重新选择");
                String signatureMime = imageMime(header, headerCount);
                String mime = !signatureMime.isEmpty() ? signatureMime : normalizeMime(browserMime);
                if (mime.isEmpty()) mime = "application/octet-stream";
                if (!accepts(mime, accepted)) throw new SelectionException("所选文件格式不支持，请选择允许的图片格式");
                long limit = mime.startsWith("image/") ? IMAGE_LIMIT : FILE_LIMIT;
                if (usage[0] + headerCount > CACHE_LIMIT) throw new SelectionException("临时文件较多，请退出APP后重新打开");
                // A random UUID keeps selection names unique; mkdir fails rather than reusing an
                // existing directory.
                selection = new File(directory, "selection-" + UUID.randomUUID());
                exact(selection);
                if (!selection.mkdir()) throw new IOException("Cannot create private selection directory");
                File output = new File(selection, "selected" + extension(mime));
                exact(output);
                // total includes the header, so the limit covers the whole file. For an image, 16
                // header bytes plus 20,971,505 more gives 20,971,521, which is over 20,971,520 and
                // rejected.
                long total = headerCount;
                try (FileOutputStream out = new FileOutputStream(output)) {
                    out.write(header, 0, headerCount);
                    byte[] buffer = new byte[32 * 1024];
                    for (;;) {
                        checkCurrent(ticket);
                        int read = input.read(buffer);
                        if (read < 0) break;
                        if (read == 0) continue;
                        total += read;
                        // Checked before writing, so the file on disk never grows past the limit.
                        if (total > limit) {
                            throw new SelectionException(mime.startsWith("image/")
                                    ? "单张图片最多20MB，请选择较小的图片"
                                    : "文件最多32MB，请选择较小的文件");
                        }
                        if (usage[0] + total > CACHE_LIMIT) throw new SelectionException("临时文件较多，请退出APP后重新打开");
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                }
                // Checked after the output closes, so a cancel during the last write still
                // discards the file.
                checkCurrent(ticket);
                result = new Selection(output, mime);
            }
            // Checked again after source closes, so a cancel during close also leads to cleanup.
            checkCurrent(ticket);
        } catch (Throwable failure) {
            unregister(ticket, source);
            if (selection != null) removeSelection(selection);
            throw failure;
        }
        unregister(ticket, source);
        return result;
    }

    /**
     * The file's grandparent must equal this scope's session directory. If prepare never ran,
     * directory is null and the check throws.
     */
    void discard(Selection file) throws IOException {
        File selection = file.file.getParentFile();
        if (!selection.getParentFile().equals(directory)) {
            throw new IOException("Selection is outside this activity cache");
        }
        removeSelection(selection);
    }
    /**
     * Children are deleted first because File.delete removes only empty directories. An unexpected
     * child stops the removal, and files deleted before it stay deleted.
     */
    private static void removeSelection(File selection) throws IOException {
        exact(selection);
        if (!selection.getName().matches("selection-[a-f0-9-]{36}") || !selection.isDirectory()) {
            throw new IOException("Unsafe selection cleanup");
        }
        File[] children = selection.listFiles();
        if (children == null) throw new IOException("Cannot inspect selection cleanup");
        for (File child : children) {
            exact(child);
            if (!child.isFile() || !child.getName().matches("selected\\.(jpg|png|gif|webp|bmp|heic|pdf|txt|bin)")
                    || !child.delete()) throw new IOException("Cannot remove exact cached file");
        }
        if (!selection.delete()) throw new IOException("Cannot remove exact selection directory");
    }
    private static void removeSession(File session) throws IOException {
        exact(session);
        if (!session.getName().matches("session-[a-f0-9-]{36}") || !session.isDirectory()) {
            throw new IOException("Unsafe session cleanup");
        }
        File[] selections = session.listFiles();
        if (selections == null) throw new IOException("Cannot inspect session cleanup");
        // Stops at the first selection that cannot be removed, leaving the session directory in
        // place.
        for (File selection : selections) removeSelection(selection);
        if (!session.delete()) throw new IOException("Cannot remove exact session directory");
    }
    /**
     * Callable only after close(). The session name leaves LIVE_SESSIONS only after removal
     * succeeds, so a failed removal keeps other scopes from deleting it.
     */
    void deleteClosedSession() throws IOException {
        synchronized (this) {
            if (!closed) throw new IllegalStateException("Cannot delete a live picker session");
        }
        // directory is null when no copy ever reached prepare, so there is nothing to remove.
        if (directory != null && directory.exists()) removeSession(directory);
        synchronized (LIVE_SESSIONS) {
            LIVE_SESSIONS.remove(sessionName);
        }
    }
}
