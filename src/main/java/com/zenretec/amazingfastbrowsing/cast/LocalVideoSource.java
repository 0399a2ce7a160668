/*
 * Serves a finished downloaded MP4 or WebM file as a relay transport that answers only bounded
 * byte-range requests for one fixed URL. prepare checks the declared type, snapshots the file's
 * attributes and sniffs its header before it returns a source. open re-checks that snapshot,
 * builds a positional-read stream over the requested range and registers it in readers. cancel
 * sets a shared flag and closes the registered streams; after that every unchanged check throws,
 * so open refuses new ranges.
 */
package com.zenretec.amazingfastbrowsing.cast;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class LocalVideoSource implements MediaRelay.Transport {
    static final String URL = "https://local.invalid/completed-video";
    /**
     * The header sniff reads at most this many bytes; a smaller file is read whole.
     */
    private static final int MAX_HEADER = 4096;
    /**
     * Caps a single positional read, whatever the caller's buffer size.
     */
    private static final int MAX_READ = 64 * 1024;

    private final Path path;
    private final BasicFileAttributes initial;
    private final String mime;
    /**
     * Random per instance, and requests must echo it in If-Range, so a tag from another instance
     * is refused.
     */
    private final String etag = "\"" + UUID.randomUUID() + "\"";
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Streams from open that are still open; each removes itself on close, and cancel closes the
     * rest.
     */
    private final Set<InputStream> readers = ConcurrentHashMap.newKeySet();

    private LocalVideoSource(Path path, BasicFileAttributes initial, String mime) {
        this.path = path;
        this.initial = initial;
        this.mime = mime;
    }

    static LocalVideoSource prepare(File file, String declared, MediaRelay.Check activity) throws IOException {
        // Lower-cases the type and drops its parameters, so "Video/MP4; codecs=avc1" becomes
        // "video/mp4"; a null type becomes empty and is rejected.
        String mime = declared == null ? "" : declared.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
        if (!mime.equals("video/mp4") && !mime.equals("video/webm")) throw new IOException("Choose a downloaded MP4 or WebM video.");
        activity.check();
        if (file == null) throw new IOException("The downloaded video is unavailable.");
        Path path = file.toPath();
        // Links are not followed, so a symlink is not a regular file and is refused. This snapshot
        // is what every later unchanged call compares against.
        BasicFileAttributes initial = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // Twelve bytes covers the fixed offsets both sniffers read, and the header buffer is never
        // smaller than the file.
        if (!initial.isRegularFile() || initial.size() < 12) throw new IOException("The downloaded file is not a supported video.");
        LocalVideoSource source = new LocalVideoSource(path, initial, mime);
        try (FileChannel channel = FileChannel.open(path, java.nio.file.StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            source.unchanged(channel);
            ByteBuffer header = ByteBuffer.allocate((int) Math.min(MAX_HEADER, initial.size()));
            while (header.hasRemaining()) {
                activity.check();
                // The buffer's own position serves as the file offset, since the buffer starts at
                // offset zero. A negative result means the file got shorter than the snapshot.
                if (channel.read(header, header.position()) < 0) throw new EOFException("The downloaded video changed.");
            }
            byte[] bytes = header.array();
            boolean valid = mime.equals("video/mp4") ? mp4(bytes) : webm(bytes);
            if (!valid) throw new IOException("This file is not an MP4 or WebM video that can be streamed to the TV.");
            // Checked again after reading, so the sniffed bytes come from the same unmodified
            // file.
            source.unchanged(channel);
            activity.check();
        } catch (IOException | RuntimeException e) {
            source.cancel();
            throw e;
        }
        return source;
    }

    String mime() { return mime; }
    String etag() { return etag; }
    long length() { return initial.size(); }

    /**
     * Requires a big-endian 32-bit first box size of at least 16, followed by "ftyp" in bytes 4 to
     * 7.
     */
    private static boolean mp4(byte[] h) {
        long box = ((long) (h[0] & 0xff) << 24) | ((long) (h[1] & 0xff) << 16)
                | ((long) (h[2] & 0xff) << 8) | (h[3] & 0xff);
        return box >= 16 && h[4] == 'f' && h[5] == 't' && h[6] == 'y' && h[7] == 'p';
    }

    /**
     * Requires the EBML magic in the first four bytes. It then walks the header's child elements
     * to DocType (ID 0x4282), whose 4-byte value must read "webm"; a malformed varint ends the
     * walk as a rejection.
     */
    private static boolean webm(byte[] h) {
        if ((h[0] & 0xff) != 0x1a || (h[1] & 0xff) != 0x45
                || (h[2] & 0xff) != 0xdf || (h[3] & 0xff) != 0xa3) return false;
        try {
            // One-element array so vint can advance the shared offset.
            int[] cursor = {4};
            long headerSize = vint(h, cursor, false);
            if (headerSize > h.length - cursor[0]) return false;
            int headerEnd = cursor[0] + (int) headerSize;
            while (cursor[0] < headerEnd) {
                long id = vint(h, cursor, true);
                long size = vint(h, cursor, false);
                // Each child's payload must lie inside the header before it is read or skipped.
                if (size > headerEnd - cursor[0]) return false;
                if (id == 0x4282) {
                    return size == 4 && h[cursor[0]] == 'w' && h[cursor[0] + 1] == 'e'
                            && h[cursor[0] + 2] == 'b' && h[cursor[0] + 3] == 'm';
                }
                cursor[0] += (int) size;
            }
        } catch (IOException ignored) {}
        return false;
    }

    /**
     * Reads an EBML variable-length integer: its byte length is the number of leading zero bits in
     * the first byte plus one. IDs keep the marker bit and may be up to 4 bytes; sizes clear it
     * and may be up to 8. Example: 0x42 0x82 read as an ID gives 0x4282, and 0x84 read as a size
     * gives 4.
     */
    private static long vint(byte[] bytes, int[] cursor, boolean keepMarker) throws IOException {
        if (cursor[0] >= bytes.length) throw new IOException("Short video header");
        int first = bytes[cursor[0]++] & 0xff;
        int mask = 0x80;
        int length = 1;
        // A zero first byte shifts mask down to 0 and is rejected below.
        while (mask > 0 && (first & mask) == 0) {
            mask >>= 1;
            length++;
        }
        if (mask == 0 || length > (keepMarker ? 4 : 8) || cursor[0] + length - 1 > bytes.length) {
            throw new IOException("Invalid video header");
        }
        long value = keepMarker ? first : (first & (mask - 1));
        for (int i = 1; i < length; i++) value = (value << 8) | (bytes[cursor[0]++] & 0xffL);
        return value;
    }

    /**
     * Throws InterruptedIOException once cancelled. Otherwise it throws IOException if the path is
     * no longer a regular file or its size, modification time or file key differ from the
     * snapshot; when a channel is given, the channel's size is checked too.
     */
    private void unchanged(FileChannel channel) throws IOException {
        if (cancelled.get()) throw new InterruptedIOException("Phone streaming stopped.");
        BasicFileAttributes current = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!current.isRegularFile() || current.size() != initial.size()
                || (channel != null && channel.size() != initial.size())
                || !current.lastModifiedTime().equals(initial.lastModifiedTime())
                || !Objects.equals(current.fileKey(), initial.fileKey())) {
            throw new IOException("The downloaded video changed. Cast it again from Downloads.");
        }
    }

    @Override
    public MediaRelay.Response open(String url, Map<String, String> headers) throws IOException {
        return open(url, headers, () -> {});
    }

    @Override
    public MediaRelay.Response open(String url, Map<String, String> headers,
                                    MediaRelay.Check activity) throws IOException {
        activity.check();
        unchanged(null);
        if (!URL.equals(url) || !etag.equals(headers.get("If-Range"))) {
            throw new IOException("Invalid local video request.");
        }
        String value = headers.get("Range");
        // Both ends must be digits, so open-ended and suffix ranges are refused.
        if (value == null || !value.matches("bytes=[0-9]+-[0-9]+")) {
            throw new IOException("Invalid local video range.");
        }
        // Used as inclusive first and last offsets: "bytes=0-1023" gives count 1024 and
        // Content-Range "bytes 0-1023/" plus the file length.
        long[] range = MediaRelay.clientRange(value, length());
        long count = range[1] - range[0] + 1;
        if (count > 512 * 1024) throw new IOException("Local video range is too large.");
        FileChannel channel = FileChannel.open(path, java.nio.file.StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS);
        InputStream input = new InputStream() {
            private long position = range[0];
            private long remaining = count;
            // Volatile because cancel may close the stream from a thread other than the reader's.
            private volatile boolean closed;

            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                int read = read(one, 0, 1);
                return read < 0 ? -1 : one[0] & 0xff;
            }

            @Override public int read(byte[] bytes, int offset, int length) throws IOException {
                if (offset < 0 || length < 0 || offset > bytes.length - length) throw new IndexOutOfBoundsException();
                if (closed) throw new InterruptedIOException("Video request ended.");
                activity.check();
                if (length == 0) return 0;
                // At the end of the range the file is compared with the snapshot once more, so a
                // change made during streaming surfaces as an error instead of a clean end of
                // stream.
                if (remaining == 0) {
                    unchanged(channel);
                    return -1;
                }
                int read = channel.read(ByteBuffer.wrap(bytes, offset,
                        (int) Math.min(Math.min(length, MAX_READ), remaining)), position);
                if (read < 0) throw new EOFException("The downloaded video ended early.");
                position += read;
                remaining -= read;
                return read;
            }

            @Override public void close() throws IOException {
                closed = true;
                readers.remove(this);
                channel.close();
            }
        };
        // Registered before the final checks so that cancel can reach it from here on.
        readers.add(input);
        try {
            unchanged(channel);
            activity.check();
            return new MediaRelay.Response(206, Map.of(
                    "Content-Type", mime,
                    "Content-Length", Long.toString(count),
                    "Content-Range", "bytes " + range[0] + "-" + range[1] + "/" + length(),
                    "ETag", etag
            ), input, input);
        } catch (IOException | RuntimeException e) {
            // Closing also removes the stream from readers and closes its channel.
            try { input.close(); } catch (IOException ignored) {}
            throw e;
        }
    }

    @Override
    public void cancel() {
        // Only the first call closes streams; later calls return at once.
        if (!cancelled.compareAndSet(false, true)) return;
        for (InputStream input : readers) {
            try { input.close(); } catch (IOException ignored) {}
        }
    }
}
