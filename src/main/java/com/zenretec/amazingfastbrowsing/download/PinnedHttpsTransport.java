/*
 * Performs one HTTPS request per call over a new connection: it checks the method and body,
 * resolves the host on a per-workload DNS pool, rejects addresses the policy disallows, connects
 * through TcpConnector, adds TLS with HTTPS hostname checking, writes an HTTP/1.1 request with
 * Connection: close, and parses the response head itself. The body is framed by chunked coding or
 * Content-Length, then wrapped in route, record-failure and rate-limit filters, and the Response's
 * Closeable releases the sockets. Each request snapshots the `cancellation` counter, and cancel()
 * bumps it, interrupts pending lookups and closes every socket in `active`, so steps that compare
 * generations stop. With a ConnectionRoute, a watcher polls it every 100 ms, and I/O errors are
 * reported as route loss where that applies.
 */
package com.zenretec.amazingfastbrowsing.download;

import com.zenretec.amazingfastbrowsing.net.ConnectionRoute;
import com.zenretec.amazingfastbrowsing.net.PerformanceTuning;
import com.zenretec.amazingfastbrowsing.net.PublicAddressPolicy;
import com.zenretec.amazingfastbrowsing.net.SharedRateBudget;
import com.zenretec.amazingfastbrowsing.net.TcpConnector;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

