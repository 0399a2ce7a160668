/*
 * Holds the client-side state of one server backup and persists it as JSON. create makes a random
 * id and secret, and an upload then fixes its size and digest once through configureUpload. accept
 * repeatedly merges server status, but only after every field passes validation, so a rejected
 * update leaves the record as it was. Once the state is ready and unexpired, source hands out the
 * backup. markDeleting and markDeleted drive removal, while defer and clearRetry keep a retry time
 * for the caller.
 */
package com.zenretec.amazingfastbrowsing.backup;

import com.zenretec.amazingfastbrowsing.download.CachedSource;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persisted state for one source accepted by the server backup service.
 */
public final class BackupRecord {
  /**
   * Caps the configured upload size as well as any size or byte count the server reports, and so
   * also bounds the number of chunks.
   */
  public static final long MAX_BYTES = 10_000_000_000L;
  /**
   * accept requires expiresAt − acceptedAt to equal exactly this value.
   */
  public static final long RETENTION_MILLIS = 259_200_000L;
  /**
   * Chunk indices are counted in units of this size, and the server must report the same
   * chunkBytes or omit it.
   */
  public static final int CHUNK_BYTES = 4 * 1024 * 1024;
  public static final List<String> NODES =
      List.of(
          "https://origin-sg.example/browser-backup/v1",
          "https://origin-us.example/browser-backup/v1");
  /**
   * accept refuses "new" from the server, while fromJson allows any listed state.
   */
  private static final Set<String> STATES =
      Set.of(
          "new",
          "preparing",
          "receiving",
          "replicating",
          "ready",
          "failed",
          "deleting",
          "deleted",
          "expired");

  private final String id;
  private final String secret;
  private final String kind;
  private String state = "new";
  private long acceptedAt;
  private long expiresAt;
  private long bytes;
  /**
   * -1 means unknown size and "" means unknown digest; once either is known, accept and
   * configureUpload refuse a different value.
   */
  private long size = -1L;
  private String sha256 = "";
  private String etag = "";
  /**
   * While set, server updates leave the state at "deleting" until the server reports deleted or
   * expired.
   */
  private boolean deletePending;
  /**
   * Replaced as a whole on each accept; chunks() returns a copy.
   */
  private Set<Integer> chunks = Set.of();
  /**
   * Zero means no retry time; defer only ever moves it later.
   */
  private long retryAt;

  /**
   * The id must be 32 lowercase hex digits (16 bytes), the secret 64 (32 bytes), and the kind
   * capture or upload.
   */
  private BackupRecord(String id, String secret, String kind) throws IOException {
    if (!id.matches("[0-9a-f]{32}")
        || !secret.matches("[0-9a-f]{64}")
        || !Set.of("capture", "upload").contains(kind)) throw new IOException("Invalid saved backup.");
    this.id = id;
    this.secret = secret;
    this.kind = kind;
  }

  /**
   * hex of random bytes always matches the constructor's patterns, so the IOException cannot
   * happen.
   */
  public static BackupRecord create(boolean upload) {
    try {
      return new BackupRecord(random(16), random(32), upload ? "upload" : "capture");
    } catch (IOException impossible) {
      throw new AssertionError(impossible);
    }
  }

  private static String random(int bytes) {
    byte[] buffer = new byte[bytes];
    new SecureRandom().nextBytes(buffer);
    return hex(buffer);
  }

