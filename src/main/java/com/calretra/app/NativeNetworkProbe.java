package com.calretra.app;

import android.util.Log;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class NativeNetworkProbe {
    // Logs the outcome of HTTPS requests sent through the local proxy on the given port.
    static void run(int proxyPort) {
        Thread probe = new Thread(() -> {
            String[] urls = {"https://www.portal.example/", "https://games.example/app/"};
            for (String address : urls) {
                // Stays "unknown" if URL parsing fails, so the warning always names a host.
                String host = "unknown";
                HttpsURLConnection connection = null;
                try {
                    URL url = new URL(address);
                    host = url.getHost();
                    connection = (HttpsURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress("127.0.0.1", proxyPort)));
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    // Redirects are not followed, so a 301 is logged as 301 instead of the
                    // target's status.
                    connection.setInstanceFollowRedirects(false);
                    // Getting the status connects and completes the TLS handshake, so
                    // getCipherSuite can report the suite on the next line.
                    int status = connection.getResponseCode();
                    Log.i("AppNetwork", "Native HTTPS host=" + host
                            + " status=" + status + " cipher=" + connection.getCipherSuite());
                    if (status == 200) {
                        try (InputStream stream = connection.getInputStream()) {
                            // Reads at most one 1 KiB buffer of the body and discards it.
                            stream.read(new byte[1024]);
                        }
                    }
                } catch (Exception failure) {
                    // A failure is logged and the loop goes on to the next URL.
                    Log.w("AppNetwork", "Native HTTPS host=" + host
                            + " failure=" + failure.getClass().getSimpleName()
                            + " cause="
                            + (failure.getCause() == null ? "none"
                            : failure.getCause().getClass().getSimpleName())
                            + " message=" + String.valueOf(failure.getMessage())
                                    .replaceAll("[\\r\\n]", " "));
                } finally {
                    // Runs on success and failure alike, releasing each connection before the next
                    // URL.
                    if (connection != null) connection.disconnect();
                }
            }
        }, "Diagnostic native TLS probe");
        // A daemon thread does not keep the process alive if it is still waiting on a timeout.
        probe.setDaemon(true);
        probe.start();
    }
}
