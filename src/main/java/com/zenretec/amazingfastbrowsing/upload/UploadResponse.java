/*
 * Parses an HTTP/1.x response to an upload and wraps the rest of the stream so its body is read
 * according to the declared framing. headers reads the status line and header lines through
 * line(), skips up to five informational responses, and returns a Parsed; body must then be given
 * the same stream and that Parsed. The body stream it returns is Content-Length bounded,
 * chunk-decoded, forced empty for 204 and 205, or the raw stream itself. Every read path calls the
 * shared rate budget check first, and all header lines of one call draw on a single Limit of bytes
 * and time.
 */
package com.zenretec.amazingfastbrowsing.upload;

import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

final class UploadResponse {
    /**
     * Headers that may appear only once in a response; headers rejects a repeat, and Chunked
     * rejects any of them as a trailer.
     */
    private static final Set<String> SINGLE = Set.of(
            "content-length", "transfer-encoding", "content-encoding", "location");

    static Parsed headers(InputStream in, SharedRateBudget.Check budget) throws IOException {
        // One budget of 32,768 bytes and 20 seconds covers every line read here, including those
        // of skipped informational responses.
        Limit whole = new Limit(32_768, 20);
        // Each pass reads one whole response; a 1xx response loops to the next, so six 1xx
        // responses in a row end in the exception below.
        for (int interim = 0; interim < 6; interim++) {
            String status = line(in, whole, budget);
            // For example "HTTP/1.1 200 OK" matches; the reason phrase is optional and limited to
            // printable ASCII.
            if (!status.matches("HTTP/1\\.[01] [1-5][0-9][0-9](?: [\\x20-\\x7e]*)?")) {
                throw new IOException("Invalid upload server response.");
            }
            // The fixed prefix "HTTP/1.x " is nine characters, so the three status digits always
            // sit at offsets 9 to 11.
            int code = Integer.parseInt(status.substring(9, 12));
            Map<String, String> h = new HashMap<>();
            int count = 0;
            while (true) {
                String line = line(in, whole, budget);
                if (line.isEmpty()) {
                    break;
                }
                // The count is checked before it grows, so the 101st header line fails.
                if (count++ >= 100) {
                    throw new IOException("Upload response has too many headers.");
                }
                int colon = line.indexOf(':');
                // A colon at index 0 or no colon at all gives colon < 1; whitespace before the
                // colon fails the token check.
                if (colon < 1 || !token(line.substring(0, colon))) {
                    throw new IOException("Invalid upload response header.");
                }
                String name = line.substring(0, colon).toLowerCase(Locale.ROOT);
                String value = line.substring(colon + 1).trim();
                // For names outside SINGLE, a repeat replaces the earlier value in the map.
                if (h.containsKey(name) && SINGLE.contains(name)) {
                    throw new IOException("Ambiguous upload response headers.");
                }
                h.put(name, value);
            }
            // Its headers are consumed first, then the response is refused.
            if (code == 101) {
                throw new IOException("Upload response protocol upgrades are unsupported.");
            }
            if (code >= 200) {
                validate(h);
                if (code == 204 && (h.containsKey("content-length") || h.containsKey("transfer-encoding"))) {
                    throw new IOException("A 204 upload response cannot declare a body.");
                }
                // A 205 may still carry "Content-Length: 0"; any other length is refused here.
                if (code == 205 && h.containsKey("content-length")
                        && number(h.get("content-length")) != 0L) {
                    throw new IOException("A 205 upload response must have an empty body.");
                }
                return new Parsed(code, h);
            }
            // Informational responses never have a body, so framing headers on them are refused.
            if (h.containsKey("content-length") || h.containsKey("transfer-encoding")) {
                throw new IOException("Invalid informational upload response framing.");
            }
        }
        throw new IOException("Too many informational upload responses.");
    }

