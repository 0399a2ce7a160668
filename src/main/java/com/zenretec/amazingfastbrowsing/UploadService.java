/*
 * Runs saved file uploads one at a time, either as a user-initiated JobScheduler job or as a
 * foreground service, and keeps every job in UploadStore so that stops, retries and process
 * restarts continue from saved state. Static entry points check requests first. On newer platforms
 * they write the job and schedule the job; otherwise they start the service with an intent that
 * carries the fields. Inside the instance held in the static live field, a single-thread command
 * executor handles every state change and calls dispatch. Dispatch hands the first due job,
 * wrapped in a Run, to a second single-thread transfer executor. The transfer thread stages the
 * source, tries the parallel engine when allowed, falls back to a direct request, and posts finish
 * back to the command executor, which records the outcome and dispatches again; idle ends the job
 * or service once nothing is active, incoming or deferred.
 */
package com.zenretec.amazingfastbrowsing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.zenretec.amazingfastbrowsing.backup.BackupClient;
import com.zenretec.amazingfastbrowsing.backup.BackupRecord;
import com.zenretec.amazingfastbrowsing.download.SegmentedDownloader;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;
import com.zenretec.amazingfastbrowsing.upload.TusUploadEngine;
import com.zenretec.amazingfastbrowsing.upload.UploadEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class UploadService extends JobService {
  /**
   * The one JobScheduler id used for all uploads. schedule checks for a pending job under this id,
   * and onStopJob ignores stop calls for any other id.
   */
  static final int TRANSFER_JOB_ID = 19_025;
  /**
   * Intent actions for the foreground-service path. STOP_ALL is also the action of the
   * notification's stop button.
   */
  private static final String ENQUEUE = "enqueue-upload", RETRY = "retry-upload", STOP_ALL = "stop-uploads";
  private static final String RESUME_DEFERRED = "resume-deferred-uploads";
  /**
   * INTERRUPTED is the error saved on jobs stopped by the user, and the default stopReason until
   * shutdown replaces it.
   */
  private static final String CHANNEL = "file-uploads", INTERRUPTED =
            "Upload stopped. Check the destination before retrying; it may already have received the file.";
  private static final int NOTICE = 19;
  /**
   * Phases that progress maps to the WAITING state. dispatch looks for WAITING_FOR_SERVICE to find
   * deferred jobs whose retry time has come.
   */
  static final String WAITING_FOR_CONNECTION = "Waiting for connection";
  static final String WAITING_FOR_SERVICE = "Waiting for upload service";
  /**
   * Free space kept in reserve beyond every write. ensureSpace needs usable space of at least
   * bytes plus 16 MiB. For example, an 8192-byte chunk needs 16,785,408 bytes free.
   */
  private static final long SPACE_RESERVE = 16L * 1024 * 1024;
  /**
   * Content URIs of enqueues not yet written to the store, keyed by id and guarded by the class
   * lock. releaseGrantIfUnused keeps a read grant while its URI appears here, so a grant taken in
   * enqueue is not dropped before the job exists.
   */
  private static final Map<Long, String> pendingSources = new HashMap<>();
  /**
   * The instance that owns the queue. It is claimed in onCreate or by a delayed retry in
   * onStartCommand and cleared in releaseOwnership. Static helpers route work to it and fall back
   * to the store when it is null.
   */
  private static volatile UploadService live;
  /**
   * commands serialises bookkeeping and dispatch. transfers runs the blocking upload, so stop and
   * status commands are not held up behind network I/O.
   */
  private final ExecutorService commands = Executors.newSingleThreadExecutor();
  private final ExecutorService transfers = Executors.newSingleThreadExecutor();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Counts start and job tasks that have been submitted but not finished. idle will not end the
   * service while it is nonzero.
   */
  private final AtomicInteger incoming = new AtomicInteger();
  /**
   * A random value per instance, sent with the notification's stop action. onStartCommand honours
   * STOP_ALL only when the value matches, so a stop intent built by another instance is ignored.
   */
  private final String notificationToken = UUID.randomUUID().toString();
  private UploadStore store;
  private DownloadBandwidth.Limiter sourceLimiter;
  private ConnectionNetworks.Lease networkLease;
  /**
   * The one Run in progress, or null. dispatch returns early while it is set, and finish clears
   * it.
   */
  private volatile Run active;
  /**
   * Error text finish applies to jobs stopped while ending. shutdown sets it before raising
   * ending.
   */
  private volatile String stopReason = INTERRUPTED;
  /**
   * ending blocks new work once shutdown or onDestroy begins. owner says whether this instance
   * claimed live. schedulerOwned is set by onStartJob. retryJob is the reschedule flag idle passes
   * to jobFinished.
   */
  private volatile boolean ending, owner, schedulerOwned, retryJob;
  /**
   * commandEpoch rises on each start, job or schedule event. idle captures it and stops only if it
   * is unchanged when the posted check runs. deferredUntil is nonzero while a timed wake for a
   * deferred job is pending, which also keeps idle from stopping.
   */
  private volatile long commandEpoch, deferredUntil;
  private volatile JobParameters jobParameters;
  /**
   * True when onDestroy runs without a prior shutdown. Active jobs are then requeued for a later
   * start instead of being marked stopped.
   */
  private boolean preserveDeferredOnDestroy;
  private int latestStart;
  /**
   * Posted on the main looper by dispatch for the earliest deferred retry time. It moves to the
   * command executor before dispatching, so the queue is only scanned there, and stops all jobs if
   * dispatch throws.
   */
  private final Runnable wakeDeferred = () -> submit(() -> {
    if (!ending)
      try { dispatch(); } catch (IOException | RuntimeException e) {
        stopEveryJob("Upload setup is unavailable. Check it before retrying.");
      }
  });
  /**
   * A non-final, package-private hook polled by Run.await. It decides whether any network route
   * can carry a transfer.
   */
  BooleanSupplier transferRouteReady =
          () -> ConnectionNetworks.get(this).hasTransferRoute();
  /**
   * Builds a fresh TusUploadEngine for each parallel attempt. The allowance and route-wait
   * callbacks are the Run, so the engine stops and waits for connectivity together with the job.
   * The adapter exposes only upload and cancel.
   */
  ParallelFactory parallelAttempts = (allowance, waits) -> {
    TusUploadEngine engine = new TusUploadEngine(
            ConnectionNetworks.get(this)::chooseUpload,
            BandwidthSettings.budget(this, PerformanceTuning.Workload.UPLOAD),
            allowance, waits);
    return new ParallelAttempt() {
      @Override public UploadEngine.Result upload(UploadEngine.Request request, File file, File session,
                                                  TusUploadEngine.Listener listener, boolean autoProtocol)
              throws IOException {
        return engine.upload(request, file, session, listener, autoProtocol);
      }
      @Override public void cancel() { engine.cancel(); }
    };
  };
  /**
   * Builds a fresh direct UploadEngine. uploadDirect asks for a new one on every loop pass and
   * cancels it afterwards, so no engine is reused across reconnections.
   */
  AttemptFactory attempts = () -> {
    UploadEngine engine = new UploadEngine(ConnectionNetworks.get(this)::chooseUpload,
            BandwidthSettings.budget(this, PerformanceTuning.Workload.UPLOAD));
    return new Attempt() {
      @Override public UploadEngine.Result upload(UploadEngine.Request request, UploadEngine.Source source,
                                                  UploadEngine.Listener listener) throws IOException {
        return engine.upload(request, source, listener);
      }
      @Override public UploadEngine.Result upload(UploadEngine.Request request, UploadEngine.Source source,
                                                  UploadEngine.Listener listener,
                                                  SharedRateBudget.Check allowance) throws IOException {
        return engine.upload(request, source, listener, allowance);
      }
      @Override public void cancel() { engine.cancel(); }
    };
  };

  /**
   * Same as the full overload, with no backup record requested.
   */
  static long enqueue(Context c, Uri uri, String page, String destination, String name,
                      String mime, String method, String field) {
    return enqueue(c, uri, page, destination, name, mime, method, field, false);
  }

  /**
   * Returns the new id once the request is checked and handed off. Exactly one of a content URI or
   * a source URL is needed. The destination must pass UploadEngine.validUrl, and the method name
   * must be one UploadEngine.Method knows. Any check failure becomes a single
   * IllegalArgumentException with a message the user can read.
   */
  static long enqueue(Context c, Uri uri, String source, String destination, String name,
                      String mime, String method, String field, boolean backup) {
    requireAvailable();
    String uriText = uri == null ? "" : uri.toString();
    source = source == null ? "" : source;
    try {
      // Rejects both-empty and both-given sources, as well as non-content URIs and URIs longer
      // than 8192 characters. For example, a null uri with an empty source leaves both sides
      // empty, so the comparison is true and the request fails.
      if (uriText.isEmpty() == source.isEmpty() || (!uriText.isEmpty() &&
              (!"content".equals(uri.getScheme()) || uriText.length() > 8192)))
        throw new IOException();
      if (!source.isEmpty())
        source = UploadEngine.validUrl(source);
      destination = UploadEngine.validUrl(destination);
      // The Request is built only to run its argument checks and is then discarded. Method.valueOf
      // throws for an unknown name, which the RuntimeException branch turns into the same message.
      new UploadEngine.Request(destination, BrowserPolicy.safeFilename(name),
              mime, 0, UploadEngine.Method.valueOf(method), field);
    } catch (IOException | RuntimeException e) {
      throw new IllegalArgumentException(
              "Choose one file or direct file link and a compatible HTTPS upload link.");
    }
    // Asks for a persistable read grant so the file can still be opened after a restart. A refusal
    // is swallowed so the enqueue still goes ahead.
    if (uri != null) {
      try {
        c.getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
      } catch (RuntimeException ignored) {}
    }
    long id = UploadStore.newId();
    // Registered before the hand-off so no concurrent release can drop the grant. On the newer
    // path it is removed once the store holds the job; on the intent path, onStartCommand's
    // finally or abandonPending removes it.
    synchronized (UploadService.class) { pendingSources.put(id, uriText); }
    try {
      // On the newer path the job is written here on the caller's thread and the scheduler runs
      // it. On older platforms the fields travel in the intent and the store write happens on the
      // command executor.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        new UploadStore(c).create(id, uriText, source, destination, name, mime,
                method, field, backup);
        schedule(c, false);
        synchronized (UploadService.class) { pendingSources.remove(id); }
      } else
        c.startForegroundService(new Intent(c, UploadService.class).setAction(ENQUEUE)
              .putExtra("id", id).putExtra("uri", uriText).putExtra("source", source)
              .putExtra("destination", destination).putExtra("filename", BrowserPolicy.safeFilename(name))
                .putExtra("mime", mime).putExtra("method", method)
                .putExtra("field", field).putExtra("backup", backup));
      return id;
    } catch (IOException e) {
      // On failure, the pending entry is dropped and the grant is released on a separate thread,
      // because the release check lists the store.
      synchronized (UploadService.class) { pendingSources.remove(id); }
      releasePendingGrantAsync(c, uriText);
      throw new IllegalStateException("Upload could not be saved.", e);
    } catch (RuntimeException failure) {
      synchronized (UploadService.class) { pendingSources.remove(id); }
      releasePendingGrantAsync(c, uriText);
      throw failure;
    }
  }

  /**
   * Puts a stored job back in the queue. It refuses while the same id is still the active run. On
   * the newer path it returns quietly for missing, website, successful or already active jobs, and
   * it resets the job here before scheduling. Older platforms repeat the same checks on the
   * command executor.
   */
  static void retry(Context c, long id) {
    if (id <= 0)
      throw new IllegalArgumentException("Choose a saved upload.");
    requireAvailable();
    Run running = live == null ? null : live.active;
    if (running != null && running.job.id == id)
      throw new IllegalStateException("This upload is still stopping. Try again shortly.");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      try {
        UploadStore store = new UploadStore(c);
        UploadStore.Job current = store.get(id);
        if (current == null || current.website() || current.successful() ||
                current.active())
          return;
        validate(current);
        store.refreshParallel(current);
        // A job whose last operation could not be confirmed is not restarted automatically; finish
        // tells the user a new start may create another copy.
        if (current.outcomeUnknown)
          throw new IllegalStateException(
                  "Check the destination before starting this upload again.");
        current.state = "QUEUED";
        current.phase = "Queued";
        current.error = "";
        // Only direct uploads restart from zero. Parallel jobs keep their byte count, which
        // refreshParallel has just reloaded from the saved session.
        if (!current.parallel)
          current.bytes = 0;
        current.finished = 0;
        current.httpStatus = 0;
        current.activeParts = 0;
        store.update(current);
        schedule(c, false);
        return;
      } catch (IOException e) {
        throw new IllegalStateException("Upload could not be saved.", e);
      }
    }
    c.startForegroundService(new Intent(c, UploadService.class).setAction(RETRY)
            .putExtra("id", id));
  }

  /**
   * Synchronized on the class so concurrent callers agree on whether a job is pending. missingOnly
   * skips scheduling when one is already pending. If a live instance is inside a scheduler job,
   * the work is dispatched in that process instead; a dispatch failure marks the job for
   * rescheduling and lets idle finish it.
   */
  private static synchronized void schedule(Context c, boolean missingOnly) {
    UploadService current = live;
    JobScheduler scheduler = c.getSystemService(JobScheduler.class);
    if (missingOnly && scheduler.getPendingJob(TRANSFER_JOB_ID) != null)
      return;
    if (current != null && !current.ending && current.jobParameters != null) {
      current.commandEpoch++;
      current.submit(() -> {
        try { current.dispatch(); } catch (IOException e) {
          current.retryJob = true;
          current.idle();
        }
      });
      return;
    }
    // With no instance alive, an already pending job will pick up the new work when it starts.
    if (current == null && scheduler.getPendingJob(TRANSFER_JOB_ID) != null)
      return;
    // A persisted, user-initiated job with any network and a 10-second exponential backoff. A
    // non-success result surfaces to the caller as an IllegalStateException.
    if (scheduler.schedule(new JobInfo.Builder(TRANSFER_JOB_ID,
            new ComponentName(c, UploadService.class)).setUserInitiated(true)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true).setBackoffCriteria(10_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()) != JobScheduler.RESULT_SUCCESS)
      throw new IllegalStateException(
              "Android could not schedule this upload. Open Uploads and tap Retry.");
  }

  /**
   * Stop keeps the entry; remove deletes it. Both go through changeRequest.
   */
  static boolean stop(Context c, long id) { return changeRequest(c, id, false); }

  static boolean remove(Context c, long id) { return changeRequest(c, id, true); }

  /**
   * Restarts work after the app starts again, without blocking the caller. It does nothing while
   * an instance is alive. Otherwise, if any stored job is active, a one-off thread schedules a job
   * only when none is pending, or starts the service with RESUME_DEFERRED, which requeues those
   * jobs. Errors are ignored.
   */
  static void resumeDeferred(Context context) {
    if (live != null)
      return;
    Context app = context.getApplicationContext();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
      try {
        if (new UploadStore(app).list().stream().anyMatch(UploadStore.Job::active)) {
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            schedule(app, true);
          else if (live == null)
            app.startForegroundService(new Intent(app, UploadService.class)
                    .setAction(RESUME_DEFERRED));
        }
      } catch (IOException | RuntimeException ignored) {}
    });
    // shutdown lets the single queued task run and then lets the thread end.
    executor.shutdown();
  }

  /**
   * Returns false for non-positive ids. With a live instance, it returns whether the change was
   * accepted by the command executor. Otherwise it returns true at once while offline applies the
   * change on another thread.
   */
  private static boolean changeRequest(Context c, long id, boolean removeEntry) {
    if (id <= 0)
      return false;
    UploadService service = live;
    if (service != null)
      return service.submit(() -> service.change(id, removeEntry));
    offline(c, store -> {
      UploadStore.Job current = store.get(id);
      if (current == null)
        return;
      if (removeEntry) {
        // Queues deletion of any backup copy before removing the entry, then releases the read
        // grant if no other job uses the URI.
        BackupDeletes.enqueue(c, current.backup, true, id);
        store.remove(id);
        releaseGrantIfUnused(c, store, current.sourceUri);
        BackupDeletes.retry(c);
      } else if (current.active()) {
        current.state = "STOPPED";
        current.phase = "Stopped";
        current.error = INTERRUPTED;
        current.finished = System.currentTimeMillis();
        current.retryAtMillis = 0;
        store.update(current);
      }
    }, running -> running.change(id, removeEntry));
    return true;
  }

  /**
   * Queues deletion of a job's backup copy and stops the job if it is active, while keeping the
   * entry. It is routed the same way as changeRequest.
   */
  static boolean deleteBackup(Context c, long id) {
    if (id <= 0)
      return false;
    UploadService service = live;
    if (service != null)
      return service.submit(() -> service.deleteBackupNow(id));
    offline(c, store -> {
      UploadStore.Job current = store.get(id);
      if (current != null && current.backup != null) {
        BackupDeletes.enqueue(c, current.backup, true, id);
        if (current.active()) {
          current.state = "STOPPED";
          current.phase = "Stopped";
          current.error = "The backup is being deleted.";
          current.retryAtMillis = 0;
        }
        store.update(current);
        BackupDeletes.retry(c);
      }
    }, running -> running.deleteBackupNow(id));
    return true;
  }

  /**
   * Runs on the command executor. For the running job, the Run lock is held so progress callbacks
   * cannot overwrite the stopped state while it is saved. Other jobs are updated in the store
   * directly. A storage failure is reported in the notification.
   */
  private void deleteBackupNow(long id) {
    try {
      Run running = active;
      if (running != null && running.job.id == id) {
        synchronized (running) {
          BackupDeletes.enqueue(this, running.job.backup, true, id);
          // Cleared so finish treats this as a user stop, not a system interruption to requeue.
          running.systemInterrupted = false;
          running.stop();
          running.job.state = "STOPPED";
          running.job.phase = "Stopped";
          running.job.error = "The backup is being deleted.";
          running.job.retryAtMillis = 0;
          store.update(running.job);
        }
      } else {
        UploadStore.Job current = store.get(id);
        if (current != null && current.backup != null) {
          BackupDeletes.enqueue(this, current.backup, true, id);
          if (current.active()) {
            current.state = "STOPPED";
            current.phase = "Stopped";
            current.error = "The backup is being deleted.";
            current.retryAtMillis = 0;
          }
          store.update(current);
          BackupDeletes.retry(this);
        }
      }
      // Starts the next queued job if no run is active.
      dispatch();
    } catch (IOException e) {
      notifyStatus("Backup deletion could not be saved. Try again.", 0, -1);
    }
  }

  /**
   * Stops the active run from the caller's thread, so I/O is cancelled without waiting behind
   * queued commands. Marking every job stopped happens on the executor, or in the store when no
   * instance is alive.
   */
  static void stopAll(Context c) {
    UploadService service = live;
    if (service != null) {
      Run running = service.active;
      if (running != null) {
        running.systemInterrupted = false;
        running.stop();
      }
      service.submit(() -> service.stopEveryJob(INTERRUPTED));
      return;
    }
    offline(c, store -> store.stopAll(INTERRUPTED),
            running -> running.stopEveryJob(INTERRUPTED));
  }

  /**
   * A store action that may throw IOException, used by offline.
   */
  private interface StorageAction { void apply(UploadStore store) throws IOException; }

  /**
   * Applies a change when no instance looked alive. A throwaway thread takes the class lock and
   * checks live again. If an owner appeared in the meantime, the change goes to its executor;
   * otherwise it is written to the store. A new instance cannot claim ownership until that write
   * completes. Storage errors are ignored.
   */
  private static void offline(Context c, StorageAction database, Consumer<UploadService> live) {
    Context app = c.getApplicationContext();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> {
      synchronized (UploadService.class) {
        UploadService owner = UploadService.live;
        if (owner != null)
          owner.submit(() -> live.accept(owner));
        else
          try {
            database.apply(new UploadStore(app));
          } catch (IOException ignored) {}
      }
    });
    executor.shutdown();
  }

  /**
   * Rejects new work while the owning instance is shutting down.
   */
  private static synchronized void requireAvailable() {
    if (live != null && live.ending)
      throw new IllegalStateException("The previous upload is stopping. Try again shortly.");
  }

  /**
   * The first instance claims live and holds a network lease for its lifetime. A later instance
   * stays a non-owner until onStartCommand retries the claim. Pending backup deletions are retried
   * at every creation.
   */
  @Override public void onCreate() {
    super.onCreate();
    store = new UploadStore(this);
    sourceLimiter = new DownloadBandwidth.Limiter(
            BandwidthSettings.budget(this, PerformanceTuning.Workload.UPLOAD));
    synchronized (UploadService.class) {
      owner = live == null;
      if (owner)
        live = this;
    }
    if (owner)
      networkLease = ConnectionNetworks.get(this).retain();
    BackupDeletes.retry(this);
    getSystemService(NotificationManager.class).createNotificationChannel(
            new NotificationChannel(CHANNEL, "File uploads", NotificationManager.IMPORTANCE_LOW));
  }

  /**
   * Handles intents on the foreground-service path. It enters the foreground before any queue
   * work; if that fails, the pending grant is released and the service shuts down. A non-owner
   * retries every 250 ms until live is free or it is ending. Owners count the task in incoming and
   * submit it; if the executor has already shut down, the count is undone and the grant released.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    latestStart = startId;
    commandEpoch++;
    // A stop intent counts only with this instance's token. The service then idles without
    // entering the foreground.
    if (intent != null && STOP_ALL.equals(intent.getAction())) {
      if (notificationToken.equals(intent.getStringExtra("session")))
        submit(() -> stopEveryJob(INTERRUPTED));
      idle();
      return START_NOT_STICKY;
    }
    try {
      Notification notification = notification("Preparing upload…", 0, -1);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        startForeground(NOTICE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
      else
        startForeground(NOTICE, notification);
    } catch (RuntimeException failure) {
      abandonPending(intent);
      shutdown("Android could not start uploading. Open the app and try again.");
      return START_NOT_STICKY;
    }
    // The delayed retry claims ownership if live has been cleared, then re-enters onStartCommand
    // with the same intent.
    if (!owner) {
      main.postDelayed(() -> {
        if (ending)
          return;
        synchronized (UploadService.class) {
          if (live == null) {
            owner = true;
            live = this;
            networkLease = ConnectionNetworks.get(this).retain();
          }
        }
        onStartCommand(intent, flags, startId);
      }, 250L);
      return START_STICKY;
    }
    if (ending) {
      abandonPending(intent);
      shutdown(INTERRUPTED);
      return START_NOT_STICKY;
    }
    incoming.incrementAndGet();
    if (!submit(() -> {
      try {
        if (ending)
          return;
        // A null intent means the system restarted the sticky service, so it is handled like
        // RESUME_DEFERRED: jobs left active by the killed process are requeued.
        String action = intent == null ? RESUME_DEFERRED : intent.getAction();
        if (intent == null || RESUME_DEFERRED.equals(action))
          store.requeueActive();
        if (ENQUEUE.equals(action))
          store.create(intent.getLongExtra("id", 0), intent.getStringExtra("uri"),
                  intent.getStringExtra("source"), intent.getStringExtra("destination"),
                  intent.getStringExtra("filename"), intent.getStringExtra("mime"),
                  intent.getStringExtra("method"), intent.getStringExtra("field"),
                  intent.getBooleanExtra("backup", false));
        else if (RETRY.equals(action)) {
          UploadStore.Job current = store.get(intent.getLongExtra("id", 0));
          // The same conditions as retry, plus a check that the job is not the current run.
          if (current != null && !current.website() && !current.successful() && !current.active() &&
                  (active == null || active.job.id != current.id)) {
            validate(current);
            store.refreshParallel(current);
            if (current.outcomeUnknown)
              throw new IOException("Check the destination before starting this upload again.");
            current.state = "QUEUED";
            current.phase = "Queued";
            current.error = "";
            if (!current.parallel)
              current.bytes = 0;
            current.finished = 0;
            current.httpStatus = 0;
            current.activeParts = 0;
            store.update(current);
          }
        } else if (STOP_ALL.equals(action))
          stopEveryJob(INTERRUPTED);
        dispatch();
      } catch (IOException | RuntimeException failure) {
        notifyStatus("Could not start upload. Check connection setup and the upload link, or "
                + "remove finished entries if the list is full.", 0, -1);
        main.post(() -> Toast.makeText(getApplicationContext(), "Could not start upload. "
                + "Check connection setup and the upload link, or remove finished entries if "
                + "the list is full.", Toast.LENGTH_LONG).show());
      } finally {
        // For enqueue intents the pending entry is always dropped. The grant is then released
        // unless a stored job uses it, which is the case only if store.create succeeded.
        if (intent != null && ENQUEUE.equals(intent.getAction())) {
          synchronized (UploadService.class) {
            pendingSources.remove(intent.getLongExtra("id", 0));
          }
          releaseGrantIfUnused(this, store, intent.getStringExtra("uri"));
        }
        // Decremented before idle so idle sees the finished count.
        incoming.decrementAndGet();
        idle();
      }
    })) {
      incoming.decrementAndGet();
      abandonPending(intent);
    }
    return START_STICKY;
  }

  /**
   * Called when the scheduler starts the upload job. Non-owner or ending instances hand it back
   * for rescheduling. The owner attaches a notification that is removed when the job ends. Jobs
   * left active by a dead process are requeued only while nothing runs here. A failure sets
   * retryJob so jobFinished asks for a reschedule.
   */
  @Override public boolean onStartJob(JobParameters parameters) {
    schedulerOwned = true;
    jobParameters = parameters;
    retryJob = false;
    commandEpoch++;
    if (!owner || ending) {
      // Posted so jobFinished runs after onStartJob has returned true.
      main.post(() -> jobFinished(parameters, true));
      jobParameters = null;
      return true;
    }
    if (networkLease == null)
      networkLease = ConnectionNetworks.get(this).retain();
    ((JobService) this).setNotification(parameters, NOTICE,
            notification("Continuing uploads…", 0, -1),
            JobService.JOB_END_NOTIFICATION_POLICY_REMOVE);
    incoming.incrementAndGet();
    submit(() -> {
      try {
        if (active == null)
          store.requeueActive();
        dispatch();
      } catch (IOException | RuntimeException failure) {
        retryJob = true;
      } finally {
        incoming.decrementAndGet();
        idle();
      }
    });
    return true;
  }

  /**
   * A user stop halts the run, marks every job stopped and returns false, so there is no
   * reschedule. Any other stop reason flags the run as system-interrupted, requeues active jobs
   * and returns true so the job is rescheduled. Both release the network lease.
   */
  @Override public boolean onStopJob(JobParameters parameters) {
    JobParameters current = jobParameters;
    if (current == null || current.getJobId() != parameters.getJobId())
      return false;
    jobParameters = null;
    commandEpoch++;
    boolean userStopped =
            parameters.getStopReason() == JobParameters.STOP_REASON_USER;
    Run running = active;
    if (running != null) {
      synchronized (running) {
        // A run already stopped keeps its earlier classification, so a prior user stop is not
        // turned into a requeue.
        if (!running.stopped)
          running.systemInterrupted = !userStopped;
        running.stop();
      }
    }
    if (networkLease != null) {
      networkLease.close();
      networkLease = null;
    }
    submit(() -> {
      try {
        if (userStopped)
          stopEveryJob(INTERRUPTED);
        else
          store.requeueActive();
      } catch (IOException ignored) {}
    });
    return !userStopped;
  }

  /**
   * Undoes the pending-source bookkeeping for an enqueue intent that will never reach the store.
   */
  private void abandonPending(Intent intent) {
    if (intent == null || !ENQUEUE.equals(intent.getAction()))
      return;
    String id = intent.getStringExtra("uri");
    synchronized (UploadService.class) { pendingSources.remove(intent.getLongExtra("id", 0)); }
    releasePendingGrantAsync(this, id);
  }

  /**
   * Uses a one-off thread because the release check lists the whole store.
   */
  private static void releasePendingGrantAsync(Context context, String sourceUri) {
    Context app = context.getApplicationContext();
    ExecutorService executor = Executors.newSingleThreadExecutor();
    executor.execute(() -> releaseGrantIfUnused(app, new UploadStore(app), sourceUri));
    executor.shutdown();
  }

  /**
   * Applies the enqueue rules again to a stored job: exactly one source, a content-scheme URI, and
   * a valid URL, destination and method. It throws IOException or, for an unknown method name,
   * IllegalArgumentException.
   */
  private static void validate(UploadStore.Job job) throws IOException {
    if (job.sourceUri.isEmpty() == job.sourceUrl.isEmpty())
      throw new IOException("Choose a source again.");
    if (!job.sourceUri.isEmpty() && !"content".equals(Uri.parse(job.sourceUri).getScheme()))
      throw new IOException("Choose the file again.");
    if (!job.sourceUrl.isEmpty())
      UploadEngine.validUrl(job.sourceUrl);
    new UploadEngine.Request(job.destination, job.filename, job.mime, 0,
            UploadEngine.Method.valueOf(job.method), job.formField);
  }

  /**
   * Runs on the command executor. It does nothing while ending, while a run is active, when this
   * instance is not live, or when a scheduler-owned instance has no current job. Jobs are scanned
   * in store order, and the first queued one is started.
   */
  private void dispatch() throws IOException {
    if (ending || active != null || live != this ||
            schedulerOwned && jobParameters == null)
      return;
    main.removeCallbacks(wakeDeferred);
    deferredUntil = 0;
    UploadStore.Job next;
    long now = System.currentTimeMillis();
    long nextRetry = Long.MAX_VALUE;
    next = null;
    for (UploadStore.Job candidate : store.list()) {
      // A deferred job that fails safeDeferred is stopped with a message to check the destination.
      // One not yet due only updates the earliest retry time.
      if ("WAITING".equals(candidate.state) &&
              WAITING_FOR_SERVICE.equals(candidate.phase)) {
        if (!store.safeDeferred(candidate)) {
          store.refreshParallel(candidate);
          candidate.state = "STOPPED";
          candidate.phase = "Check destination";
          candidate.retryAtMillis = 0;
          candidate.error = "Saved upload state could not be resumed safely. Check the "
                  + "destination before retrying.";
          store.update(candidate);
          continue;
        }
        if (candidate.retryAtMillis > now) {
          nextRetry = Math.min(nextRetry, candidate.retryAtMillis);
          continue;
        }
        // A due deferred job is promoted only in memory. Because the loop stops at the first
        // queued job, it becomes next at once and is saved below.
        candidate.state = "QUEUED";
        candidate.phase = "Queued";
      }
      if (!"QUEUED".equals(candidate.state))
        continue;
      next = candidate;
      break;
    }
    if (next == null) {
      if (nextRetry != Long.MAX_VALUE) {
        deferredUntil = nextRetry;
        // The wake delay is clamped to between 1 ms and one day. For example, a retry 90 s away
        // posts 90,000 ms; one three days away wakes after a day, scans again and posts again.
        main.postDelayed(wakeDeferred,
                Math.max(1, Math.min(TimeUnit.DAYS.toMillis(1), nextRetry - now)));
        notifyStatus(WAITING_FOR_SERVICE, 0, -1);
      }
      idle();
      return;
    }
    // An invalid job throws here before being marked PREPARING. Callers then stop all jobs, retry
    // the scheduler job, or show a notification.
    validate(next);
    next.state = "PREPARING";
    next.phase = "Preparing file";
    next.error = "";
    if (!next.parallel)
      next.bytes = 0;
    // progressEpoch is increased each time the byte count starts a new series, as also done in
    // uploadDirect and parallelProgress.
    next.progressEpoch++;
    next.activeParts = 0;
    next.retryAtMillis = 0;
    store.update(next);
    Run run = new Run(next);
    // active is set before the hand-off, so a concurrent dispatch returns at once.
    active = run;
    transfers.execute(() -> execute(run));
  }

  /**
   * Runs on the transfer thread. It stages the source, then uploads through the parallel engine
   * when the method or a saved session calls for it, else directly. The finally block cancels any
   * leftover attempt, closes the source and releases the wake lock. It then posts finish to the
   * command executor, so the outcome is recorded in order with other commands.
   */
  private void execute(Run run) {
    File staged;
    UploadEngine.Request request;
    UploadEngine.Result result = null;
    Exception failure = null;
    try {
      staged = prepare(run);
      run.check();
      request = new UploadEngine.Request(run.job.destination, run.job.filename,
              run.job.mime, staged.length(), UploadEngine.Method.valueOf(run.job.method),
              run.job.formField);
      File session = store.parallelSession(run.job.id);
      // A job already marked parallel cannot resume without its saved session file.
      if (run.job.parallel && !session.isFile())
        throw new IOException("Saved upload state is missing.");
      // AUTO, TUS, or any existing session goes through the parallel engine first. A null result
      // means no parallel protocol was offered.
      if (request.method == UploadEngine.Method.AUTO ||
              request.method == UploadEngine.Method.TUS || session.isFile()) {
        synchronized (run) {
          run.check();
          run.job.total = staged.length();
          run.job.state = "UPLOADING";
          run.job.phase = "Checking upload service";
          store.update(run.job);
        }
        result = uploadParallel(run, request, staged, session);
        if (result != null)
          return;
        // The service offered no parallel protocol: fall back to a single PUT
        if (request.method == UploadEngine.Method.AUTO && !session.exists() &&
                !run.job.parallel) {
          // The switch to PUT is saved, so a later retry goes straight to the direct path.
          request = new UploadEngine.Request(run.job.destination, run.job.filename,
                  run.job.mime, staged.length(), UploadEngine.Method.PUT, run.job.formField);
          synchronized (run) {
            run.check();
            run.job.method = UploadEngine.Method.PUT.name();
            store.update(run.job);
          }
        } else
          throw new IOException("The parallel upload cannot use a different protocol.");
      }
      synchronized (run) {
        run.check();
        run.job.total = staged.length();
        run.job.state = "UPLOADING";
        run.job.phase = "Connecting";
        store.update(run.job);
      }
      result = uploadDirect(run, request, staged);
    } catch (IOException | RuntimeException caught) {
      failure = caught;
    } finally {
      Attempt attempt = run.attempt;
      if (attempt != null)
        attempt.cancel();
      ParallelAttempt parallelAttempt = run.parallelAttempt;
      if (parallelAttempt != null)
        parallelAttempt.cancel();
      run.closeSource();
      run.releaseWakeLock();
      UploadEngine.Result finished = result;
      Exception finalFailure = failure;
      submit(() -> finish(run, finished, finalFailure));
    }
  }

  /**
   * Repeats the direct upload until success or a failure recover will not handle. Each pass waits
   * for a route, builds a new attempt and reopens the staged file through a supplier that checks
   * for stop first. beginDirectRequest records that the body has started. After a recoverable
   * failure, progress restarts from zero.
   */
  private UploadEngine.Result uploadDirect(Run run, UploadEngine.Request request,
                                           File staged) throws IOException {
    while (true) {
      run.await(false);
      Attempt current = attempts.create();
      run.attempt = current;
      IOException failure;
      try {
        run.check();
        return current.upload(request, () -> {
                    run.check();
                    return new FileInputStream(staged);
                  }, (sent, size, phase) ->
                          progress(run, sent, size, phase, false),
                  run::beginDirectRequest);
      } catch (IOException caught) {
        // Only a PUT can be repeated safely once its body has started
        if (run.directRequestStarted &&
                request.method != UploadEngine.Method.PUT)
          throw caught;
        failure = caught;
      } finally {
        current.cancel();
        run.attempt = null;
      }
      // recover waits with growing delays before returning true; it returns false for failures
      // that are neither route loss nor transient.
      if (!run.recover(failure))
        throw failure;
      synchronized (run) {
        run.check();
        run.job.progressEpoch++;
        run.job.bytes = 0;
        run.directRequestStarted = false;
        progress(run, 0, request.size, "Reconnecting", false);
      }
    }
  }

  /**
   * Drives the parallel engine, with the run as both stop check and route waiter. A saved session
   * that is probedOnly marks the job non-parallel and allows protocol detection again. A
   * retry-later reply with a saved session becomes a DeferredUpload, which finish stores as a
   * waiting job.
   */
  private UploadEngine.Result uploadParallel(
          Run run, UploadEngine.Request request, File staged, File session)
          throws IOException {
    run.check();
    ParallelAttempt current = parallelAttempts.create(run::check, run);
    run.parallelAttempt = current;
    try {
      run.check();
      boolean singleStream = session.exists() &&
              TusUploadEngine.inspect(session).probedOnly;
      if (singleStream) {
        synchronized (run) {
          run.job.parallel = false;
          store.update(run.job);
        }
      }
      return current.upload(request, staged, session, (sent, size, parts, uploading, phase) ->
                      parallelProgress(run, sent, size, parts, uploading, phase),
              request.method == UploadEngine.Method.AUTO &&
                      (!session.exists() || singleStream));
    } catch (TusUploadEngine.RetryLaterException deferred) {
      TusUploadEngine.SessionInfo state = TusUploadEngine.inspect(session);
      if (!state.exists)
        throw deferred;
      // A deferral whose last operation cannot be confirmed is reported as outcome-unknown, not
      // deferred.
      if (state.outcomeUnknown)
        throw new TusUploadEngine.OutcomeUnknownException();
      synchronized (run) {
        run.check();
        store.refreshParallel(run.job);
        run.job.parallel = !state.probedOnly;
        run.job.activeParts = 0;
        progress(run, run.job.bytes, run.job.total, WAITING_FOR_SERVICE, false);
      }
      // The retry time is the later of the two server hints, and at least one second ahead. For
      // example, now 10,000, hints 10,400 and 0 give 11,000.
      throw new DeferredUpload(Math.max(System.currentTimeMillis() + 1_000,
              Math.max(deferred.retryAtMillis, state.retryAtMillis)));
    } finally {
      current.cancel();
      run.parallelAttempt = null;
    }
  }

  /**
   * Progress callback for the parallel engine, under the Run lock. Reports with parts mark the job
   * parallel with its body started. progressEpoch rises on entering the saved-part check and
   * whenever the sent count drops below the stored one.
   */
  private void parallelProgress(Run run, long sent, long total, int parts,
                                int uploading, String phase) {
    synchronized (run) {
      if (run.stopped || ending)
        return;
      if (parts > 0) {
        run.job.parallel = true;
        run.job.bodyStarted = true;
        run.job.parts = parts;
        run.job.activeParts = uploading;
      }
      if ("Checking saved parts".equals(phase) &&
              !phase.equals(run.job.phase))
        run.job.progressEpoch++;
      if (sent < run.job.bytes)
        run.job.progressEpoch++;
      progress(run, sent, total, phase, false);
    }
  }

  /**
   * Returns the staged local copy the upload reads from. Backup jobs go through
   * prepareBackedSource, retried after recoverable network failures. An existing staged file is
   * reused, which is how restarts skip copying again. A URL source is downloaded into the job
   * directory; a content URI is copied by copyLocal.
   */
  private File prepare(Run run) throws IOException {
    File staged = store.stagedFile(run.job.id), directory = staged.getParentFile();
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("Storage is unavailable.");
    if (run.job.backup != null) {
      while (true) {
        run.await(false);
        try {
          return prepareBackedSource(run, staged, directory);
        } catch (IOException failure) {
          if (!run.recover(failure))
            throw failure;
          synchronized (run) {
            run.check();
            run.job.state = "PREPARING";
            store.update(run.job);
          }
        }
      }
    }
    if (staged.isFile()) {
      progress(run, staged.length(), staged.length(), "File ready", true);
      run.check();
      return staged;
    }
    if (!run.job.sourceUrl.isEmpty()) {
      SegmentedDownloader.Result source = sourceDownloader().download(run.job.sourceUrl,
              "TheAmazingBrowser/0.2.2", directory, run, (sent, size, peak, phase) -> progress(
                      run, sent, size, "Downloading source", true));
      // The downloader must have written exactly the staged path, with a byte count equal to the
      // file's length.
      if (!source.file.getCanonicalFile().equals(staged.getCanonicalFile()) || source.bytes != staged.length())
        throw new IOException("The source file could not be verified.");
    } else
      copyLocal(run, directory, staged);
    run.check();
    progress(run, staged.length(), staged.length(), "File ready", true);
    return staged;
  }

  /**
   * Prepares a source that also gets a backup copy; the client is closed on exit. A capture record
   * lets the backup service fetch the URL, then restores the file locally. Otherwise an accepted
   * record may restore a missing staged file, a local copy fills any gap, and the file is then
   * uploaded to the backup. Backup states are shown as phases in the store and notification.
   */
  private File prepareBackedSource(Run run, File staged, File directory) throws IOException {
    BackupRecord record = run.job.backup;
    ConnectionNetworks networks = ConnectionNetworks.get(this);
    try (BackupClient backup = new BackupClient(
            () -> networks.chooseDownload(PerformanceTuning.Workload.UPLOAD),
            networks::chooseUpload,
            BandwidthSettings.budget(this, PerformanceTuning.Workload.UPLOAD),
            PerformanceTuning.Workload.UPLOAD, run::check)) {
      BackupClient.Listener progress = value -> {
        synchronized (run) {
          run.check();
          run.job.phase = "replicating".equals(value.state()) ? "Saving second copy" :
                  "receiving".equals(value.state()) ? "Backing up source" : "Preparing backup";
          store.update(run.job);
          notifyStatus(run.job.filename + " · " + run.job.phase, value.bytes(), value.size());
        }
      };
      if ("capture".equals(record.kind())) {
        run.job.phase = "Preparing backup";
        store.update(run.job);
        backup.prepareCapture(record, run.job.sourceUrl, run.job.filename, progress);
        restoreIfNeeded(run, staged, directory);
      } else {
        if (!staged.isFile() && record.acceptedAt() > 0) {
          backup.refresh(record, progress);
          if (record.usable())
            restoreIfNeeded(run, staged, directory);
        }
        if (!staged.isFile())
          copyLocal(run, directory, staged);
        run.job.phase = "Backing up source";
        store.update(run.job);
        backup.prepareUpload(record, staged, run.job.filename, progress);
      }
    }
    run.check();
    progress(run, staged.length(), staged.length(), "File ready", true);
    return staged;
  }

  /**
   * Keeps the staged file only if its size and SHA-256 match the record. Otherwise it downloads
   * the backed-up source and checks the written path and size again.
   */
  private void restoreIfNeeded(Run run, File staged, File directory) throws IOException {
    BackupRecord record = run.job.backup;
    if (staged.isFile() && staged.length() == record.size() &&
            BackupClient.hash(staged, run::check).equals(record.sha256()))
      return;
    SegmentedDownloader.Result source = sourceDownloader().downloadCached(record.source(),
            directory, run, (sent, size, peak, phase) -> progress(
                    run, sent, size, "Restoring source", true));
    if (!source.file.getCanonicalFile().equals(staged.getCanonicalFile()) || source.bytes != record.size())
      throw new IOException("The backed-up source could not be verified.");
  }

  /**
   * A downloader that chooses its network per request for the upload workload.
   */
  private SegmentedDownloader sourceDownloader() {
    ConnectionNetworks networks = ConnectionNetworks.get(this);
    return new SegmentedDownloader(
            () -> networks.chooseDownload(PerformanceTuning.Workload.UPLOAD),
            PerformanceTuning.Workload.UPLOAD);
  }

  /**
   * Copies the content URI to local.part and then moves it atomically over the staged name, so a
   * partial copy never appears as staged. The descriptor and stream are kept on the run so
   * cancelIo can close them, and the cancellation signal can abort the open. A declared length of
   * -1 means unknown, so size checks are skipped.
   */
  private void copyLocal(Run run, File directory, File staged) throws IOException {
    run.check();
    File temporary = new File(directory, "local.part");
    try {
      AssetFileDescriptor descriptor = getContentResolver().openAssetFileDescriptor(
              Uri.parse(run.job.sourceUri), "r", run.sourceCancellation);
      if (descriptor == null)
        throw new IOException("Choose the file again.");
      run.descriptor = descriptor;
      run.check();
      InputStream input = run.source = descriptor.createInputStream();
      run.check();
      long declared = descriptor.getLength(), copied = 0;
      if (run.job.backup != null && declared > 10_000_000_000L)
        throw new IOException("Backup files must be no larger than 10 GB.");
      if (declared >= 0)
        ensureSpace(directory, declared);
      byte[] buffer = new byte[8192];
      try (FileOutputStream output = new FileOutputStream(temporary, false)) {
        for (int read; (read = input.read(buffer)) != -1; ) {
          run.check();
          if (read == 0)
            continue;
          // The check is written to avoid overflow. For example, copied 9,999,995,000 plus read
          // 8192 passes the 10 GB limit, since copied exceeds 10,000,000,000 minus 8192.
          if (run.job.backup != null &&
                  copied > 10_000_000_000L - read)
            throw new IOException("Backup files must be no larger than 10 GB.");
          // Each chunk must fit with the 16 MiB reserve still free, even when the declared length
          // was checked up front.
          ensureSpace(directory, read);
          output.write(buffer, 0, read);
          if (copied > Long.MAX_VALUE - read)
            throw new IOException("File too large.");
          copied += read;
          progress(run, copied, declared, "Preparing file", true);
        }
        run.check();
        if (declared >= 0 && copied != declared)
          throw new IOException("The selected file changed size.");
        // Syncing before the move makes the data durable before the file appears under the staged
        // name.
        output.getFD().sync();
      }
      run.check();
      Files.move(temporary.toPath(), staged.toPath(), StandardCopyOption.ATOMIC_MOVE,
              StandardCopyOption.REPLACE_EXISTING);
    } finally { run.closeSource(); }
  }

  /**
   * Negative sizes, and sizes that would overflow once the reserve is added, are treated as
   * lacking space.
   */
  private static void ensureSpace(File directory, long bytes) throws IOException {
    if (bytes > Long.MAX_VALUE - SPACE_RESERVE || bytes < 0 ||
            directory.getUsableSpace() < bytes + SPACE_RESERVE)
      throw new IOException("Free space before retrying.");
  }

  /**
   * Records progress under the Run lock and ignores calls after a stop. Source progress touches
   * only the source counters. Upload phases are mapped to WAITING or UPLOADING. A save and
   * notification happen on any state or phase change, otherwise at most every 500 ms; at 100 ms
   * intervals in one phase, about every fifth call saves. A failed save stops the run, and finish
   * reports a storage failure.
   */
  private void progress(Run run, long bytes, long size, String phase, boolean source) {
    synchronized (run) {
      if (run.stopped || ending) return;
      String state = run.job.state, oldPhase = run.job.phase;
      if (source) {
        run.job.sourceBytes = bytes;
        run.job.sourceTotal = size;
      } else {
        run.job.bytes = bytes;
        run.job.total = size;
        run.job.state = "Waiting for server".equals(phase) ||
                "Finishing upload".equals(phase) ||
                WAITING_FOR_CONNECTION.equals(phase) ||
                WAITING_FOR_SERVICE.equals(phase) ? "WAITING" :
                "UPLOADING";
      }
      run.job.phase = phase;
      long now = System.nanoTime();
      if (!Objects.equals(state, run.job.state) || !Objects.equals(oldPhase, phase) ||
              now - run.lastSave >= TimeUnit.MILLISECONDS.toNanos(500)) {
        try {
          run.check();
          store.update(run.job);
          run.lastSave = now;
          notifyStatus(run.job.filename + " · " + phase, bytes, size);
        } catch (IOException e) {
          run.persistenceFailed = true;
          run.stop();
        }
      }
    }
  }

  /**
   * Runs on the command executor and ignores a run that is no longer active. Cases are checked in
   * order: removal, system interruption with no result (requeue), user stop or ending, outcome
   * unknown, deferral, backup pause, success, then failure. Afterwards it clears active, retries
   * backup deletions, and either gives up ownership while ending or dispatches the next job.
   */
  private void finish(Run run, UploadEngine.Result result, Exception failure) {
    if (active != run)
      return;
    try {
      if (failure != null)
        UploadDiagnostics.record(store.directory(run.job.id), run.job.id, failure);
      synchronized (run) {
        run.releaseWakeLock();
        String source = run.job.sourceUri;
        if (result == null)
          store.refreshParallel(run.job);
        run.job.activeParts = 0;
        if (run.remove) {
          BackupDeletes.enqueue(this, run.job.backup, true, run.job.id);
          store.remove(run.job.id);
          releaseGrantIfUnused(this, store, source);
        } else {
          run.job.finished = System.currentTimeMillis();
          run.job.retryAtMillis = 0;
          // A result that arrived despite a system stop is recorded normally, and a persistence
          // failure is never requeued.
          if (run.systemInterrupted && !run.persistenceFailed && result == null)
            store.requeue(run.job);
          else if ((run.stopped || ending) && !run.systemInterrupted) {
            run.job.state = "STOPPED";
            run.job.phase = "Stopped";
            run.job.error = run.persistenceFailed ?
                    "Storage could not save progress. Free space and check the destination before "
                            + "retrying." : ending ? stopReason : INTERRUPTED;
          } else if (run.job.outcomeUnknown) {
            run.job.state = "STOPPED";
            run.job.phase = "Check destination";
            run.job.error = "The last upload operation could not be confirmed. Check the "
                    + "destination; starting a new upload may create another copy.";
          } else if (failure instanceof DeferredUpload) {
            run.job.state = "WAITING";
            run.job.phase = WAITING_FOR_SERVICE;
            run.job.finished = 0;
            run.job.retryAtMillis = ((DeferredUpload) failure).retryAtMillis;
            run.job.error = "";
          } else if (failure instanceof BackupClient.PausedException) {
            run.job.state = "STOPPED";
            run.job.phase = "Backup waiting";
            run.job.error = BrowserPolicy.safeText(failure.getMessage(), 240);
          } else if (result != null && failure == null) {
            // HTTP 202 is saved as ACCEPTED, and any other success as SUCCESS.
            run.job.state = result.status == 202 ? "ACCEPTED" : "SUCCESS";
            run.job.phase = result.status == 202 ? "Accepted by server" : "Uploaded";
            run.job.httpStatus = result.status;
            run.job.bytes = result.sent;
            run.job.total = result.sent;
            run.job.error = run.job.parallel ? "All parts were confirmed and joined by the upload service. "
                    + "Check the destination for any further processing." :
                    result.status == 202 ? "The server accepted the request. "
                            + "Check the destination for its final result." :
                            "The server returned a successful response. "
                                    + "Check the destination for the file.";
            // A finished job drops its source references and keeps only the destination origin.
            // The read grant is then released and the staged copy removed.
            run.job.sourceUri = "";
            run.job.sourceUrl = "";
            run.job.destination = origin(run.job.destination);
            store.update(run.job);
            releaseGrantIfUnused(this, store, source);
            try {
              store.cleanupSource(run.job.id);
            } catch (IOException ignored) {
              run.job.error += " Remove this entry to clean up its temporary copy.";
            }
          } else {
            run.job.state = "FAILED";
            run.job.phase = "Failed";
            run.job.httpStatus = failure instanceof UploadEngine.HttpException ?
                    ((UploadEngine.HttpException) failure).status : 0;
            run.job.error = run.job.httpStatus > 0 ? "Upload server returned HTTP " + run.job.httpStatus +
                    ". Check the endpoint and destination before retrying." :
                    "Transfer could not finish. Check the source, connection, free space and "
                            + "destination before retrying.";
            // Parallel failures become STOPPED, so a resume checks the saved server progress.
            if (run.job.parallel) {
              run.job.state = "STOPPED";
              run.job.phase = "Parallel upload paused";
              run.job.error = "The parallel upload could not finish. Resume checks saved "
                      + "server progress before continuing. Check the upload service if it "
                      + "refuses or has expired the parts.";
            } else if (run.directRequestStarted &&
                    failure instanceof IOException &&
                    UploadEngine.confirmedRouteLoss((IOException)failure))
              run.job.error = "Connection lost after the request began. Check the destination "
                      + "before retrying; it may already have received the file.";
            else if (run.job.bodyStarted)
              run.job.error += " The server may already have received the file.";
          }
          store.update(run.job);
        }
      }
    } catch (IOException e) {
      // If saving the outcome failed, the job is marked stopped on a best-effort basis, and the
      // queue continues either way.
      run.job.state = "STOPPED";
      run.job.phase = "Stopped";
      run.job.error = "Storage could not save this result. Check the destination before retrying.";
      try { store.update(run.job); } catch (IOException ignored) {}
    }
    active = null;
    BackupDeletes.retry(this);
    if (ending) {
      releaseOwnership();
      return;
    }
    try {
      dispatch();
    } catch (IOException | RuntimeException dispatchError) {
      stopEveryJob("Upload setup is unavailable. Check it before retrying.");
    }}

  /**
   * Keeps only the scheme and encoded authority of a URL; path, query and fragment are dropped.
   */
  private static String origin(String value) {
    Uri uri = Uri.parse(value);
    return uri.getScheme() + "://" + uri.getEncodedAuthority();
  }

  /**
   * Class-synchronized, so it sees pendingSources consistently with enqueue. The grant is kept
   * while an enqueue is pending or any unsuccessful stored job uses the URI. Errors are ignored.
   */
  private static synchronized void releaseGrantIfUnused(
          Context context, UploadStore store, String sourceUri) {
    if (sourceUri == null || sourceUri.isEmpty())
      return;
    try {
      if (pendingSources.containsValue(sourceUri))
        return;
      for (UploadStore.Job remaining : store.list())
        if (sourceUri.equals(remaining.sourceUri) && !remaining.successful())
          return;
      context.getContentResolver().releasePersistableUriPermission(
              Uri.parse(sourceUri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (IOException | RuntimeException ignored) {
    }
  }

  /**
   * Stops or removes one job on the command executor, and only in the live instance. For the
   * running job, the removal itself happens in finish after the transfer thread has unwound; until
   * then the phase shows Removing or Stopping. Other jobs are changed in the store at once, then
   * the next queued job is dispatched.
   */
  private void change(long id, boolean removeEntry) {
    if (live != this)
      return;
    try {
      Run running = active;
      if (running != null && running.job.id == id) {
        synchronized (running) {
          running.remove |= removeEntry;
          running.systemInterrupted = false;
          running.stop();
          running.job.state = "STOPPED";
          running.job.phase = running.remove ? "Removing" : "Stopping";
          running.job.error = INTERRUPTED;
          running.job.retryAtMillis = 0;
          store.update(running.job);
        }
      } else {
        UploadStore.Job current = store.get(id);
        if (current == null)
          return;
        if (removeEntry) {
          BackupDeletes.enqueue(this, current.backup, true, id);
          store.remove(id);
          releaseGrantIfUnused(this, store, current.sourceUri);
          BackupDeletes.retry(this);
        } else if (current.active()) {
          current.state = "STOPPED";
          current.phase = "Stopped";
          current.error = INTERRUPTED;
          current.finished = System.currentTimeMillis();
          current.retryAtMillis = 0;
          store.update(current);
        }
      }
      dispatch();
    } catch (IOException e) {
      notifyStatus("Upload storage is unavailable.", 0, -1);
    }
  }

  private void stopEveryJob(String reason) {
    stopEveryJob(reason, false);
  }

  /**
   * Cancels the deferred wake and stops the active run with the given reason. The single-argument
   * form passes false for onlyQueued. Storage errors are ignored, and idle may then end the
   * service.
   */
  private void stopEveryJob(String reason, boolean onlyQueued) {
    if (live != this)
      return;
    main.removeCallbacks(wakeDeferred);
    deferredUntil = 0;
    Run running = active;
    if (running != null) {
      synchronized (running) {
        running.systemInterrupted = false;
        running.stop();
        running.job.state = "STOPPED";
        running.job.phase = "Stopped";
        running.job.error = reason;
      }
    }
    try {
      store.stopAll(reason, onlyQueued);
    } catch (IOException ignored) {}
    idle();
  }

  /**
   * Returns while a run is active, tasks are incoming or a deferred wake is pending. The final
   * decision is made on the main looper, where every condition and the epoch are checked again, so
   * a command that arrives in between keeps the service alive.
   */
  private void idle() {
    if (active != null || incoming.get() != 0 || deferredUntil > 0)
      return;
    long epoch = commandEpoch;
    int startId = latestStart;
    main.post(() -> {
      if (live == this && epoch == commandEpoch && active == null && incoming.get() == 0 &&
              deferredUntil == 0) {
        // A scheduler-owned instance reports the job finished, with rescheduling when retryJob is
        // set. Without a scheduler, stopSelfResult stops the service only if startId is still the
        // latest start.
        if (schedulerOwned) {
          JobParameters parameters = jobParameters;
          jobParameters = null;
          if (parameters != null)
            jobFinished(parameters, retryJob);
          if (latestStart > 0)
            stopSelfResult(latestStart);
          return;
        } else {
          stopForeground(STOP_FOREGROUND_REMOVE);
          stopSelfResult(startId);
        }
      }
    });
  }

  /**
   * Builds the ongoing upload notification. Tapping it opens the uploads screen, and its stop
   * action carries the instance token in both the data URI and an extra. For example, 3 MB of 12
   * MB shows 25 percent; the value is clamped to 0–100, and a non-positive total shows an
   * indeterminate bar.
   */
  private Notification notification(String text, long progress, long total) {
    PendingIntent open = PendingIntent.getActivity(this, NOTICE,
            new Intent(this, UploadsActivity.class),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent stopAction = PendingIntent.getService(this, NOTICE,
            new Intent(this, UploadService.class).setAction(STOP_ALL)
                    .setData(Uri.parse("amazingfastbrowsing://stop-uploads/" +
                            notificationToken))
                    .putExtra("session", notificationToken),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder builder = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setCategory(Notification.CATEGORY_PROGRESS)
            .addAction(new Notification.Action.Builder(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "Stop uploads", stopAction).build());
    if (total > 0)
      builder.setProgress(100, (int) Math.min(100, Math.max(0, progress * 100d / total)), false);
    else
      builder.setProgress(0, 0, true);
    return builder.build();
  }

  private void notifyStatus(String text, long progress, long total) {
    // No updates are posted once ending is set.
    if (ending)
      return;
    try {
      getSystemService(NotificationManager.class).notify(NOTICE, notification(text, progress, total));
    } catch (RuntimeException ignored) {}
  }

  /**
   * Returns false once the command executor has shut down, so callers can undo bookkeeping.
   */
  private boolean submit(Runnable command) {
    try {
      commands.execute(command);
      return true;
    } catch (RejectedExecutionException ended) {
      return false;
    }
  }

  /**
   * Sets the reason before ending so finish reads it, then stops the run. The owner also marks
   * every job stopped, then leaves the foreground and stops.
   */
  private void shutdown(String reason) {
    stopReason = reason;
    ending = true;
    Run running = active;
    if (running != null)
      running.stop();
    if (owner)
      submit(() -> stopEveryJob(reason));
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  /**
   * Called by the platform when the foreground service reaches its time limit.
   */
  @Override
  public void onTimeout(int startId, int foregroundServiceType) {
    shutdown("Android stopped this long upload. Check the destination before retrying.");
  }

  @Override public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }

  /**
   * Requeues active jobs if the system destroyed the service without a shutdown; otherwise it
   * stops them with stopReason. A non-owner shuts its executors directly. The owner queues the
   * store update and shuts down transfers after it. Ownership is released at once when no run is
   * active; otherwise finish releases it once the run unwinds.
   */
  @Override public void onDestroy() {
    preserveDeferredOnDestroy = !ending;
    main.removeCallbacks(wakeDeferred);
    deferredUntil = 0;
    ending = true;
    Run running = active;
    if (running != null) {
      if (!running.stopped)
        running.systemInterrupted = preserveDeferredOnDestroy;
      running.stop();
    }
    if (networkLease != null) {
      networkLease.close();
      networkLease = null;
    }
    if (!owner) {
      transfers.shutdown();
      commands.shutdown();
      super.onDestroy();
      return;
    }
    submit(() -> {
      try {
        if (preserveDeferredOnDestroy)
          store.requeueActive();
        else
          store.stopAll(stopReason);
      } catch (IOException ignored) {}
      transfers.shutdown();
      if (active == null)
        releaseOwnership();
    });
    super.onDestroy();
  }

  /**
   * live is cleared only if it still refers to this instance, so a newer owner is untouched.
   */
  private void releaseOwnership() {
    transfers.shutdown();
    synchronized (UploadService.class) { if (live == this) live = null; }
    commands.shutdown();
  }

  interface AttemptFactory { Attempt create(); }

  interface Attempt {
    UploadEngine.Result upload(UploadEngine.Request request, UploadEngine.Source source,
                               UploadEngine.Listener listener) throws IOException;

    /**
     * Checks the allowance once before delegating to the three-argument upload.
     */
    default UploadEngine.Result upload(UploadEngine.Request request,
                                UploadEngine.Source source,
                                UploadEngine.Listener listener,
                                SharedRateBudget.Check allowance)
            throws IOException {
      allowance.check();
      return upload(request, source, listener);
    }

    void cancel();
  }

  interface ParallelFactory {
    ParallelAttempt create(SharedRateBudget.Check allowance,
                           TusUploadEngine.RouteWait waits);
  }

  interface ParallelAttempt {
    UploadEngine.Result upload(UploadEngine.Request request, File source,
                               File session, TusUploadEngine.Listener listener,
                               boolean autoProtocol) throws IOException;

    void cancel();
  }

  /**
   * Carries a retry time from uploadParallel to finish, which saves the job as waiting for that
   * time.
   */
  private static final class DeferredUpload extends IOException {
    final long retryAtMillis;

    DeferredUpload(long retryAtMillis) {
      this.retryAtMillis = retryAtMillis;
    }
  }

  /**
   * Per-job state shared by the transfer, command and main threads; job fields change under this
   * object's lock. It is the stop check, wake-lock keeper, rate limiter and route waiter for the
   * downloader and parallel engine.
   */
  private final class Run implements SegmentedDownloader.Control,
          TusUploadEngine.RouteWait {
    final UploadStore.Job job;
    final PowerManager.WakeLock wakeLock;
    final CancellationSignal sourceCancellation = new CancellationSignal();
    volatile boolean stopped, remove, systemInterrupted, persistenceFailed;
    volatile Attempt attempt;
    volatile ParallelAttempt parallelAttempt;
    volatile AssetFileDescriptor descriptor;
    volatile InputStream source;
    long lastSpaceCheck, wakeRenewed, lastSave;
    boolean directRequestStarted;
    int reconnectAttempts;

    Run(UploadStore.Job job) {
      this.job = job;
      wakeLock = getSystemService(PowerManager.class).newWakeLock(
              PowerManager.PARTIAL_WAKE_LOCK, "AmazingFastBrowsing:upload");
      wakeLock.setReferenceCounted(false);
    }

    /**
     * Throws InterruptedIOException after a stop, when ending, or on thread interrupt. It renews a
     * two-minute wake lock at most every 30 s, so the lock lapses if checks cease; for example,
     * checks at 0, 20 and 31 s renew only at 0 and 31 s. Free space is checked at most once a
     * second.
     */
    @Override public synchronized void check() throws IOException {
      if (stopped || ending || Thread.currentThread().isInterrupted())
        throw new InterruptedIOException("Upload stopped.");
      long now = SystemClock.elapsedRealtime();
      if (!wakeLock.isHeld() || now - wakeRenewed >= 30_000L) {
        wakeLock.acquire(2 * 60_000L);
        wakeRenewed = now;
      }
      if (now - lastSpaceCheck >= 1_000L) {
        File root = store.directory(job.id);
        if (root.isDirectory())
          ensureSpace(root, 0L);
        lastSpaceCheck = now;
      }
    }

    /**
     * Throttles the source download through the shared limiter, checking for stop while waiting.
     */
    @Override public void acquire(int bytes) throws IOException {
      sourceLimiter.acquire(bytes, this::check);
    }

    /**
     * The started flag is saved before it is set locally, so a restart knows the server may
     * already have part of the body.
     */
    synchronized void beginDirectRequest() throws IOException {
      check();
      job.bodyStarted = true;
      store.update(job);
      directRequestStarted = true;
    }

    /**
     * Polls for a transfer route every 250 ms, setting the waiting phase once. After a gap it
     * shows Reconnecting. waitForClearRoute adds one more 250 ms wait.
     */
    @Override public void await(boolean waitForClearRoute) throws IOException {
      check();
      boolean reconnected = false;
      while (!transferRouteReady.getAsBoolean()) {
        synchronized (this) {
          check();
          if (!WAITING_FOR_CONNECTION.equals(job.phase))
            progress(this, job.bytes, job.total, WAITING_FOR_CONNECTION, false);
        }
        waitForRouteUpdate();
        reconnected = true;
      }
      if (reconnected)
        synchronized (this) {
          check();
          progress(this, job.bytes, job.total, "Reconnecting", false);
        }
      if (waitForClearRoute)
        waitForRouteUpdate();
    }

    /**
     * Returns false unless the failure is route loss or transient. Otherwise it waits for a route,
     * then for 2^n pauses of 250 ms, with n rising to at most 4: 250, 500, 1000, 2000, then 4000
     * ms.
     */
    @Override public boolean recover(IOException failure) throws IOException {
      if (!UploadEngine.confirmedRouteLoss(failure) &&
              !UploadEngine.transientNetworkFailure(failure))
        return false;
      synchronized (this) {
        check();
        progress(this, job.bytes, job.total, WAITING_FOR_CONNECTION, false);
      }
      await(false);
      int attempt = reconnectAttempts;
      int gaps = 1 << attempt;
      reconnectAttempts = Math.min(4, attempt + 1);
      for (int index = 0; index < gaps; index++)
        waitForRouteUpdate();
      return true;
    }

    /**
     * Restores the interrupt flag, so the following check throws InterruptedIOException.
     */
    private void waitForRouteUpdate() throws IOException {
      try {
        Thread.sleep(250L);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
      }
      check();
    }

    synchronized void releaseWakeLock() {
      if (wakeLock.isHeld())
        wakeLock.release();
    }

    /**
     * Clears each field before closing it, so a later call finds nothing to close. Close errors
     * are ignored.
     */
    void closeSource() {
      InputStream openSource = source;
      source = null;
      AssetFileDescriptor openDescriptor = descriptor;
      descriptor = null;
      if (openSource != null)
        try { openSource.close(); } catch (IOException ignored) {}
      if (openDescriptor != null)
        try { openDescriptor.close(); } catch (IOException ignored) {}
    }

    /**
     * Only the first call takes effect. On the main thread the cancellation work is moved to the
     * command executor, or to the common pool if that has shut down, so the main thread does no
     * I/O cancellation.
     */
    synchronized void stop() {
      if (stopped)
        return;
      stopped = true;
      releaseWakeLock();
      if (Looper.myLooper() == Looper.getMainLooper()) {
        if (!submit(this::cancelIo))
          CompletableFuture.runAsync(this::cancelIo);
      } else
        cancelIo();
    }

    /**
     * Nested finally blocks make each cancellation step run even if an earlier one throws.
     */
    private void cancelIo() {
      try {
        sourceCancellation.cancel();
      } finally {
        try {
          Attempt current = attempt;
          if (current != null)
            current.cancel();
        } finally {
          try {
            ParallelAttempt currentParallel = parallelAttempt;
            if (currentParallel != null)
              currentParallel.cancel();
          } finally {
            closeSource();
          }
        }
      }
    }
  }
}
