/*
 * Decides once per process which web bundle a start serves and keeps that choice, plus the bridge
 * lockdown state, in static fields shared by every caller. beforeBridge asks BundleManager to
 * decide and apply a boot, stores the served directory, bundle id and ServeGuard, and pins the
 * result for Capacitor; serverPath reports the same choice. afterBridge then runs for each bridge:
 * it verifies plugins, JavaScript interfaces and service workers, falls back to the baked assets
 * if any check fails, and installs a CspWebViewClient with the current guard. Later events (a
 * guard tamper report, renderer loss, markReady) read or clear these fields, mostly under the
 * class lock, and dropToBaked reaches the live WebView through the bridge stored by attach.
 */
package com.vallavo.clinic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;
import com.getcapacitor.PluginHandle;
import com.getcapacitor.ServerPath;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;

/** Per-launch boot state: which bundle this start serves and how the bridge is locked down. */
final class BootSlot {

  private static final String TAG = "VallavoBoot";

  /** Capacitor's own preferences file and server-path key. */
  static final String CAP_PREFS = "CapWebViewSettings";

  static final String CAP_SERVER_PATH = "serverBasePath";

  /** JavaScript interfaces removed from every bridge. */
  static final String[] FORBIDDEN_JS_INTERFACES = {
    "CapacitorCookiesAndroidInterface",
    "CapacitorHttpAndroidInterface",
  };

  /**
   * Written by afterBridge and read by dropToBaked, which clears this client's guard so it stops
   * enforcing after a revert.
   */
  private static volatile CspWebViewClient client;

  /**
   * Decides once per process which bundle this start serves, then pins the result for Capacitor.
   */
  static synchronized void beforeBridge(Activity source) {
    // decided is set before any work, so a later call, even after a failed decision, skips
    // straight to pin with whatever state is stored.
    if (!decided) {
      decided = true;
      try {
        readVersion(source);
        DebugSeam.load(source);
        manager =
            new BundleManager(
                source.getDir("snk_bundles", Context.MODE_PRIVATE),
                BundleManager.loadKeys(DebugSeam.keys()),
                new BundleManager.Shell(versionCode, 1, bakedBundleSeq(source)));
        // One-element array used as an out-parameter for gatherBootFacts; if it stays null,
        // applyBoot gets a new State instead.
        BundleManager.State[] state = new BundleManager.State[1];
        BundleManager.BootDecision decision =
            BundleManager.decideBoot(manager.gatherBootFacts(System.currentTimeMillis() / 1000L, state));
        File served =
            manager.applyBoot(decision, state[0] == null ? new BundleManager.State() : state[0]);
        bootReason = decision.reason;
        // A null directory means the decision serves the baked bundle, so the id, directory and
        // guard keep their defaults.
        if (served != null) {
          BundleManager.Manifest manifest = manager.loadStoredManifest(decision.target);
          // Copies the manager into a local so the tamper callback captures this instance rather
          // than the mutable static field.
          BundleManager owner = manager;
          guard =
              new ServeGuard(
                  decision.target, served, manifest, (id, reason) -> onTamper(owner, id, reason));
          runningBundleId = decision.target;
          servedDir = served;
        }
      } catch (Throwable failure) {
        // Any failure serves the baked bundle. Errors are caught too, so decided is never left true
        // without a consistent state.
        Log.w(TAG, "boot decision failed; serving the baked bundle", failure);
        runningBundleId = null;
        servedDir = null;
        guard = null;
        bootReason = "exception";
      }
    }
    // Runs on every call, not only the first, so each activity start rewrites Capacitor's stored
    // path from the current servedDir.
    pin(source, servedDir);
  }

  /**
   * Persists the served directory as Capacitor's server base path; the baked bundle clears it. A
   * refused write is retried once, then logged.
   */
  static void pin(Context source, File served) {
    SharedPreferences storage = source.getSharedPreferences(CAP_PREFS, Context.MODE_PRIVATE);
    String value = served == null ? "" : served.getAbsolutePath();
    // The second commit is attempted only when the first returns false; success on either returns
    // early.
    if (storage.edit().putString(CAP_SERVER_PATH, value).commit()
        || storage.edit().putString(CAP_SERVER_PATH, value).commit()) {
      return;
    }
    Log.e(TAG, "could not persist the boot pin; the explicit ServerPath still decides this start");
  }

  /** The explicit per-start path. */
  static synchronized ServerPath serverPath() {
    // With no served directory, Capacitor loads the APK's "public" assets; otherwise it loads from
    // the absolute path of the served directory.
    return servedDir == null ? new ServerPath(ServerPath.PathType.ASSET_PATH, "public") : new ServerPath(ServerPath.PathType.BASE_PATH, servedDir.getAbsolutePath());
  }

