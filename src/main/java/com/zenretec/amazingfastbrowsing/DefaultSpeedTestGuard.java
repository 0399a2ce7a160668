package com.zenretec.amazingfastbrowsing;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;

import com.zenretec.amazingfastbrowsing.net.SpeedProbe;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

/** Rejects a measurement when Android reports any default-network change. */
final class DefaultSpeedTestGuard implements AutoCloseable {
  interface Backend {
    Network active();

    void observe(ConnectivityManager.NetworkCallback callback);

    void release(ConnectivityManager.NetworkCallback callback);
  }

  final Network network;
  final String networkId;
  private final Backend backend;
  private final AtomicBoolean invalid = new AtomicBoolean();
  private boolean closed;

  private final ConnectivityManager.NetworkCallback callback =
      new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network available) {
          // A default-network callback reports the current default right after registration. An
          // identical network leaves the guard valid, and any other default means traffic may have
          // moved.
          if (!available.equals(network)) invalid.set(true);
        }

        @Override
        public void onLost(Network lost) {
          if (lost.equals(network)) invalid.set(true);
        }
      };

  /**
   * Callbacks are posted to the main thread. The invalid flag is atomic, so worker threads see a
   * change.
   */
  DefaultSpeedTestGuard(Activity activity) throws IOException {
    this(
        new Backend() {
          private final ConnectivityManager manager =
              activity.getSystemService(ConnectivityManager.class);

          @Override
          public Network active() {
            return manager.getActiveNetwork();
          }

          @Override
          public void observe(ConnectivityManager.NetworkCallback value) {
            manager.registerDefaultNetworkCallback(value, new Handler(Looper.getMainLooper()));
          }

          @Override
          public void release(ConnectivityManager.NetworkCallback value) {
            manager.unregisterNetworkCallback(value);
          }
        });
  }

  /**
   * Captures the default network once. Every later check compares against it.
   */
  DefaultSpeedTestGuard(Backend manager) throws IOException {
    backend = manager;
    network = backend.active();
    if (network == null) throw new IOException("No active connection");
    networkId = network.toString();
    try {
      backend.observe(callback);
      // Checks again after registering. A switch between reading the active network and observing
      // it is caught here.
      checkAvailable();
    } catch (Exception error) {
      // Releases the callback even when registration failed. close swallows the runtime error
      // unregistering throws in that case.
      close();
      throw new IOException("Connection could not be observed", error);
    }
  }

  void checkAvailable() throws IOException {
    if (closed || invalid.get() || !network.equals(backend.active())) {
      throw new IOException("Network changed · test again");
    }
  }

  SpeedProbe.ConnectionFactory factory() {
    return new SpeedProbe.ConnectionFactory() {
      @Override
      public HttpsURLConnection open(URL url) throws IOException {
        // Checks before and after opening. A connection is only handed out while its network is
        // still the default. NO_PROXY keeps the request direct on that network.
        checkAvailable();
        HttpsURLConnection connection =
            (HttpsURLConnection) network.openConnection(url, Proxy.NO_PROXY);
        checkAvailable();
        return connection;
      }

      @Override
      public void checkAvailable() throws IOException {
        DefaultSpeedTestGuard.this.checkAvailable();
      }
    };
  }

  @Override
  public void close() {
    if (!closed) {
      closed = true;
      // Also sets the atomic flag, so a check on another thread fails after close.
      invalid.set(true);
      try {
        backend.release(callback);
      } catch (RuntimeException ignored) {
      }
    }
  }
}