final class PinnedHttpsTransport implements SegmentedDownloader.Transport {
  /**
   * One resolver pool per workload, created once and shared by every instance; resolve() picks the
   * pool for this instance's workload.
   */
  private static final Map<PerformanceTuning.Workload, ThreadPoolExecutor> DNS = Map.of(
      PerformanceTuning.Workload.DOWNLOAD, PerformanceTuning.dnsExecutor("download-dns", 64, PerformanceTuning.Workload.DOWNLOAD),
      PerformanceTuning.Workload.UPLOAD, PerformanceTuning.dnsExecutor("upload-transfer-dns", 32, PerformanceTuning.Workload.UPLOAD),
      PerformanceTuning.Workload.BROWSING, PerformanceTuning.dnsExecutor("cast-dns", 32, PerformanceTuning.Workload.BROWSING)
  );
  /**
   * One daemon thread runs the route watchers of every instance, so a watcher never keeps the JVM
   * alive.
   */
  private static final ScheduledExecutorService ROUTE_WATCH =
      Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "download-route-watch");
        thread.setDaemon(true);
        return thread;
      });
  /**
   * Two daemon threads with an unbounded queue close TLS sockets for cancel(), so cancel() itself
   * does not wait on a TLS close.
   */
  private static final ThreadPoolExecutor TLS_CLOSE = new ThreadPoolExecutor(
      2, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
        Thread thread = new Thread(r, "transfer-tls-close");
        thread.setDaemon(true);
        return thread;
      });

  static {
    // Lets even the core threads exit after 30 idle seconds, so the pool holds no threads between
    // cancellations.
    TLS_CLOSE.allowCoreThreadTimeOut(true);
  }

  /**
   * Every raw or TLS socket still owned by an opening or open request; cancel() closes what is
   * here, and each request path removes its own sockets when it finishes.
   */
  private final Set<Socket> active = ConcurrentHashMap.newKeySet();
  /**
   * Pending DNS futures, kept so cancel() can interrupt lookups that resolve() is still waiting
   * on.
   */
  private final Set<Future<?>> lookups = ConcurrentHashMap.newKeySet();
  /**
   * Cancellation generation: a request snapshots it at start and treats any later change as a stop
   * signal, so one cancel() stops every request started before it without affecting later ones.
   */
  private final AtomicLong cancellation = new AtomicLong();
  /**
   * May be null; then DNS and socket creation use plain InetAddress and Socket, route checks are
   * skipped and no watcher runs.
   */
  private final ConnectionRoute.Provider routes;
  private final SSLSocketFactory tlsFactory;
  private final PerformanceTuning.Workload workload;

  PinnedHttpsTransport() {
    this((ConnectionRoute.Provider) null);
  }

  PinnedHttpsTransport(ConnectionRoute.Provider routes) {
    this(routes, PerformanceTuning.Workload.DOWNLOAD);
  }

  PinnedHttpsTransport(ConnectionRoute.Provider routes, PerformanceTuning.Workload workload) {
    this(routes, (SSLSocketFactory) SSLSocketFactory.getDefault(), workload);
  }

  /**
   * All other constructors end here; this factory creates the TLS layer of every connection this
   * instance opens.
   */
  PinnedHttpsTransport(ConnectionRoute.Provider routes, SSLSocketFactory factory,
                        PerformanceTuning.Workload workload) {
    this.routes = routes;
    this.tlsFactory = factory;
    this.workload = workload;
  }

  /**
   * Plain GET with no body, no rate budget and a check that never throws.
   */
  @Override
  public SegmentedDownloader.Response open(String uri, Map<String, String> headers) throws IOException {
    return request("GET", uri, headers, null, null, () -> {
    }, false);
  }

  /**
   * Same as the full overload with a deadline guard that never throws.
   */
  SegmentedDownloader.Response request(String method, String uri, Map<String, String> headers,
                                       byte[] body, SharedRateBudget limiter,
                                       SharedRateBudget.Check check, boolean blocksOnExhausted)
      throws IOException {
    return request(method, uri, headers, body, limiter, check, blocksOnExhausted, () -> {
    });
  }

  /**
   * Runs the exchange on the calling thread and returns once the response head is parsed; the body
   * is read later through the returned stream. A failure before return releases both sockets and
   * the watcher here; after return, the Response's Closeable owns them.
   */
  SegmentedDownloader.Response request(String method, String uri, Map<String, String> headers,
                                       byte[] body, SharedRateBudget limiter,
                                       SharedRateBudget.Check check, boolean blocksOnExhausted,
                                       SharedRateBudget.Check deadlineGuard)
      throws IOException {
    // Only the seven listed methods pass, and a body may hold at most 4 * 1024 * 1024 = 4,194,304
    // bytes; a null body is allowed for any method.
    if (!Set.of("GET", "POST", "PUT", "DELETE", "OPTIONS", "HEAD", "PATCH").contains(method)
        || (body != null && body.length > 4 * 1024 * 1024))
      throw new IOException("Invalid transfer request.");
    check.check();
    // Taken before any blocking step, so a cancel() during DNS, connect or write makes the
    // generations differ.
    long generation = cancellation.get();
    URI parsed = URI.create(SegmentedDownloader.validUrl(uri));
    String host = parsed.getHost();
    // URI.getHost keeps IPv6 literals in brackets, as in "[::1]"; DNS and TLS need the bare "::1",
    // and the Host header puts the brackets back.
    if (host.startsWith("[")) host = host.substring(1, host.length() - 1);
    ConnectionRoute route = routes == null ? null : routes.choose();
    if (route != null) route.checkAvailable();
    InetAddress[] addresses = resolve(host, route, generation, check);
    // A null or empty result, or more than 32 addresses, is treated as an unknown host.
    if (addresses == null || addresses.length == 0 || addresses.length > 32) throw new UnknownHostException(host);
    for (InetAddress address : addresses) {
      // Every resolved address must pass, not only the one later connected to, so one disallowed
      // address rejects the request.
      if (address == null || !PublicAddressPolicy.allows(address))
        throw new IOException("Download server resolves to a private or reserved address");
    }
    int port = parsed.getPort() == -1 ? 443 : parsed.getPort();
    Socket socket = connect(addresses, port, generation, route, check);
    SSLSocket tls = null;
    ScheduledFuture<?> watch = null;
    AtomicReference<ConnectionRoute.UnavailableException> routeLoss = new AtomicReference<>();
    // Started before the try so the catch can cancel it; null when there is no route.
    watch = watchRoute(socket, route, routeLoss);
    try {
      // A 10 second read timeout, set again on the TLS socket, makes a stalled handshake or
      // response read fail with SocketTimeoutException instead of blocking.
      socket.setSoTimeout(10_000);
      // autoClose is true, so closing the TLS socket also closes the raw one; the host passed here
      // is the name hostname verification checks.
      tls = (SSLSocket) tlsFactory.createSocket(socket, host, port, true);
      active.add(tls);
      SSLParameters parameters = tls.getSSLParameters();
      // With HTTPS identification, a certificate valid for a different name fails the handshake.
      parameters.setEndpointIdentificationAlgorithm("HTTPS");
      tls.setSSLParameters(parameters);
      tls.setSoTimeout(10_000);
      tls.startHandshake();
      String path = parsed.getRawPath();
      if (path == null || path.isEmpty()) path = "/";
      if (parsed.getRawQuery() != null) path += "?" + parsed.getRawQuery();
      // Host "::1" on port 8443 gives "[::1]:8443"; a plain name on port 443 is sent with no port.
      String hostHeader = host.indexOf(':') >= 0 ? "[" + host + "]" : host;
      if (port != 443) hostHeader += ":" + port;
      // Connection: close makes the server end the stream after one response, which lets a body
      // with no framing headers be read to end of stream.
      StringBuilder request = new StringBuilder(method).append(' ').append(path)
          .append(" HTTP/1.1\r\nHost: ").append(hostHeader)
          .append("\r\nConnection: close\r\nAccept: */*\r\n");
      for (Map.Entry<String, String> header : headers.entrySet()) {
        // Names must be letters, digits and hyphens; values must be non-empty and contain no
        // control bytes, so CR and LF cannot start extra header lines.
        if (!header.getKey().matches("[A-Za-z0-9-]+")
            || !header.getValue().matches("[\\x20-\\x7e\\x80-\\xff]+"))
          throw new IOException("Invalid download request header");
        request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
      }
      request.append("\r\n");
      // Last cancellation check before bytes reach the wire; after this a cancel is seen through
      // the closed socket.
      if (generation != cancellation.get() || Thread.currentThread().isInterrupted())
        throw new InterruptedIOException("Download connection stopped");
      if (route != null) route.checkAvailable();
      OutputStream out = tls.getOutputStream();
      // ISO-8859-1 turns each char 0–255 into one byte, matching the value check above. The
      // deadline guard runs only here, before the first header chunk.
      writeRequest(out, request.toString().getBytes(StandardCharsets.ISO_8859_1),
          route, limiter, check, blocksOnExhausted, deadlineGuard);
      // The body is metered the same way but without the deadline guard.
      if (body != null) writeRequest(out, body, route, limiter, check, blocksOnExhausted, null);
      out.flush();
      InputStream input = new BufferedInputStream(tls.getInputStream(), 8192);
      // For GET, header read failures go through classifyRecordFailure, so a failed record
      // surfaces as RangeRecordException.
      Parsed head = readHeaders(input, "GET".equals(method));
      // HEAD gets an empty body whatever the headers say.
      InputStream content = frame(input, head.status, head.headers, "HEAD".equals(method));
      // Wrapper order from the inside out is framing, route checks and accounting, record-failure
      // classification for GET, then the rate limiter, so the limiter is charged decoded body
      // bytes only.
      if (route != null) content = routedBody(content, route, generation, routeLoss);
      if ("GET".equals(method)) content = authenticatedRangeBody(content);
      if (limiter != null) {
        InputStream source = content;
        content = new FilterInputStream(source) {
          // Single-byte reads go through the bulk path so each byte is checked and charged.
          @Override public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
          }

          @Override public int read(byte[] target, int offset, int length) throws IOException {
            check.check();
            // At most 64 KiB per call; bytes are charged only after they arrive, and end of stream
            // charges nothing.
            int count = in.read(target, offset, Math.min(length, 64 * 1024));
            if (count > 0) limiter.acquireRequired(count, true, check);
            return count;
          }
        };
      }
      ScheduledFuture<?> routeWatch = watch;
      SSLSocket activeTls = tls;
      Socket activeSocket = socket;
      // Cancels the watcher, then closes TLS; the finally removes both sockets from active and
      // closes the raw socket even when the TLS close throws.
      Closeable close = () -> {
        if (routeWatch != null) routeWatch.cancel(false);
        try {
          activeTls.close();
        } catch (IOException error) {
          // For GET, a close failure caused by a failed record is reported as
          // RangeRecordException.
          throw "GET".equals(method) ? classifyRecordFailure(error) : error;
        } finally {
          active.remove(activeTls);
          active.remove(activeSocket);
          activeSocket.close();
        }
      };
      return new SegmentedDownloader.Response(head.status, head.headers, content, close);
    } catch (IOException | RuntimeException error) {
      if (watch != null) watch.cancel(false);
      if (tls != null) {
        active.remove(tls);
        try {
          tls.close();
        } catch (IOException ignored) {
        }
      }
      active.remove(socket);
      try {
        socket.close();
      } catch (IOException ignored) {
      }
      // routeLoss may hold a loss the watcher recorded while this thread was blocked.
      if (error instanceof IOException)
        throw routeFailure((IOException) error, route, generation, routeLoss.get());
      throw error;
    }
  }

  /**
   * Writes data in 8 KiB chunks, checking the caller and route before each one and waiting for
   * route and budget permits first; 20,000 bytes go out as 8,192, 8,192 and 3,616. required
   * selects acquireRequired over acquire. prepareData runs once, after the first chunk's permits
   * and just before its bytes are written.
   */
  private static void writeRequest(OutputStream output, byte[] data, ConnectionRoute route,
                                   SharedRateBudget budget, SharedRateBudget.Check check,
                                   boolean required, SharedRateBudget.Check prepareData)
      throws IOException {
    for (int offset = 0; offset < data.length; ) {
      check.check();
      if (route != null) route.checkAvailable();
      int chunk = Math.min(8 * 1024, data.length - offset);
      if (budget != null) {
        // The route permit is taken before the shared budget, and only when a budget is present.
        if (route != null) route.acquire(chunk, false, check);
        if (required) budget.acquireRequired(chunk, false, check);
        else budget.acquire(chunk, false, check);
      }
      // Placed after the permit waits, so the guard is checked at the moment of the first write
      // rather than at request start.
      if (offset == 0 && prepareData != null) {
        check.check();
        if (route != null) route.checkAvailable();
        prepareData.check();
      }
      output.write(data, offset, chunk);
      if (budget != null && route != null) route.recordTransfer(chunk, false);
      offset += chunk;
    }
  }

  @Override
  public void cancel() {
    cancellation.incrementAndGet();
    for (Future<?> lookup : lookups) lookup.cancel(true);
    for (Socket socket : active) if (!(socket instanceof SSLSocket)) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
    for (Socket socket : active) {
      // Only one caller's remove() succeeds, so concurrent cancel() calls queue each TLS socket at
      // most once.
      if (socket instanceof SSLSocket && active.remove(socket)) {
        TLS_CLOSE.execute(() -> {
          try {
            socket.close();
          } catch (IOException | RuntimeException ignored) {
          }
        });
      }
    }
  }

  /**
   * Runs the lookup on the workload's shared pool and polls it every 100 ms for up to 10 seconds,
   * so cancel(), an interrupt or the caller's check can end the wait between polls. A route
   * resolves the name itself; otherwise InetAddress.getAllByName does.
   */
  private InetAddress[] resolve(String host, ConnectionRoute route, long generation,
                                SharedRateBudget.Check check) throws IOException {
    ThreadPoolExecutor executor = DNS.get(workload);
    PerformanceTuning.tuneDnsExecutor(executor, workload);
    Future<InetAddress[]> lookup;
    try {
      lookup = executor.submit(() ->
          route == null ? InetAddress.getAllByName(host) : route.resolve(host));
      lookups.add(lookup);
    } catch (RejectedExecutionException error) {
      // A saturated pool rejects the task; the caller gets a retryable message instead of the
      // rejection.
      throw new IOException("The name resolver is busy. Try again later.");
    }
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    try {
      while (System.nanoTime() < deadline) {
        check.check();
        if (generation != cancellation.get() || Thread.currentThread().isInterrupted())
          throw new InterruptedIOException("Download lookup stopped.");
        try {
          return lookup.get(100, TimeUnit.MILLISECONDS);
        } catch (TimeoutException nextCheck) {
        } catch (ExecutionException error) {
          // Lookup I/O errors go through routeFailure so a lost route is reported as such; any
          // other cause becomes a generic lookup failure.
          Throwable cause = error.getCause();
          if (cause instanceof IOException) {
            throw routeFailure((IOException) cause, route, generation, null);
          }
          throw new IOException("Download lookup failed.");
        } catch (CancellationException error) {
          // Thrown when cancel() has cancelled this future.
          throw new InterruptedIOException("Download lookup stopped.");
        } catch (InterruptedException error) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("Download lookup stopped.");
        }
      }
      throw new SocketTimeoutException("Download name lookup timed out.");
    } finally {
      // Runs on every exit, including success, where cancelling a done future does nothing; purge
      // drops cancelled tasks from the pool's queue.
      lookup.cancel(true);
      lookups.remove(lookup);
      executor.purge();
    }
  }

  private Socket connect(InetAddress[] addresses, int port, long generation,
                         ConnectionRoute route, SharedRateBudget.Check check)
      throws IOException {
    // Each socket the connector creates is registered in active so cancel() can close it
    // mid-connect, and discarded ones are unregistered and closed. The last argument throws on
    // cancellation, interrupt, the caller's check or an unavailable route.
    return TcpConnector.connect(addresses, port, 10_000, 3_000, 4,
        workload, new TcpConnector.Sockets() {
          @Override public Socket create() throws IOException {
            Socket socket = route == null ? new Socket() : route.createSocket();
            active.add(socket);
            return socket;
          }

          @Override public void discard(Socket socket) {
            active.remove(socket);
            try {
              socket.close();
            } catch (IOException ignored) {
            }
          }
        }, () -> {
          check.check();
          if (generation != cancellation.get() || Thread.currentThread().isInterrupted())
            throw new InterruptedIOException("Download connection stopped");
          if (route != null) route.checkAvailable();
        });
  }

  /**
   * Polls the route every 100 ms, first after 100 ms. The first UnavailableException is kept and
   * the raw socket is closed, making any blocked read or write fail; routedBody and routeFailure
   * then report the stored loss instead of that socket error. Other IOExceptions from the probe
   * are ignored.
   */
  private ScheduledFuture<?> watchRoute(Socket measured, ConnectionRoute route,
                                        AtomicReference<ConnectionRoute.UnavailableException> loss) {
    if (route == null) return null;
    return ROUTE_WATCH.scheduleWithFixedDelay(() -> {
      try {
        route.checkAvailable();
      } catch (ConnectionRoute.UnavailableException error) {
        loss.compareAndSet(null, error);
        try {
          measured.close();
        } catch (IOException ignored) {
        }
      } catch (IOException ignored) {
      }
    }, 100, 100, TimeUnit.MILLISECONDS);
  }

  /**
   * Checks cancellation and the route before each read, records and charges received bytes to the
   * route, and maps read failures through routeFailure.
   */
  private InputStream routedBody(InputStream input, ConnectionRoute route, long generation,
                                 AtomicReference<ConnectionRoute.UnavailableException> loss) {
    return new FilterInputStream(input) {
      private void check() throws IOException {
        if (generation != cancellation.get() || Thread.currentThread().isInterrupted())
          throw new InterruptedIOException("Download connection stopped");
        route.checkAvailable();
      }

      @Override public int read() throws IOException {
        check();
        int value;
        try {
          value = in.read();
        } catch (IOException error) {
          throw PinnedHttpsTransport.this.routeFailure(error, route, generation, loss.get());
        }
        // End of stream may come from the watcher closing the socket, so a recorded loss wins over
        // a normal end; otherwise the route is checked once more before -1 is returned.
        if (value < 0) {
          if (loss.get() != null) throw loss.get();
          check();
        }
        if (value >= 0) {
          // The transfer is recorded before the permit wait, and the wait uses this stream's check
          // so a cancel ends it.
          route.recordTransfer(1, true);
          route.acquire(1, true, this::check);
        }
        return value;
      }

      @Override public int read(byte[] target, int offset, int length) throws IOException {
        check();
        int count;
        try {
          count = in.read(target, offset, Math.min(length, 64 * 1024));
        } catch (IOException error) {
          throw PinnedHttpsTransport.this.routeFailure(error, route, generation, loss.get());
        }
        if (count < 0) {
          if (loss.get() != null) throw loss.get();
          check();
        }
        if (count > 0) {
          route.recordTransfer(count, true);
          route.acquire(count, true, this::check);
        }
        return count;
      }
    };
  }

  /**
   * Wraps a BAD_DECRYPT failure in a RangeRecordException unless the cause chain
   * also holds a handshake, certificate, protocol or interrupt failure.
   */
  static IOException classifyRecordFailure(IOException error) {
    // Walks the whole cause chain: an SSLException whose message holds "bad_decrypt" matches after
    // upper-casing and, with no blocking cause, gives a RangeRecordException wrapping the
    // original. SocketTimeoutException is an InterruptedIOException but does not block the wrap.
    boolean malformedRecord = false;
    for (Throwable cause = error; cause != null; cause = cause.getCause()) {
      boolean badDecrypt = cause instanceof SSLException && cause.getMessage() != null
          && cause.getMessage().toUpperCase(Locale.ROOT).contains("BAD_DECRYPT");
      // An SSLProtocolException that itself carries BAD_DECRYPT does not stop the scan; any other
      // protocol exception does.
      if (cause instanceof SSLHandshakeException
          || cause instanceof SSLPeerUnverifiedException
          || (cause instanceof SSLProtocolException && !badDecrypt)
          || cause instanceof java.security.cert.CertificateException
          || (cause instanceof InterruptedIOException
          && !(cause instanceof SocketTimeoutException))) return error;
      if (badDecrypt) malformedRecord = true;
    }
    return malformedRecord ? new RangeRecordException(error) : error;
  }

  /** A TLS record that failed authentication. */
  static final class RangeRecordException extends SSLException {
    /**
     * classifyRecordFailure creates these with the original error as cause.
     */
    private RangeRecordException(IOException cause) {
      super("A TLS record failed authentication", cause);
    }
  }

  /**
   * Read failures come out of classifyRecordFailure; data and end of stream pass through
   * unchanged.
   */
  static InputStream authenticatedRangeBody(InputStream input) {
    return new FilterInputStream(input) {
      @Override public int read() throws IOException {
        try {
          return in.read();
        } catch (IOException error) {
          throw classifyRecordFailure(error);
        }
      }

      @Override public int read(byte[] target, int offset, int length) throws IOException {
        try {
          return in.read(target, offset, length);
        } catch (IOException error) {
          throw classifyRecordFailure(error);
        }
      }
    };
  }

  /**
   * Chooses the exception a caller sees. The original is kept with no route, after cancel or
   * interrupt, or for handshake, peer, protocol or certificate failures. A stored watcher loss
   * replaces SSL, socket, timeout and EOF errors, with the error added as suppressed. Otherwise
   * socket, timeout, EOF and unknown-host errors trigger one more route probe, and an unavailable
   * route is returned in their place.
   */
  private IOException routeFailure(IOException error, ConnectionRoute route, long generation,
                                   ConnectionRoute.UnavailableException loss) {
    if (route == null || generation != cancellation.get()
        || Thread.currentThread().isInterrupted()) return error;
    if (error instanceof SSLHandshakeException
        || error instanceof SSLPeerUnverifiedException
        || error instanceof SSLProtocolException) return error;
    // Certificate errors are found anywhere in the cause chain, not only at the top.
    for (Throwable cause = error; cause != null; cause = cause.getCause()) {
      if (cause instanceof java.security.cert.CertificateException) return error;
    }
    if (loss != null && (error instanceof SSLException
        || error instanceof SocketException
        || error instanceof SocketTimeoutException
        || error instanceof EOFException)) {
      // Throwable.addSuppressed rejects self-suppression, so the loss is not added to itself.
      if (error != loss) loss.addSuppressed(error);
      return loss;
    }
    if (error instanceof SSLException
        || error instanceof ConnectionRoute.UnavailableException
        || (!(error instanceof SocketException)
        && !(error instanceof SocketTimeoutException)
        && !(error instanceof EOFException)
        && !(error instanceof UnknownHostException))) return error;
    try {
      route.checkAvailable();
      return error;
    } catch (ConnectionRoute.UnavailableException unavailable) {
      unavailable.addSuppressed(error);
      return unavailable;
    } catch (IOException ignored) {
      return error;
    }
  }

  /**
   * Status code and lower-cased header map of a final response.
   */
  static final class Parsed {
    final int status;
    final java.util.Map<String, String> headers;
    Parsed(int status, java.util.Map<String, String> headers) {
      this.status = status;
      this.headers = headers;
    }
  }

  /**
   * Reads status and header lines until a response of 200 or higher, allowing up to six 1xx
   * responses before it and rejecting 101. One 20 second deadline and one 64 KiB header total
   * cover all of them, and each line is limited to 8192 bytes.
   */
  static Parsed readHeaders(InputStream input) throws IOException {
    long deadline = System.nanoTime() + 20_000_000_000L;
    int headerBytes = 0;
    for (int informational = 0; informational <= 6; ) {
      String status = line(input, 8192, deadline);
      headerBytes += status.length() + 2;
      if (!status.matches("HTTP/1\\.[01] [0-9]{3}(?: .*?)?"))
        throw new IOException("Invalid download HTTP response");
      // The pattern fixes the layout, so characters 9–11 are the code: "HTTP/1.1 204 No Content"
      // gives 204.
      int code = Integer.parseInt(status.substring(9, 12));
      java.util.Map<String, String> headers = new java.util.HashMap<>();
      while (true) {
        checkDeadline(deadline, "Download headers");
        String line = line(input, 8192, deadline);
        // The +2 counts the CRLF that line() strips.
        headerBytes += line.length() + 2;
        if (headerBytes > 64 * 1024)
          throw new IOException("Download response headers too large");
        if (line.isEmpty()) break;
        int separator = line.indexOf(':');
        // The name must be a non-empty token ending at the first colon, so "Host : x" fails on the
        // space; names are stored lower-cased.
        String name = separator < 1
            || !line.substring(0, separator).matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+") ? null :
            line.substring(0, separator).toLowerCase(Locale.ROOT);
        if (name == null) throw new IOException("Invalid download response header");
        String value = line.substring(separator + 1).trim();
        // Tabs are allowed in values; other control characters and DEL are rejected.
        for (int index = 0; index < value.length(); index++) {
          if ((value.charAt(index) < 0x20 && value.charAt(index) != '\t')
              || value.charAt(index) == 0x7f)
            throw new IOException("Invalid download response header value");
        }
        // A second copy of a header starting with upload- or tus-, or of a listed name, is
        // rejected; any other repeat keeps the last value.
        if (headers.containsKey(name) && (name.startsWith("upload-")
            || name.startsWith("tus-")
            || Set.of("content-length", "transfer-encoding", "content-range",
            "etag", "content-encoding", "location", "retry-after").contains(name)))
          throw new IOException("Ambiguous download response headers");
        headers.put(name, value);
      }
      // Headers of 1xx responses are dropped.
      if (code >= 200) return new Parsed(code, headers);
      if (code == 101) throw new IOException("Download protocol upgrade is unsupported");
      informational++;
    }
    throw new IOException("Too many informational download responses");
  }

  static Parsed readHeaders(InputStream input, boolean authenticatedRangeSource)
      throws IOException {
    try {
      return readHeaders(input);
    } catch (IOException error) {
      // When the flag is set, failures pass through classifyRecordFailure.
      throw authenticatedRangeSource ? classifyRecordFailure(error) : error;
    }
  }

  static InputStream frame(InputStream input, int status,
                           java.util.Map<String, String> headers) throws IOException {
    return frame(input, status, headers, false);
  }

  static InputStream frame(InputStream input, int status,
                           java.util.Map<String, String> headers,
                           boolean headResponse) throws IOException {
    // Both Transfer-Encoding and Content-Length is an error; then HEAD, 204 and 304 get an empty
    // stream, chunked coding comes next, then Content-Length, and with neither the raw input is
    // read until the server closes.
    String transferEncoding = headers.get("transfer-encoding");
    String declaredLength = headers.get("content-length");
    if (transferEncoding != null && declaredLength != null)
      throw new IOException("Ambiguous download transfer length");
    if (headResponse) {
      // HEAD has no body, but its framing headers are still checked so bad values fail as they
      // would for GET.
      if (declaredLength != null) try {
        // Only plain digits pass, so "+5" fails, and a value above Long.MAX_VALUE fails in
        // parseLong the same way.
        if (!declaredLength.matches("[0-9]+")) throw new NumberFormatException();
        Long.parseLong(declaredLength);
      } catch (NumberFormatException error) {
        throw new IOException("Invalid download content length", error);
      }
      // Only the single coding "chunked" is accepted, in any case; "gzip, chunked" fails.
      if (transferEncoding != null && !"chunked".equalsIgnoreCase(transferEncoding.trim()))
        throw new IOException("Unsupported download transfer encoding");
      return new java.io.ByteArrayInputStream(new byte[0]);
    }
    if (status == 204 || status == 304) return new java.io.ByteArrayInputStream(new byte[0]);
    if (transferEncoding != null) {
      if (!"chunked".equalsIgnoreCase(transferEncoding.trim()))
        throw new IOException("Unsupported download transfer encoding");
      return new Chunked(input);
    }
    if (declaredLength != null) {
      try {
        if (!declaredLength.matches("[0-9]+")) throw new NumberFormatException();
        return new Sized(input, Long.parseLong(declaredLength));
      } catch (NumberFormatException error) {
        throw new IOException("Invalid download content length", error);
      }
    }
    return input;
  }

  /**
   * Returns exactly the declared bytes, then -1; an early end of the underlying stream is an
   * EOFException rather than a short body. Length 10 read with a 64-byte buffer returns 10, then
   * -1; length 0 returns -1 at once.
   */
  private static final class Sized extends InputStream {
    private final InputStream input;
    private long remaining;

    Sized(InputStream input, long remaining) {
      this.input = input;
      this.remaining = remaining;
    }

    @Override public int read() throws IOException {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override public int read(byte[] target, int offset, int length) throws IOException {
      if (length == 0) return 0;
      if (remaining == 0) return -1;
      // The cast cannot overflow because the minimum is at most length, an int.
      int count = input.read(target, offset, (int) Math.min(length, remaining));
      if (count < 0) throw new EOFException("Download ended before Content-Length");
      remaining -= count;
      return count;
    }
  }

  /**
   * remaining counts bytes left in the current chunk; started means a chunk was already read, so
   * its trailing CRLF must be consumed before the next size line.
   */
  private static final class Chunked extends InputStream {
    private final InputStream input;
    private long remaining;
    private boolean started;
    private boolean ended;

    Chunked(InputStream input) {
      this.input = input;
    }

    @Override public int read() throws IOException {
      byte[] one = new byte[1];
      return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
    }

    @Override public int read(byte[] target, int offset, int length) throws IOException {
      if (length == 0) return 0;
      if (ended) return -1;
      if (remaining == 0) {
        // Limit 0 accepts only an immediate CRLF; any other byte makes the line too long.
        if (started && !line(input, 0).isEmpty())
          throw new IOException("Invalid download chunk terminator");
        started = true;
        String size = line(input, 8192);
        int extension = size.indexOf(';');
        // Chunk extensions after ';' are dropped.
        if (extension >= 0) size = size.substring(0, extension);
        // Sixteen hex digits pass the pattern, but a value above Long.MAX_VALUE such as
        // "FFFFFFFFFFFFFFFF" fails parseLong and is reported as too large.
        if (!size.matches("[0-9A-Fa-f]{1,16}"))
          throw new IOException("Invalid download chunk size");
        try {
          remaining = Long.parseLong(size, 16);
        } catch (NumberFormatException error) {
          throw new IOException("Download chunk is too large", error);
        }
        // A zero-size chunk ends the body: trailers are read to an empty line within 20 seconds
        // and 16 KiB, then this and every later read returns -1.
        if (remaining == 0) {
          long deadline = System.nanoTime() + 20_000_000_000L;
          int trailerBytes = 0;
          while (true) {
            String trailer = line(input, 8192, deadline);
            trailerBytes += trailer.length() + 2;
            if (trailerBytes > 16 * 1024)
              throw new IOException("Download trailers too large");
            if (trailer.isEmpty()) {
              ended = true;
              return -1;
            }
            if (!trailer.matches("[!#$%&'*+.^_`|~0-9A-Za-z-]+:.*"))
              throw new IOException("Invalid download trailer");
            String trailerName = trailer.substring(0, trailer.indexOf(':'))
                .toLowerCase(Locale.ROOT);
            // Trailers may not carry any of these listed headers.
            if (Set.of("content-length", "content-range", "etag", "content-encoding",
                "transfer-encoding").contains(trailerName))
              throw new IOException("Download metadata cannot change in trailers");
          }
        }
      }
      // Reads never cross a chunk boundary, so the call after a chunk is used up parses the next
      // size line.
      int count = input.read(target, offset, (int) Math.min(length, remaining));
      if (count < 0) throw new EOFException("Incomplete download chunk");
      remaining -= count;
      return count;
    }
  }

  static String line(InputStream input, int limit) throws IOException {
    // Each call gets a new 20 second deadline.
    return line(input, limit, System.nanoTime() + 20_000_000_000L);
  }

  /**
   * Returns the bytes before CRLF, decoded as ISO-8859-1. A bare LF, CR without LF, end of stream,
   * more than limit bytes, an interrupt or the deadline fails it; the deadline is checked between
   * bytes, so one blocked read() is not cut short.
   */
  private static String line(InputStream input, int limit, long deadline) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    while (bytes.size() <= limit) {
      checkDeadline(deadline, "Download HTTP line");
      int value = input.read();
      if (value < 0) throw new EOFException("Incomplete download HTTP headers");
      if (value == '\r') {
        if (input.read() != '\n') throw new IOException("Invalid download HTTP line ending");
        return bytes.toString(StandardCharsets.ISO_8859_1.name());
      }
      if (value == '\n') throw new IOException("Invalid download HTTP line ending");
      bytes.write(value);
    }
    throw new IOException("Download HTTP line too long");
  }

  private static void checkDeadline(long deadline, String operation) throws IOException {
    // The interrupt flag is read without clearing it and is reported before a timeout.
    if (Thread.currentThread().isInterrupted())
      throw new InterruptedIOException(operation + " interrupted");
    if (System.nanoTime() > deadline) throw new SocketTimeoutException(operation + " timed out");
  }
}