  /**
   * Per bridge generation: checks the locked plugins, removes the forbidden JavaScript interfaces,
   * locks service workers and installs a fresh client.
   */
  static synchronized void afterBridge(Bridge bridge) {
    if (bridge == null) return;
    // Attached before any check, so a later tamper or lockdown revert can reach this bridge.
    attach(bridge);
    boolean locked = true;
    // Each entry is a name and a class; the non-short-circuit &= runs every check, and any missing
    // or mismatched plugin makes locked false.
    for (Object[] plugin : LOCKED_PLUGINS) {
      locked &= isPlugin(bridge, (String) plugin[0], (Class<?>) plugin[1]);
    }
    try {
      for (String name : FORBIDDEN_JS_INTERFACES) {
        bridge.getWebView().removeJavascriptInterface(name);
      }
    } catch (RuntimeException cannotRemove) {
      locked = false;
    }
    locked &= lockServiceWorkers();
    BundleManager current = manager;
    // recordLockdown receives true when the lockdown failed.
    if (current != null) current.recordLockdown(!locked);
    if (!locked) {
      // An incompletely locked bridge must not serve an OTA bundle.
      Log.e(TAG, "plugin lockdown failed; refusing to show the app this run");
      // A rollback is recorded only when an OTA bundle was actually running.
      if (current != null && runningBundleId != null) {
        current.recordRollback("lockdown_failed");
      }
      synchronized (BootSlot.class) {
        runningBundleId = null;
        servedDir = null;
        guard = null;
        bootReason = "lockdown_failed";
      }
    }
    // guard is read after the failure branch may have cleared it, so a failed lockdown yields a
    // client with no guard and the failure flag set.
    CspWebViewClient fresh = new CspWebViewClient(bridge, guard, !locked);
    client = fresh;
    bridge.setWebViewClient(fresh);
    // Cleanup, then a delayed native index check, on a low-priority background thread.
    if (current != null) {
      // Cleanup runs first, then a 30-second wait, then the index check, all off the UI thread;
      // the manager is captured as it was at this call.
      Thread sweep = new Thread(() -> {
        current.cleanup(null);
        BundleNet.sleepQuietly(BundleManager.NATIVE_CHECK_DELAY_MS);
        nativeIndexCheck(current, System.currentTimeMillis() / 1000L);
      }, "snk-bundle-boot");
      sweep.setPriority(Thread.MIN_PRIORITY);
      sweep.start();
    }
  }

  /** Plugin names and the classes that must be registered under them. */
  static final Object[][] LOCKED_PLUGINS = {
    {"WebView", LockedWebViewPlugin.class},
    {"Preferences", LockedPreferencesPlugin.class},
    {"Filesystem", ExportsFilesystemPlugin.class},
    {"CapacitorHttp", LockedCapacitorHttpPlugin.class},
    {"CapacitorCookies", LockedCapacitorCookiesPlugin.class},
  };

