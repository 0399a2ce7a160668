/*
 * Describes one downloaded file cached on the backup nodes: validated identity fields, an ETag
 * derived from its hash, per-node object URLs, a bearer-token header and an expiry check against
 * the wall clock.
 */
package com.zenretec.amazingfastbrowsing.download;

import com.zenretec.amazingfastbrowsing.backup.BackupRecord;

import java.io.IOException;
import java.util.Map;

public final class CachedSource {
    public final String id;
    private final String secret;
    public final long size;
    public final String sha256;
    public final long expiresAt;
    public final String etag;

    public CachedSource(String id, String secret, long size, String sha256,
                        long expiresAt) throws IOException {
        // id must be 32 lowercase hex digits and secret and sha256 64 each; size must be 0 to
        // 10,000,000,000 bytes and expiry positive.
        if (id == null || !id.matches("[0-9a-f]{32}")
                || secret == null || !secret.matches("[0-9a-f]{64}")
                || size < 0 || size > 10000000000L
                || sha256 == null || !sha256.matches("[0-9a-f]{64}") || expiresAt <= 0) {
            throw new IOException("Invalid cached download identity.");
        }
        this.id = id;
        this.secret = secret;
        this.size = size;
        this.sha256 = sha256;
        this.expiresAt = expiresAt;
        // A quoted tag: "sha256-" followed by the hex hash, inside double quotes.
        etag = '"' + "sha256-" + sha256 + '"';
    }

    /**
     * node indexes BackupRecord.NODES, and canonicalUrl uses the first entry.
     */
    String url(int node) { return BackupRecord.NODES.get(node) + "/objects/" + id + "/file"; }
    String canonicalUrl() { return url(0); }
    void authorize(Map<String, String> headers) {
        headers.put("Authorization", "Bearer " + secret);
    }
    void check() throws IOException {
        // expiresAt is compared with epoch milliseconds, and an equal value counts as expired.
        if (System.currentTimeMillis() >= expiresAt) {
            throw new IOException("The server backup has expired. Saved phone files are unchanged.");
        }
    }
}
