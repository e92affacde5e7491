/*
 * Fetches from the releases origin for the bundle updater. open checks the scheme and URL prefix
 * and returns a connection that disables redirects and caching and sets timeouts; get calls open
 * once per attempt, reads a 200 body in 16 KiB chunks under a byte cap and retries I/O failures
 * after sleepBackoff. sleepQuietly is also used by callers outside retries.
 */
package com.vallavo.clinic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Native HTTP fetches restricted to the releases origin: no redirects, no caches, and bodies read
 * into memory under a cap.
 */
final class BundleNet {

  static final int CONNECT_TIMEOUT_MS = 15_000;
  static final int READ_TIMEOUT_MS = 30_000;
  static final long MAX_BACKOFF_MS = 5L * 60L * 1000L;

  private BundleNet() {}

  /**
   * Opens one URL under the origin rule. Anything outside the releases base is rejected before a
   * socket opens, and redirects are not followed, so a 3xx surfaces as a non-200 status.
   */
  static HttpURLConnection open(String url) throws IOException {
    URL target = new URL(url);
    boolean https = "https".equals(target.getProtocol());
    // Plain http only where the debug seam allows cleartext.
    boolean debugLocal = !https && DebugSeam.cleartextAllowed() && "http".equals(target.getProtocol());
    // The origin test is a plain string prefix match on the URL as given.
    if ((!https && !debugLocal) || !url.startsWith(DebugSeam.releasesBase())) {
      // Thrown before the retry loop catches anything: no backoff.
      throw new IOException("url outside the baked origin");
    }
    HttpURLConnection connection = (HttpURLConnection) target.openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
    connection.setReadTimeout(READ_TIMEOUT_MS);
    connection.setUseCaches(false);
    return connection;
  }

  /**
   * GETs a body into memory, at most maxBytes, retrying I/O failures with backoff up to attempts
   * times.
   */
  static byte[] get(String url, int maxBytes, int attempts) throws IOException {
    IOException lastError = null;
    for (int attempt = 0; attempt < attempts; attempt++) {
      if (attempt > 0) sleepBackoff(attempt);
      HttpURLConnection connection = open(url);
      try {
        int status = connection.getResponseCode();
        // Any non-200 status, including an unfollowed redirect, fails this attempt and is retried
        // like a network error.
        if (status != 200) throw new IOException("http " + status);
        try (InputStream in = connection.getInputStream()) {
          ByteArrayOutputStream buffer = new ByteArrayOutputStream();
          byte[] chunk = new byte[16384];
          // read returns -1 at end of stream, which ends the loop.
          for (int got; (got = in.read(chunk)) > 0; ) {
            // The cap is checked before writing, so a body of exactly maxBytes passes and one more
            // byte fails the attempt.
            if (buffer.size() + got > maxBytes) throw new IOException("over cap");
            buffer.write(chunk, 0, got);
          }
          return buffer.toByteArray();
        }
      } catch (IOException attemptFailed) {
        lastError = attemptFailed;
      } finally {
        connection.disconnect();
      }
    }
    // With zero or negative attempts the loop never runs and a "no attempt" error is thrown.
    throw (lastError == null ? new IOException("no attempt") : lastError);
  }

  /** Jittered exponential backoff, at most five minutes in total. */
  static void sleepBackoff(int attempt) {
    // Attempt 1 gives a ceiling of 4000 ms, so a sleep of 2000 to 4000 ms; attempt 8 gives 512000,
    // capped at 300000, so 150000 to 300000 ms.
    long ceiling = Math.min(MAX_BACKOFF_MS, 2_000L << Math.min(attempt, 8));
    long floor = ceiling / 2L;
    // nextLong excludes its bound, so jitter ranges from zero to floor inclusive.
    long jitter = ThreadLocalRandom.current().nextLong(1L + floor);
    sleepQuietly(floor + jitter);
  }

  static void sleepQuietly(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException awakened) {
      // Restores the interrupt flag, so the sleep ends early and the caller's next blocking call
      // can see the interrupt.
      Thread.currentThread().interrupt();
    }
  }
}
