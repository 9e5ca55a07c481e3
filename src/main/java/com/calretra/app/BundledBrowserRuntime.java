/*
 * Lazily builds one process-wide GeckoView runtime whose traffic goes through a local
 * AppTlsTunnel, and tells that tunnel when the default network changes. get writes a proxy
 * preference file naming the tunnel's loopback port before it creates the runtime, so the runtime
 * never starts without the proxy. The static fields are guarded by the class lock in the
 * synchronized methods.
 */
package com.calretra.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;

final class BundledBrowserRuntime {
    private static GeckoRuntime runtime;
    private static AppTlsTunnel tunnel;
    private static ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Starts at -5000 so the first event logs at once: elapsedRealtime is never negative, so now
     * minus -5000 already reaches the 5000 ms window.
     */
    private static final AtomicLong resetLogAt = new AtomicLong(-5_000L);
    private static final AtomicLong capacityLogAt = new AtomicLong(-5_000L);

    private BundledBrowserRuntime() {
    }

    static synchronized int proxyPort() {
        // 0 means that no tunnel has been created yet or that creation failed.
        return tunnel == null ? 0 : tunnel.port();
    }

    static synchronized void refreshStartupDns() {
        if (tunnel != null) tunnel.refreshStartupDns();
    }

    static synchronized GeckoRuntime get(Context context) throws IOException {
        if (runtime != null) return runtime;
        Context app = context.getApplicationContext();
        AppTlsTunnel activeTunnel = new AppTlsTunnel(
                new SecureDns(),
                BundledBrowserRuntime::networkEvent,
                true, true);
        try {
        // Rewritten on every creation so the port matches the tunnel just opened; failover_direct
        // false stops the browser from connecting directly when the proxy fails.
        File config = new File(app.getFilesDir(), "browser-network.yaml");
        // Route all browser traffic through the local tunnel.
        String value = "prefs:\n"
                + "  network.proxy.type: 1\n"
                + "  network.proxy.ssl: '127.0.0.1'\n"
                + "  network.proxy.ssl_port: " + activeTunnel.port() + "\n"
                + "  network.proxy.http: '127.0.0.1'\n"
                + "  network.proxy.http_port: " + activeTunnel.port() + "\n"
                + "  network.proxy.no_proxies_on: 'localhost,127.0.0.1'\n"
                + "  network.proxy.failover_direct: false\n"
                + "  toolkit.telemetry.enabled: false\n"
                + "  datareporting.healthreport.uploadEnabled: false\n";
        try (FileOutputStream out = new FileOutputStream(config)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        }
        runtime = GeckoRuntime.create(app, new GeckoRuntimeSettings.Builder()
                .configFilePath(config.getAbsolutePath())
                .javaScriptEnabled(true).remoteDebuggingEnabled(false)
                .consoleOutput(false).aboutConfigEnabled(false)
                .automaticFontSizeAdjustment(false)
                .preferredColorScheme(GeckoRuntimeSettings.COLOR_SCHEME_LIGHT)
                .build());
        // The tunnel is published only after the runtime exists, so a failed attempt leaves both
        // fields null and the next call starts again from scratch.
        tunnel = activeTunnel;
        observeDefaultNetwork(app, activeTunnel);
        return runtime;
        } catch (IOException | RuntimeException error) {
            // Closes the tunnel opened for this attempt so its port is not left open when writing
            // the file or creating the runtime fails.
            activeTunnel.close();
            tunnel = null;
            throw error;
        }
    }

    private static void networkEvent(String target, String event, String detail) {
        AtomicLong lastLog = "network-reset".equals(event) ? resetLogAt
                : "capacity-rejected".equals(event) ? capacityLogAt : null;
        if (lastLog != null) {
            long now = SystemClock.elapsedRealtime();
            long previous = lastLog.get();
            // compareAndSet lets only one concurrent caller claim a window, and a caller that
            // loses the race skips logging. Only the event name is logged, never target or detail.
            if (now - previous >= 5_000L && lastLog.compareAndSet(previous, now)) {
                Log.i("WliNetwork", "Network event=" + event);
            }
        }
    }

    private static void observeDefaultNetwork(Context context,
            final AppTlsTunnel activeTunnel) {
        try {
            ConnectivityManager manager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The non-null check keeps the callback to a single registration even if this method
            // is reached again.
            if (manager == null || networkCallback != null) return;
            ConnectivityManager.NetworkCallback callback =
                    new ConnectivityManager.NetworkCallback() {
                private boolean observed;
                private Network current;

                @Override
                public void onAvailable(Network network) {
                    boolean changed;
                    synchronized (this) {
                        // The first onAvailable only records the network, and later calls notify
                        // the tunnel only when the network differs. With A then B available, then
                        // A lost, then B lost, networkChanged runs only for B's arrival and B's
                        // loss.
                        changed = observed && !Objects.equals(current, network);
                        observed = true;
                        current = network;
                    }
                    // Called outside the synchronized block, so a slow tunnel reset does not hold
                    // the callback's monitor.
                    if (changed) activeTunnel.networkChanged();
                }

                @Override
                public void onLost(Network network) {
                    boolean changed;
                    synchronized (this) {
                        changed = observed && Objects.equals(current, network);
                        if (changed) current = null;
                    }
                    if (changed) activeTunnel.networkChanged();
                }
            };
            // Registered once for the process and never unregistered.
            manager.registerDefaultNetworkCallback(callback);
            networkCallback = callback;
        } catch (RuntimeException error) {
            // A registration failure is only logged; the runtime keeps working without
            // network-change recovery.
            Log.w("WliNetwork", "Network recovery listener unavailable: "
                    + error.getClass().getSimpleName());
        }
    }
}