  public static String hex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    // Masking with 0xff turns negative bytes into two digits: byte -1 prints as "ff", not a
    // sign-extended value.
    for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return builder.toString();
  }

  public String id() { return id; }
  public String kind() { return kind; }
  public String state() { return state; }
  public long acceptedAt() { return acceptedAt; }
  public long bytes() { return bytes; }
  public long expiresAt() { return expiresAt; }
  public long size() { return size; }
  public boolean deletePending() { return deletePending; }
  public String sha256() { return sha256; }
  void clearRetry() { retryAt = 0L; }
  /**
   * Keeps the later time: with retryAt 500, defer(300) leaves 500.
   */
  void defer(long timestamp) { retryAt = Math.max(retryAt, timestamp); }
  public long retryAt() { return retryAt; }
  /**
   * Expiry is judged against the device clock on every call.
   */
  public boolean usable() { return "ready".equals(state) && !deletePending && expiresAt > System.currentTimeMillis(); }
  public Set<Integer> chunks() { return Set.copyOf(chunks); }

  String authorization() { return "Bearer " + secret; }

  /** Sets the bounded identity of an upload. It is immutable for the lifetime of its backup id. */
  public void configureUpload(long value, String sourceSha256) throws IOException {
    if (!"upload".equals(kind)
        || value < 0L
        || value > MAX_BYTES
        || sourceSha256 == null
        || !sourceSha256.matches("[0-9a-f]{64}"))
      throw new IOException("Backup files must be no larger than 10 GB.");
    if (size >= 0L && (size != value || !sha256.equals(sourceSha256)))
      throw new IOException("The upload source changed. Start a new backed-up upload.");
    size = value;
    sha256 = sourceSha256;
  }

  public void markDeleting() {
    deletePending = true;
    state = "deleting";
  }

  public void markDeleted() {
    deletePending = false;
    state = "deleted";
    chunks = Set.of();
  }

  /**
   * Checks in priority order: pending deletion first, then expiry by the device clock even when
   * the state is ready, then the state; new and preparing use the default text.
   */
  public String message() {
    if (deletePending) return "Backup deletion pending. It will be retried when the app connects.";
    if (expiresAt > 0 && expiresAt <= System.currentTimeMillis())
      return "Backup expired. The phone's saved file is unchanged.";
    return switch (state) {
      case "receiving" -> "Backing up the source file.";
      case "replicating" -> "Saving the second server copy.";
      case "ready" -> "Saved on both servers.";
      case "failed" -> "Backup could not finish. Retry or start a new transfer without backup.";
      case "deleted" -> "Server backup deleted.";
      case "expired" -> "Backup expired.";
      default -> "Preparing the server backup.";
    };
  }

  /**
   * Builds a CachedSource with this record's id, secret, size, digest and expiry only while
   * usable.
   */
  public CachedSource source() throws IOException {
    if (!usable()) throw new IOException("The backup is not ready or has expired.");
    return new CachedSource(id, secret, size, sha256, expiresAt);
  }

  /** Accepts server metadata only for this backup's id and kind. */
  public void accept(JSONObject json) throws IOException {
    try {
      if (!id.equals(json.getString("id")) || !kind.equals(json.getString("kind")))
        throw new IOException("Backup identity did not match.");
      String newState = json.getString("state");
      if (!STATES.contains(newState) || "new".equals(newState))
        throw new IOException("Invalid backup state.");
      long newAccepted = json.getLong("acceptedAt");
      long newExpires = json.getLong("expiresAt");
      long newBytes = json.optLong("bytes", 0L);
      long newSize = json.optLong("size", -1L);
      // The window must be exactly the retention: acceptedAt 1000 requires expiresAt 1000 +
      // RETENTION_MILLIS. Size may be -1 for unknown.
      if (newAccepted <= 0
          || newExpires - newAccepted != RETENTION_MILLIS
          || newExpires < newAccepted
          || newBytes < 0
          || newBytes > MAX_BYTES
          || newSize < -1
          || newSize > MAX_BYTES) throw new IOException("Invalid backup limits.");
      // After the first accepted update, the accept and expiry times are fixed.
      if (acceptedAt != 0 && (acceptedAt != newAccepted || expiresAt != newExpires))
        throw new IOException("Backup expiry changed unexpectedly.");
      String newHash = json.optString("sha256");
      String newTag = json.optString("etag");
      if (!newHash.isEmpty() && !newHash.matches("[0-9a-f]{64}"))
        throw new IOException("Invalid backup digest.");
      if (!sha256.isEmpty() && !newHash.isEmpty() && !sha256.equals(newHash))
        throw new IOException("Backup contents changed unexpectedly.");
      if (size >= 0 && newSize >= 0 && size != newSize)
        throw new IOException("Backup size changed unexpectedly.");
      // A tag present is checked against the quoted "sha256-" + digest form.
      if (!newTag.isEmpty() && !newTag.equals("\"sha256-" + newHash + "\""))
        throw new IOException("Invalid backup version.");
      // Ready needs a known size, a digest, a matching tag and exactly two replicas.
      if ("ready".equals(newState)
          && (newSize < 0
              || newHash.isEmpty()
              || !newTag.equals("\"sha256-" + newHash + "\"")
              || json.optInt("replicas") != 2))
        throw new IOException("Both verified backup copies are required.");
      // A missing chunkBytes defaults to CHUNK_BYTES and passes.
      if (json.optInt("chunkBytes", CHUNK_BYTES) != CHUNK_BYTES)
        throw new IOException("Unsupported backup chunk size.");
      JSONArray array = json.optJSONArray("chunks");
      Set<Integer> newChunks = new HashSet<>();
      // Rounds up: size 10,000,000 gives (10,000,000 + 4,194,303) / 4,194,304 = 3 chunks. An
      // unknown size gives 0, so any listed chunk is rejected.
      int expectedChunks = newSize < 0 ? 0 : (int) ((newSize + CHUNK_BYTES - 1) / CHUNK_BYTES);
      if (array != null) {
        // 2385 chunks cover MAX_BYTES.
        if (array.length() > 2385) throw new IOException("Invalid backup chunk list.");
        for (int index = 0; index < array.length(); index++) {
          int chunk = array.getInt(index);
          // Rejects negative or out-of-range indices, and duplicates, which add reports by
          // returning false.
          if (chunk < 0 || chunk >= expectedChunks || !newChunks.add(chunk))
            throw new IOException("Invalid backup chunk list.");
        }
      }
      acceptedAt = newAccepted;
      expiresAt = newExpires;
      bytes = newBytes;
      // Fields the server omits keep their earlier known values.
      if (newSize >= 0) size = newSize;
      if (!newHash.isEmpty()) sha256 = newHash;
      if (!newTag.isEmpty()) etag = newTag;
      chunks = Set.copyOf(newChunks);
      // A pending deletion outranks any reported state except deleted or expired, and either of
      // those ends the pending flag.
      state = deletePending && !Set.of("deleted", "expired").contains(newState) ? "deleting" : newState;
      if (Set.of("deleted", "expired").contains(newState)) deletePending = false;
    } catch (JSONException invalid) {
      throw new IOException("Backup status could not be read.", invalid);
    }
  }

  /**
   * Writes the secret too. The TreeSet sorts the chunks ascending, so the output is stable.
   */
  public JSONObject toJson() throws JSONException {
    JSONArray array = new JSONArray();
    for (Integer chunk : new TreeSet<>(chunks)) array.put(chunk);
    return new JSONObject()
        .put("id", id)
        .put("secret", secret)
        .put("kind", kind)
        .put("state", state)
        .put("acceptedAt", acceptedAt)
        .put("expiresAt", expiresAt)
        .put("bytes", bytes)
        .put("size", size)
        .put("sha256", sha256)
        .put("etag", etag)
        .put("deletePending", deletePending)
        .put("chunks", array)
        .put("retryAt", retryAt);
  }

  /**
   * Rebuilds a record from toJson output and checks it again. With an acceptedAt, the saved object
   * is replayed through accept, which also refuses a saved "new" state. deletePending is set first
   * so that the replay keeps a "deleting" state.
   */
  public static BackupRecord fromJson(JSONObject json) throws IOException {
    try {
      BackupRecord record =
          new BackupRecord(json.getString("id"), json.getString("secret"), json.getString("kind"));
      String newState = json.getString("state");
      if (!STATES.contains(newState)) throw new IOException("Invalid saved backup state.");
      record.deletePending = json.optBoolean("deletePending");
      record.retryAt = Math.max(0L, json.optLong("retryAt"));
      if (json.optLong("acceptedAt") > 0)
        record.accept(new JSONObject(json.toString()).put("replicas", 2));
      else {
        record.state = newState;
        record.size = json.optLong("size", -1L);
        record.sha256 = json.optString("sha256");
        // Re-runs the upload checks on the restored size and digest, so a capture record with a
        // size, or a malformed digest, is refused.
        if (record.size >= 0) record.configureUpload(record.size, record.sha256);
      }
      return record;
    } catch (JSONException invalid) {
      throw new IOException("Saved backup could not be read.", invalid);
    }
  }
}
