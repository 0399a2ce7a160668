package com.zenretec.amazingfastbrowsing;

import com.zenretec.amazingfastbrowsing.backup.BackupRecord;

/**
 * Immutable view of one backup record for display, built only through of(). A missing record
 * yields a disabled snapshot instead of null.
 */
final class BackupSnapshot
{
    /** False when there is no backup record. */
    final boolean enabled;
    /** Record state; "" when there is no record. */
    final String state;
    /**
     * Bytes reported by the record; 0 when there is no record.
     */
    final long bytes;
    /** Record size in bytes, or -1 when there is no record. */
    final long total;
    /**
     * Expiry time in milliseconds; 0 when there is no record.
     */
    final long expiresAtMillis;
    /** True when the record state is "ready". */
    final boolean ready;
    final boolean usable;
    final boolean deletionPending;
    /** Record message; "" when there is no record. */
    final String message;
    BackupSnapshot(boolean enabled, String state, long bytes, long total, long expiresAtMillis, boolean ready,
                          boolean usable, boolean deletionPending, String message)
    {
        this.enabled = enabled;
        this.state = state;
        this.bytes = bytes;
        this.total = total;
        this.expiresAtMillis = expiresAtMillis;
        this.ready = ready;
        this.usable = usable;
        this.deletionPending = deletionPending;
        this.message = message;
    }
    static BackupSnapshot of(BackupRecord record)
    {
        // Size -1 keeps "no record" apart from a real record of size 0.
        if (record == null)
            return new BackupSnapshot(false, "", 0, -1, 0, false, false, false, "");
        return new BackupSnapshot(true, record.state(), record.bytes(), record.size(),
                record.expiresAt(), "ready".equals(record.state()), record.usable(),
                record.deletePending(), record.message());
    }
}
