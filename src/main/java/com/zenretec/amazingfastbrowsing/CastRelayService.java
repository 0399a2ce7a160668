/*
 * Runs a foreground service that relays one video, either a web URL or a completed local download,
 * from the phone to a Cast receiver on the same Wi-Fi. The static prepare methods check a request,
 * park it in pending and start the service with the request's random token. onStartCommand matches
 * that token, promotes the service to foreground, cancels any earlier Run, and has the single
 * worker thread prepare and start a MediaRelay before it hands the cast URL to the Callback on the
 * main thread. A heartbeat on the main handler checks the Wi-Fi pairing, relay errors, the Cast
 * session and the player state, and calls shutdown when the stream is lost, has ended, has been
 * paused too long or never loaded. shutdown runs once per instance, stops matching remote
 * playback, cancels the run and releases the wake lock.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.zenretec.amazingfastbrowsing.cast.MediaRelay;
import com.zenretec.amazingfastbrowsing.download.CastRelayTransport;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

public final class CastRelayService extends Service {
  private static final String CHANNEL = "cast-streaming";
  private static final String STOP = "stop-cast-relay";
  private static final int NOTICE = 16;
  /**
   * Set in onCreate and cleared in onDestroy only if it still refers to that instance; the static
   * helpers reach the running service through it.
   */
  private static volatile CastRelayService live;
  /**
   * Hands a request from prepare to onStartCommand; it is cleared once onStartCommand consumes or
   * rejects it, or by stop.
   */
  private static Request pending;
  /**
   * Holds the last message passed to fail; each request that passes the checks in prepare clears
   * it.
   */
  private static volatile String lastFailure = "";

  private final Handler main = new Handler(Looper.getMainLooper());
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private volatile Run active;
  /**
   * Set only by shutdown and never cleared, so after shutdown this instance refuses new requests
   * and check aborts every worker step.
   */
  private volatile boolean closing;
  private ConnectionNetworks.Lease lease;
  private PowerManager.WakeLock wake;
  /**
   * shutdown reads the receiver's current session and media only through this supplier.
   */
  Supplier<RemotePlayback> remotePlayback = this::currentRemotePlayback;

  private final Runnable heartbeat =
      new Runnable() {
    @Override
    public void run() {
      Run run = active;
      if (closing || run == null) return;
      boolean available = run.request.lan.available();
      String relayError = run.relay == null ? "" : run.relay.lastError();
      // Failure starts as a lost Wi-Fi pairing or a non-empty relay error.
      boolean failed = !available || !relayError.isEmpty();
      boolean receiverIdle = false;
      boolean unrelated = false;
      try {
        CastSession session = CastContext
            .getSharedInstance(CastRelayService.this)
            .getSessionManager()
            .getCurrentCastSession();
        // A missing or disconnected session, or a session id different from the one the request
        // was made for, also counts as failure.
        failed |= session == null
            || !session.isConnected()
            || !Objects.equals(run.request.sessionId, session.getSessionId());
        // Media checks start only after markLoaded has flagged the run.
        if (!failed && run.loaded) {
          RemoteMediaClient client = session.getRemoteMediaClient();
          MediaInfo media = client == null ? null : client.getMediaInfo();
          MediaStatus status = client == null ? null : client.getMediaStatus();
          boolean ours = media != null
              && Objects.equals(run.mediaUrl, media.getContentId());
          if (ours) run.seenMedia = true;
          // Other media counts as unrelated once our URL has been seen, or more than 10000 ms
          // after loading: loadedAt 1000 and now 11001 gives 10001, which stops the run.
          unrelated = !ours && (run.seenMedia
              || SystemClock.elapsedRealtime() - run.loadedAt > 10000L);
          if (ours && status != null
              && status.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
            // Idle after finishing or cancelling means playback ended normally, so the stream
            // stops without a failure message; other idle reasons stop it and report.
            receiverIdle = status.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED
                || status.getIdleReason() == MediaStatus.IDLE_REASON_CANCELED;
            unrelated = true;
          }
          if (status != null
              && status.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
            // The pause clock starts at the first paused tick and stops the stream after 15 *
            // 60000 = 900000 ms; any other state resets it.
            if (run.pausedAt == 0L) run.pausedAt = SystemClock.elapsedRealtime();
            unrelated |= SystemClock.elapsedRealtime() - run.pausedAt > 15 * 60_000L;
          } else {
            run.pausedAt = 0L;
          }
        }
      } catch (RuntimeException ignored) {
        // An exception from the Cast calls ends the run like unrelated media.
        unrelated = true;
      }
      // Stops a run that was never marked loaded within 60000 ms of its start.
      boolean receiverSilent = !run.loaded
          && SystemClock.elapsedRealtime() - run.started > 60_000L;
      if ((failed || unrelated || receiverSilent)) {
        // A relay error, cut to 240 characters by safeText, is preferred to the generic message.
        if (!receiverIdle) {
          fail(run.request, relayError.isEmpty()
              ? "Phone streaming stopped. Reconnect to the same Wi-Fi and cast again."
              : BrowserPolicy.safeText(relayError, 240));
        }
        shutdown();
        return;
      }
      // Each tick renews the 10-minute wake lock timeout, so the lock lapses by itself if ticks
      // stop; the next check follows in 5000 ms.
      renewWake();
      main.postDelayed(this, 5_000L);
    }
  };

  static void prepare(
      Context context,
      CastLan lan,
      String sessionId,
      String mediaUrl,
      String mediaMime,
      String mediaTitle,
      Callback callback) {
    prepare(
        context,
        new Request(
            lan,
            sessionId,
            mediaUrl,
            mediaMime,
            mediaTitle,
            callback));
  }

  static void prepareDownload(
      Context context,
      CastLan lan,
      String sessionId,
      long downloadId,
      Callback callback) {
    // Only negative ids other than Long.MIN_VALUE are accepted; a negative downloadId is what
    // sends onStartCommand down the local-file branch.
    if (downloadId < 0 && downloadId != Long.MIN_VALUE) {
      prepare(context, new Request(lan, sessionId, downloadId, callback));
      return;
    }
    callback.failed("Choose a completed video from Downloads.");
  }

  /**
   * A service that is still closing refuses, and the Wi-Fi pairing is checked here before the
   * service is started.
   */
  private static void prepare(Context context, Request request) {
    Callback callback = request.callback;
    if (live != null && live.closing) {
      callback.failed("The previous stream is stopping. Tap Cast again in a moment.");
      return;
    }
    if (request.sessionId == null || request.lan == null || !request.lan.available()) {
      callback.failed("Reconnect the Cast device on the same Wi-Fi.");
      return;
    }
    lastFailure = "";
    // A request still waiting in pending is failed before the new one replaces it.
    if (pending != null && pending.callback != null) {
      pending.callback.failed("Replaced by a new casting request.");
    }
    pending = request;
    try {
      context.startForegroundService(
          new Intent(context, CastRelayService.class)
              .putExtra("request", request.token));
    } catch (RuntimeException failed) {
      // pending is cleared only if no newer request has replaced this one meanwhile.
      if (pending == request) pending = null;
      callback.failed(
          "Android could not start phone streaming. Keep the app open and try again.");
    }
  }

  /**
   * The pending callback is detached first, so a stop never reports a failure to that caller.
   */
  static void stop(Context context) {
    if (pending != null) {
      pending.callback = null;
      pending = null;
    }
    CastRelayService service = live;
    if (service != null) service.shutdown();
    context.stopService(new Intent(context, CastRelayService.class));
  }

  static boolean active() {
    CastRelayService service = live;
    return service != null && service.active != null && !service.active.cancelled;
  }

  static String lastFailure() {
    return lastFailure;
  }

  /**
   * Stops only when the running relay is serving this cast URL, so an older URL cannot end a newer
   * stream.
   */
  static void stopIfCurrent(Context context, String mediaUrl) {
    CastRelayService service = live;
    Run run = service == null ? null : service.active;
    if (run != null && Objects.equals(run.mediaUrl, mediaUrl)) stop(context);
  }

  /**
   * Flags the run as loaded, which enables the heartbeat's media checks and starts the 10000 ms
   * grace period.
   */
  static void markLoaded(String mediaUrl) {
    CastRelayService service = live;
    Run run = service == null ? null : service.active;
    if (run != null && Objects.equals(run.mediaUrl, mediaUrl)) {
      run.loaded = true;
      run.loadedAt = SystemClock.elapsedRealtime();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    live = this;
    // The lease is held for the whole service lifetime and closed in onDestroy.
    lease = ConnectionNetworks.get(
        this).retain();
    getSystemService(NotificationManager.class).createNotificationChannel(
        new NotificationChannel(
            CHANNEL,
            "Phone video casting",
            NotificationManager.IMPORTANCE_LOW));
    wake = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
        PowerManager.PARTIAL_WAKE_LOCK,
        getPackageName() + ":cast");
    // Without reference counting, the repeated acquire calls in renewWake are undone by the single
    // release in shutdown.
    wake.setReferenceCounted(false);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A stop action ends the service only when no run is active or its token matches the active
    // run, so a notification left from an older request cannot stop a newer stream.
    if (intent != null && STOP.equals(intent.getAction())) {
      Run stopping = active;
      if (stopping == null
          || Objects.equals(stopping.request.token, intent.getStringExtra("request"))) {
        shutdown();
      }
      return START_NOT_STICKY;
    }
    Request request = pending;
    // A closing service that still receives its own pending request fails that request rather than
    // silently dropping it.
    if (closing && request != null
        && intent != null
        && request.token.equals(intent.getStringExtra("request"))) {
      pending = null;
      fail(
          request,
          "The previous stream is stopping. Tap Cast again in a moment.");
      return START_NOT_STICKY;
    }
    // Stale, duplicate or token-mismatched starts are ignored; when a run is active it keeps
    // going.
    if (closing || intent == null || request == null
        || !request.token.equals(intent.getStringExtra("request"))) {
      if (active == null) {
        // A start from startForegroundService still needs startForeground before the service stops.
        try {
          startForeground(NOTICE, notification("Stopping phone streaming…", ""));
        } catch (RuntimeException ignored) {
        }
        shutdown();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
      }
      return START_NOT_STICKY;
    }
    pending = null;
    try {
      Notification notice = notification(
          "Preparing video for your TV…",
          request.token);
      // From API 29 on, the foreground service is declared as a connected-device type.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(
            NOTICE,
            notice,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
      } else {
        startForeground(NOTICE, notice);
      }
    } catch (RuntimeException failed) {
      fail(request, "Android could not start the streaming notification.");
      shutdown();
      return START_NOT_STICKY;
    }
    // The earlier run's caller is told it was replaced, then that run is cancelled; its callback
    // is cleared first so it cannot also receive a result.
    Run previous = active;
    if (previous != null) {
      Callback replaced = previous.request.callback;
      previous.request.callback = null;
      if (replaced != null) replaced.failed("Replaced by a new casting request.");
      previous.cancel();
    }
    // The first heartbeat comes after 1000 ms; later ticks reschedule themselves every 5000 ms.
    Run run = active = new Run(request);
    renewWake();
    main.removeCallbacks(heartbeat);
    main.postDelayed(heartbeat, 1_000L);
    // run.check between the blocking steps stops a cancelled or replaced run as early as possible.
    worker.execute(() -> {
      try {
        run.check();
        MediaRelay relay;
        if (request.downloadId < 0) {
          LocalDownload local = localDownload(this, request.downloadId);
          run.check();
          relay = MediaRelay.prepareLocal(
              local.file(),
              local.mime(),
              run);
        } else {
          relay = MediaRelay.prepare(
              request.url,
              request.mime,
              "TheAmazingBrowser/0.2.5",
              run.transport,
              run);
        }
        run.relay = relay;
        run.check();
        String castUrl = relay.start(
            request.lan.local,
            request.lan.receiver);
        // Storing the cast URL lets markLoaded, stopIfCurrent, the heartbeat and shutdown
        // recognise this stream on the receiver.
        run.mediaUrl = castUrl;
        run.check();
        main.post(() -> {
          // The result is dropped if the run was replaced, cancelled or the service is closing.
          if (active != run || run.cancelled || closing) return;
          getSystemService(NotificationManager.class).notify(
              NOTICE,
              notification(
                  "Streaming through your phone · "
                      + BandwidthSettings.mode(
                          this).label,
                  request.token));
          Callback callback = request.callback;
          request.callback = null;
          if (callback != null) callback.ready(castUrl);
        });
      } catch (Exception failed) {
        // A failure is reported only if this run is still active and the service is not closing,
        // so a replaced run's interruption stays silent.
        run.cancel();
        main.post(() -> {
          if (active == run && !closing) {
            fail(request, safeFailure(failed));
            shutdown();
          }
        });
      }
    });
    return START_NOT_STICKY;
  }

  /**
   * Requires a job that finished successfully and a completed file that still exists with a
   * non-zero length.
   */
  static LocalDownload localDownload(
      Context context,
      long id) throws IOException {
    SegmentedDownloadStore store = new SegmentedDownloadStore(context);
    SegmentedDownloadStore.Job job = store.get(id);
    if (job == null || !job.successful()) {
      throw new IOException("This download is not a completed video.");
    }
    java.io.File file = store.completeFile(id);
    if (file == null || file.length() == 0) {
      throw new IOException("The completed download is no longer available on this phone.");
    }
    return new LocalDownload(
        file,
        localVideoMime(
            job.filename,
            job.mime));
  }

  record LocalDownload(File file, String mime) {
  }

  /**
   * Keeps the lower-cased type before any ';', so "Video/MP4; codecs=x" gives "video/mp4"; an
   * empty or generic binary type falls back to the file name, so "clip.WEBM" gives "video/webm";
   * anything other than MP4 or WebM throws.
   */
  static String localVideoMime(String filename, String declared)
      throws IOException {
    String mime = declared == null
        ? ""
        : declared.toLowerCase(java.util.Locale.ROOT)
            .split(";", 2)[0]
            .trim();
    if (mime.isEmpty()
        || mime.equals("application/octet-stream")
        || mime.equals("application/binary")) {
      String name = filename == null
          ? ""
          : filename.toLowerCase(java.util.Locale.ROOT);
      mime = name.endsWith(".mp4")
          ? "video/mp4"
          : name.endsWith(".webm") ? "video/webm" : mime;
    }
    if (!mime.equals("video/mp4") && !mime.equals("video/webm")) {
      throw new IOException(
          "Cast a downloaded MP4 or WebM video. The TV must "
              + "support its video and audio codecs.");
    }
    return mime;
  }

  /**
   * A null or blank exception message is replaced by a generic hint; any other message is cut to
   * 240 characters.
   */
  private static String safeFailure(Exception failure) {
    String value = failure.getMessage();
    return value == null || value.isBlank()
        ? "Phone streaming could not start. Try direct TV playback for this video."
        : BrowserPolicy.safeText(value, 240);
  }

  /**
   * The callback is cleared before it is called, so each request gets at most one result.
   */
  private static void fail(Request request, String message) {
    lastFailure = message;
    Callback callback = request.callback;
    request.callback = null;
    if (callback != null) callback.failed(message);
  }

  private void renewWake() {
    try {
      if (wake != null) wake.acquire(10 * 60_000L);
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * The stop intent carries the token in its data URI, so PendingIntents built for different
   * requests stay distinct, and the service can compare the token extra against the active run.
   */
  private Notification notification(String text, String token) {
    PendingIntent open = PendingIntent.getActivity(
        this,
        NOTICE,
        new Intent(this, BrowserActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stop = PendingIntent.getService(
        this,
        NOTICE + 1,
        new Intent(this, CastRelayService.class)
            .setAction(STOP)
            .setData(Uri.parse("amazingfastbrowsing://cast-stop/" + token))
            .putExtra("request", token),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle("The Amazing Browser")
        .setContentText(text)
        .setContentIntent(open)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .addAction(
            new Notification.Action.Builder(
                null,
                "Stop casting",
                stop).build());
    return builder.build();
  }

  /**
   * Returns null when there is no session, client or loaded media; the session id and media URL
   * are captured at call time.
   */
  private RemotePlayback currentRemotePlayback() {
    SessionManager sessions = CastContext.getSharedInstance(this)
        .getSessionManager();
    CastSession session = sessions.getCurrentCastSession();
    RemoteMediaClient client = session == null ? null : session.getRemoteMediaClient();
    MediaInfo media = client == null ? null : client.getMediaInfo();
    if (media == null) return null;
    String sessionId = session.getSessionId();
    String mediaUrl = media.getContentId();
    return new RemotePlayback() {
      @Override
      public String sessionId() {
        return sessionId;
      }

      @Override
      public String mediaUrl() {
        return mediaUrl;
      }

      @Override
      public void stop() {
        client.stop();
      }
    };
  }

  /**
   * The closing guard makes the calls from onTaskRemoved and onDestroy harmless after the first
   * shutdown.
   */
  private void shutdown() {
    if (closing) return;
    closing = true;
    main.removeCallbacks(heartbeat);
    Run run = active;
    // Remote playback is stopped only when it is still our session and our cast URL, so media that
    // another sender loaded keeps playing.
    if (run != null && run.loaded) {
      try {
        RemotePlayback remote = remotePlayback.get();
        if (remote != null
            && Objects.equals(
                run.request.sessionId,
                remote.sessionId())
            && Objects.equals(run.mediaUrl, remote.mediaUrl())) {
          remote.stop();
        }
      } catch (RuntimeException ignored) {
      }
    }
    if (active != null) {
      // The callback is cleared before cancel, so the aborted worker cannot report a failure after
      // shutdown.
      active.request.callback = null;
      active.cancel();
      active = null;
    }
    if (wake != null && wake.isHeld()) wake.release();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    shutdown();
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public void onDestroy() {
    shutdown();
    // shutdownNow interrupts the worker, which makes run.check throw.
    worker.shutdownNow();
    if (lease != null) {
      lease.close();
      lease = null;
    }
    if (live == this) live = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  interface Callback {
    void ready(String url);
    void failed(String reason);
  }

  interface RemotePlayback {
    String sessionId();
    String mediaUrl();
    void stop();
  }

  /**
   * Each request gets a fresh random token that ties the start intent and the stop notification to
   * it.
   */
  private static final class Request {
    final String token = java.util.UUID.randomUUID().toString();
    final CastLan lan;
    final String sessionId;
    final long downloadId;
    final String url;
    final String mime;
    final String title;
    Callback callback;

    Request(
        CastLan lan,
        String sessionId,
        String url,
        String mime,
        String title,
        Callback callback) {
      this.lan = lan;
      this.sessionId = sessionId;
      this.url = url;
      this.mime = mime;
      this.title = title;
      this.callback = callback;
      // A downloadId of 0 marks a URL request; the local branch is taken only for negative ids.
      this.downloadId = 0;
    }

    Request(
        CastLan lan,
        String sessionId,
        long downloadId,
        Callback callback) {
      this.lan = lan;
      this.sessionId = sessionId;
      this.downloadId = downloadId;
      this.callback = callback;
      this.url = null;
      this.mime = null;
      this.title = null;
    }
  }

  /**
   * Holds the state of one relay attempt and serves as the relay's control, providing its abort
   * checks and its rate budget.
   */
  private final class Run implements MediaRelay.Control {
    final Request request;
    final CastRelayTransport transport =
        new CastRelayTransport(
            ConnectionNetworks.get(
                CastRelayService.this)::choose);
    final SharedRateBudget budget =
        BandwidthSettings.budget(
            CastRelayService.this,
            PerformanceTuning.Workload.BROWSING);
    final long started = SystemClock.elapsedRealtime();
    volatile MediaRelay relay;
    volatile String mediaUrl;
    volatile boolean loaded;
    long loadedAt;
    long pausedAt;
    boolean seenMedia;
    volatile boolean cancelled;

    Run(Request request) {
      this.request = request;
    }

    @Override
    public void check() throws IOException {
      // Throws when the run is cancelled, the service is closing or the worker thread was
      // interrupted.
      if (cancelled || closing || Thread.currentThread().isInterrupted()) {
        throw new InterruptedIOException("Phone streaming stopped.");
      }
    }

    @Override
    public void acquire(int bytes) throws IOException {
      budget.acquireRequired(bytes, true, this::check);
    }

    @Override
    public void acquire(int bytes, MediaRelay.Check deadline) throws IOException {
      // The caller's deadline is checked before this run's own stop conditions on each budget
      // wait.
      budget.acquireRequired(
          bytes,
          true,
          () -> {
            deadline.check();
            check();
          });
    }

    /**
     * Sets the flag first, then cancels the transport and closes the relay if one has already been
     * created.
     */
    void cancel() {
      cancelled = true;
      transport.cancel();
      MediaRelay current = relay;
      if (current != null) current.close();
    }
  }
}