  /**
   * Answers every service worker request with 403 and blocks file, content and network access
   * for workers. Returns false when this cannot be applied.
   */
  static boolean lockServiceWorkers() {
    try {
      ServiceWorkerController controller = ServiceWorkerController.getInstance();
      controller.setServiceWorkerClient(
          new ServiceWorkerClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebResourceRequest request) {
              // Every worker request gets an empty 403 body marked no-store, so no worker script
              // can load.
              return new WebResourceResponse(
                  "text/plain",
                  "utf-8",
                  403,
                  "Forbidden",
                  Collections.singletonMap("Cache-Control", "no-store"),
                  new ByteArrayInputStream(new byte[0]));
            }
          });
      ServiceWorkerWebSettings settings = controller.getServiceWorkerWebSettings();
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setBlockNetworkLoads(true);
      return true;
    } catch (RuntimeException unavailable) {
      return false;
    }
  }

  private static boolean isPlugin(Bridge bridge, String service, Class<?> pluginClass) {
    try {
      PluginHandle handle = bridge.getPlugin(service);
      // Compares classes by identity, so a subclass registered under the name does not pass.
      return handle != null && handle.getPluginClass() == pluginClass;
    } catch (RuntimeException unavailable) {
      return false;
    }
  }

  /**
   * When due, fetches the signed release index from Java and hands it to the manager. A rejection
   * that is not restrict-only is recorded as an error.
   */
  static void nativeIndexCheck(BundleManager atBoot, long now) {
    // Whether a check is due depends on whether the manager has any verification keys.
    if (!BundleManager.nativeCheckDue(atBoot.keys.isEmpty())) return;
    // The check time is recorded before the fetch, so a failed or skipped fetch still counts as a
    // check.
    atBoot.recordNativeCheck(now);
    try {
      byte[] body =
          BundleNet.get(DebugSeam.releasesBase() + "bundles/index.signed.json",
              BundleManager.INDEX_ENVELOPE_CAP, 2);
      BundleManager.Verdict verdict = atBoot.acceptIndex(body, now);
      // Accepted indexes and restrict-only rejections leave no error record.
      if ("reject".equals(verdict.verdict) && !verdict.restrictOnly) {
        atBoot.recordError("index_" + verdict.reason);
      }
    } catch (IOException | RuntimeException skipped) {
      Log.i(TAG, "native index check skipped: " + skipped.getClass().getSimpleName());
    }
  }

  /** Called by the guard when a served file fails its hash: marks the bundle bad and reverts. */
  private static void onTamper(BundleManager owner, String bundleId, String reason) {
    Log.e(
        TAG,
        "OTA bundle "
            + bundleId
            + " failed its per-request hash; marked bad, reverting to baked");
    // The bundle is marked bad before the revert, so the revert itself needs no bundle id.
    owner.markBad(bundleId, "tamper");
    onTamperObserved();
  }

  /** Reverts this start to the baked bundle without marking any bundle bad. */
  static void onTamperObserved() {
    // bridgeRef stays null until attach runs, in which case nothing is switched.
    Bridge current = bridgeRef;
    if (current != null) dropToBaked(current, "tamper");
  }

  private static volatile Bridge bridgeRef;

  private static boolean decided;
  private static BundleManager manager;

  /** No guard means the baked bundle serves. */
  private static ServeGuard guard;

  private static String runningBundleId;
  private static File servedDir;
  private static volatile boolean ready;
  private static String bootReason = "not_run";
  private static int versionCode = -1;
  private static String versionName = "";

  /** Sets the bridge used by later rollbacks. */
  static void attach(Bridge activeBridge) {
    bridgeRef = activeBridge;
  }

  /**
   * Clears the guard and, if an OTA bundle is running, switches the WebView back to the baked
   * assets.
   */
  private static void dropToBaked(Bridge bridge, String reason) {
    synchronized (BootSlot.class) {
      // The guard is cleared on the client even when the baked bundle is already serving.
      guard = null;
      CspWebViewClient activeClient = client;
      if (activeClient != null) activeClient.clearGuard();
      if (runningBundleId == null) return;
      runningBundleId = null;
      servedDir = null;
      bootReason = reason;
    }
    try {
      // Posted to the WebView's thread so the asset path changes there.
      bridge.getWebView().post(() -> bridge.setServerAssetPath("public"));
    } catch (RuntimeException unavailable) {
      // No WebView to switch.
    }
  }

  /** Marks the running bundle bad when the renderer dies under the conditions below. */
  static void onRendererGone() {
    String bundle;
    BundleManager current;
    synchronized (BootSlot.class) {
      bundle = runningBundleId;
      current = manager;
    }
    // ready is volatile and read outside the lock; only a bundle id captured under the lock is
    // blamed.
    if (rendererLossBlamesBundle(bundle, ready, current != null, BgSync.running)) {
      current.markBad(bundle, "renderer_gone");
    }
  }

  /**
   * A renderer loss blames an OTA bundle only before it reported ready and while no background
   * sync is running.
   */
  static boolean rendererLossBlamesBundle(String bundle, boolean bundleReady, boolean hasManager, boolean backgroundSyncRunning) {
    // For example, a loss with bundle "b7", not ready, a manager present and no sync running
    // returns true; the same loss after markReady returns false.
    return bundle != null && !bundleReady && hasManager && !backgroundSyncRunning;
  }

  /** Snapshot of the serving state for the background sync. */
  static synchronized Object[] servingForBackground() {
    // decided is boxed to Boolean; the caller must cast each slot by position.
    return new Object[] {decided, servedDir, guard, runningBundleId};
  }

  static synchronized BundleManager manager() {
    return manager;
  }

  static synchronized String runningBundleId() {
    return runningBundleId;
  }

  static synchronized String bootReason() {
    return bootReason;
  }

  static int versionCode() {
    return versionCode;
  }

  static String versionName() {
    return versionName;
  }

  static String markReady() throws IOException {
    String bundle;
    BundleManager current;
    synchronized (BootSlot.class) {
      bundle = runningBundleId;
      current = manager;
      // ready is set even when the baked bundle serves, in which case bundle is null and is passed
      // through as is.
      ready = true;
    }
    if (current != null) current.markReady(bundle);
    return bundle;
  }

  /** Sequence number of the bundle baked into this build. */
  static long bakedBundleSeq(Context context) {
    // A missing or non-numeric resource throws NumberFormatException, which beforeBridge catches
    // and turns into a baked start.
    return Long.parseLong(context.getString(R.string.vallavo_baked_bundle_seq).trim());
  }

  private static void readVersion(Context context) throws Exception {
    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    // getLongVersionCode is used on API 28 and later and narrowed to int; older releases read the
    // int field directly.
    versionCode = (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode);
    versionName = info.versionName == null ? "" : info.versionName;
  }

  private BootSlot() {}
}
