/*
 * Opens a saved backup through the wrapped transport, trying one of two endpoints and then the
 * other, and hands back a response only if its status, byte range, entity tag and encoding match
 * the saved source. The preferred endpoint is shared by every open call on this instance. A
 * validated response makes its endpoint preferred, and a transient read failure on the returned
 * stream points it at the other endpoint before throwing Unavailable. Transient connection
 * failures and a first-attempt 502, 503 or 504 move on to the other endpoint, and other failures
 * propagate.
 */
package com.zenretec.amazingfastbrowsing.download;

import com.zenretec.amazingfastbrowsing.net.ConnectionRoute;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

/**
 * Transport to a saved backup that alternates between its two endpoints and
 * verifies the range, version and encoding of every response.
 */
final class CachedTransport implements SegmentedDownloader.Transport {
    private final SegmentedDownloader.Transport delegate;
    private final CachedSource source;
    /**
     * Index 0 or 1 of the endpoint to try first; it is shared across calls and stream reads on any
     * thread, so it is atomic.
     */
    private final AtomicInteger preferred = new AtomicInteger();

    CachedTransport(SegmentedDownloader.Transport delegate, CachedSource source) {
        this.delegate = delegate;
        this.source = source;
    }

    @Override
    public SegmentedDownloader.Response open(String url, Map<String, String> headers)
            throws IOException {
        // Only the source's canonical URL is served; any other URL, such as one reached by
        // following a redirect, is rejected before any request is made.
        if (!source.canonicalUrl().equals(url)) {
            throw new IOException("Backup redirects are not allowed.");
        }
        source.check();
        int first = preferred.get();
        IOException transientFailure = null;
        for (int offset = 0; offset < 2; offset++) {
            // With first = 1 the loop tries endpoint 1, then (1 + 1) % 2 = 0.
            int endpoint = (first + offset) % 2;
            // Each attempt gets a fresh copy of the caller's headers, so authorization and the
            // Range removal never alter the caller's map or carry over between attempts.
            Map<String, String> request = new LinkedHashMap<>(headers);
            source.authorize(request);
            // An empty backup is fetched without a Range header; the no-range branch below then
            // expects a plain 200 with content-length 0.
            if (source.size == 0) {
                request.remove("Range");
            }

            SegmentedDownloader.Response response;
            try {
                response = delegate.open(source.url(endpoint), request);
            } catch (IOException exception) {
                // Only transient network failures fall through to the other endpoint; the last one
                // is kept to report if both attempts fail.
                if (!transientFailure(exception)) {
                    throw exception;
                }
                transientFailure = exception;
                continue;
            }
            // A gateway error on the first attempt is discarded and the other endpoint is tried;
            // on the second attempt 502 and 504 reach the validation below and are rejected there,
            // while 503 is returned.
            if (Set.of(502, 503, 504).contains(response.status) && offset == 0) {
                response.close();
                continue;
            }
            // Rate-limit and unavailable responses go back unvalidated so the caller can handle
            // them itself.
            if (response.status == 429 || response.status == 503) {
                return response;
            }

            try {
                // The source is checked again after the response arrives, so a check that starts
                // failing while the request was in flight still rejects and closes the response.
                source.check();
                if (response.status == 410) {
                    throw new IOException("The backup expired or was deleted.");
                }
                if (response.status == 404) {
                    throw new IOException("The saved backup is unavailable.");
                }
                String range = request.get("Range");
                String expectedRange = null;
                if (range != null) {
                    // substring(6) drops the six-character "bytes=" prefix: a Range of
                    // bytes=0-1023 on a 5000-byte source expects the Content-Range "bytes
                    // 0-1023/5000".
                    expectedRange = "bytes " + range.substring(6)
                            + "/" + source.size;
                }
                if (range == null) {
                    if (source.size != 0 || response.status != 200
                            || !"0".equals(response.header("content-length"))) {
                        throw new IOException("Invalid empty backup response.");
                    }
                } else if (response.status != 206
                        || !expectedRange.equals(response.header("content-range"))) {
                    throw new IOException("Backup range did not match its saved identity.");
                }
                // The entity tag must match the saved one exactly, so the bytes come from the same
                // version of the backup.
                if (!source.etag.equals(response.header("etag"))) {
                    throw new IOException("Backup version changed unexpectedly.");
                }
                String encoding = response.header("content-encoding");
                // Only a missing Content-Encoding or "identity" is accepted, so the body bytes
                // line up with the requested range.
                if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
                    throw new IOException("Backup content encoding changed.");
                }

                preferred.set(endpoint);
                FilterInputStream guarded = new FilterInputStream(response.body) {
                    @Override
                    public int read() throws IOException {
                        // Single-byte reads go through the array read so they get the same source
                        // check and failure handling.
                        byte[] one = new byte[1];
                        return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                    }

                    @Override
                    public int read(byte[] buffer, int offset, int length)
                            throws IOException {
                        // Checked before every read, so a source that stops being valid ends the
                        // download mid-stream.
                        source.check();
                        try {
                            return in.read(buffer, offset, length);
                        } catch (IOException exception) {
                            // A route unavailability error is passed through unchanged rather than
                            // wrapped.
                            if (exception instanceof ConnectionRoute.UnavailableException) {
                                throw exception;
                            }
                            if (transientFailure(exception)) {
                                // Switch to the other endpoint for the next attempt.
                                preferred.set(1 - endpoint);
                                throw new Unavailable(exception);
                            }
                            throw exception;
                        }
                    }
                };
                return new SegmentedDownloader.Response(response.status,
                        response.headers, guarded, response);
            } catch (IOException | RuntimeException exception) {
                // Any validation failure closes the response before rethrowing, so its connection
                // is not left open.
                response.close();
                throw exception;
            }
        }
        // When the loop ends without a response, a route unavailability error is rethrown as is;
        // anything else is wrapped in Unavailable.
        if (transientFailure instanceof ConnectionRoute.UnavailableException) {
            throw (ConnectionRoute.UnavailableException) transientFailure;
        }
        throw new Unavailable(transientFailure == null
                ? new IOException("Backup server unavailable.") : transientFailure);
    }

    /**
     * Signals a transient backup connection failure; it is thrown both by reads of the guarded
     * stream and when neither endpoint gave a usable response.
     */
    static final class Unavailable extends IOException {
        Unavailable(IOException cause) {
            super("A backup server connection stopped. Trying the saved replica.",
                    cause);
        }
    }

    private static boolean transientFailure(IOException exception) {
        // TLS failures are never treated as transient, so they end the attempt instead of
        // switching endpoints.
        if (exception instanceof SSLException) {
            return false;
        }
        return exception instanceof SocketException
                || exception instanceof SocketTimeoutException
                || exception instanceof UnknownHostException
                || exception instanceof EOFException
                || exception instanceof ConnectionRoute.UnavailableException;
    }

    @Override
    public void cancel() {
        delegate.cancel();
    }
}