    /**
     * Refuses both length headers together, checks the Content-Length syntax, and accepts only the
     * exact value "chunked", so a list such as "gzip, chunked" fails.
     */
    private static void validate(Map<String, String> h) throws IOException {
        String length = h.get("content-length");
        String transfer = h.get("transfer-encoding");
        if (length != null && transfer != null) {
            throw new IOException("Ambiguous upload response length.");
        }
        if (length != null) {
            number(length);
        }
        if (transfer != null && !transfer.equalsIgnoreCase("chunked")) {
            throw new IOException("Unsupported upload response transfer encoding.");
        }
    }

    /**
     * With neither framing header the raw stream is returned, so the body then runs until the
     * connection closes.
     */
    static InputStream body(InputStream raw, Parsed response, SharedRateBudget.Check budget)
            throws IOException {
        if (response.status == 204) {
            return new ByteArrayInputStream(new byte[0]);
        }
        if (response.status == 205) {
            // Without framing headers the raw stream is used, so any later byte from the
            // connection counts as a body byte.
            InputStream framed = raw;
            if (response.headers.containsKey("transfer-encoding")) {
                framed = new Chunked(raw, budget);
            } else if (response.headers.containsKey("content-length")) {
                framed = new Sized(raw, 0, budget);
            }
            InputStream bound = framed;
            // A 205 body must be empty; any byte read from the framed stream is an error.
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    budget.check();
                    // This returns -1 only after the framed stream reports its end; on the raw
                    // stream that means waiting for the connection to close.
                    if (bound.read() != -1) {
                        throw new IOException("A 205 upload response must have an empty body.");
                    }
                    return -1;
                }
            };
        }
        if (response.headers.containsKey("transfer-encoding")) {
            return new Chunked(raw, budget);
        }
        if (response.headers.containsKey("content-length")) {
            return new Sized(raw, number(response.headers.get("content-length")), budget);
        }
        return raw;
    }

    /**
     * Reads one CRLF-terminated line and returns it without the CRLF, decoding ISO-8859-1 so each
     * byte maps to one char. Content may be at most 8192 bytes: reading an 8193rd byte ends the
     * loop and throws.
     */
    private static String line(InputStream in, Limit limit, SharedRateBudget.Check budget)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (bytes.size() <= 8192) {
            budget.check();
            // The deadline is checked before and after each blocking read; it cannot cut a read
            // short, but a read that returns late still fails.
            if (System.nanoTime() > limit.deadline) {
                throw new IOException("Upload response header timed out.");
            }
            int value = in.read();
            if (value < 0) {
                throw new EOFException("Incomplete upload response.");
            }
            if (System.nanoTime() > limit.deadline) {
                throw new IOException("Upload response header timed out.");
            }
            // Every byte, CR and LF included, is charged to the Limit passed in.
            if (--limit.remaining < 0) {
                throw new IOException("Upload response headers are too large.");
            }
            if (value == '\r') {
                budget.check();
                // CR must be followed at once by LF; end of stream also fails here.
                if (in.read() != '\n') {
                    throw new IOException("Invalid upload response line ending.");
                }
                if (System.nanoTime() > limit.deadline) {
                    throw new IOException("Upload response header timed out.");
                }
                if (--limit.remaining < 0) {
                    throw new IOException("Upload response headers are too large.");
                }
                return bytes.toString(StandardCharsets.ISO_8859_1.name());
            }
            // A bare LF, DEL or any control byte other than tab is refused.
            if (value == '\n' || value == 127 || (value < 32 && value != '\t')) {
                throw new IOException("Invalid upload response header character.");
            }
            bytes.write(value);
        }
        throw new IOException("Upload response line is too long.");
    }

    /**
     * Accepts 1 to 19 decimal digits only, with no sign or spaces; a 19-digit value above
     * Long.MAX_VALUE, such as 9999999999999999999, makes parseLong throw, and that becomes the
     * IOException.
     */
    private static long number(String value) throws IOException {
        try {
            if (!value.matches("[0-9]{1,19}")) {
                throw new NumberFormatException();
            }
            return Long.parseLong(value);
        } catch (NumberFormatException exception) {
            throw new IOException("Invalid upload response length.");
        }
    }

    /**
     * Checks that a header or trailer name uses only HTTP token characters.
     */
    private static boolean token(String value) {
        return value.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+");
    }

    /**
     * Headers are keyed by lowercased name with trimmed values.
     */
    static final class Parsed {
        final int status;
        final Map<String, String> headers;

        Parsed(int status, Map<String, String> headers) {
            this.status = status;
            this.headers = headers;
        }
    }

    /**
     * remaining is decremented by each line() call sharing this instance; deadline is fixed at
     * construction.
     */
    private static final class Limit {
        int remaining;
        final long deadline;

        Limit(int remaining, int seconds) {
            this.remaining = remaining;
            deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        }
    }

    /**
     * Yields exactly the declared number of bytes and then -1 without reading the input further,
     * leaving any following bytes in it.
     */
    private static final class Sized extends InputStream {
        final InputStream input;
        final SharedRateBudget.Check check;
        long remaining;

        Sized(InputStream input, long length, SharedRateBudget.Check budget) {
            this.input = input;
            remaining = length;
            check = budget;
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads go through the array read so the budget check and byte accounting
            // happen in one place.
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            check.check();
            if (length == 0) {
                return 0;
            }
            if (remaining == 0) {
                return -1;
            }
            // The minimum never exceeds the int length, so the cast cannot overflow; with
            // remaining 10 and length 4096, at most 10 bytes are requested.
            int count = input.read(buffer, offset, (int) Math.min((long) length, remaining));
            if (count < 0) {
                throw new EOFException("Upload response ended before its declared length.");
            }
            remaining -= count;
            return count;
        }
    }

    /**
     * Decodes chunked transfer coding: remaining counts bytes left in the current chunk, started
     * is set once the first size line is read, and ended is set after the last chunk and its
     * trailers.
     */
    private static final class Chunked extends InputStream {
        final InputStream input;
        final SharedRateBudget.Check check;
        long remaining;
        boolean started;
        boolean ended;

        Chunked(InputStream input, SharedRateBudget.Check budget) {
            this.input = input;
            check = budget;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            check.check();
            if (length == 0) {
                return 0;
            }
            if (ended) {
                return -1;
            }
            if (remaining == 0) {
                // After the first chunk, the CRLF ending the previous chunk's data must come
                // before the next size line; Limit(2) allows exactly those two bytes.
                if (started && !line(input, new Limit(2, 20), check).isEmpty()) {
                    throw new IOException("Invalid upload response chunk terminator.");
                }
                started = true;
                // 8194 covers the longest line line() accepts plus its CRLF. Chunk extensions
                // after ';' are dropped unchecked.
                String size = line(input, new Limit(8194, 20), check);
                int semicolon = size.indexOf(';');
                if (semicolon >= 0) {
                    size = size.substring(0, semicolon);
                }
                try {
                    // At most 15 hex digits keeps the size within a long; "1a" gives 26.
                    if (!size.matches("[0-9A-Fa-f]{1,15}")) {
                        throw new NumberFormatException();
                    }
                    remaining = Long.parseLong(size, 16);
                } catch (NumberFormatException exception) {
                    throw new IOException("Invalid upload response chunk size.");
                }
                if (remaining == 0) {
                    // Last chunk: consume and validate trailer lines up to the empty line.
                    Limit limit = new Limit(16_384, 20);
                    // lines reaches 100 on the 101st trailer line, which fails; trailer values are
                    // checked but not kept.
                    for (int lines = 0; ; lines++) {
                        String line = line(input, limit, check);
                        if (line.isEmpty()) {
                            break;
                        }
                        int colon = line.indexOf(':');
                        if (lines >= 100 || colon < 1 || !token(line.substring(0, colon))
                                || SINGLE.contains(line.substring(0, colon).toLowerCase(Locale.ROOT))) {
                            throw new IOException("Invalid upload response trailer.");
                        }
                    }
                    // Later reads return -1 without touching the input.
                    ended = true;
                    return -1;
                }
            }
            // remaining is positive here, either left from the current chunk or just read from a
            // size line.
            int count = input.read(buffer, offset, (int) Math.min((long) length, remaining));
            if (count < 0) {
                throw new EOFException("Incomplete upload response chunk.");
            }
            remaining -= count;
            return count;
        }
    }
}
