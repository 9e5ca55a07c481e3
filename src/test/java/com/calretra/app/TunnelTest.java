/*
 * Checks the loopback CONNECT relay, the browser runtime's proxy config and network-change
 * logging, the DNS helper that sends wire-format queries to URL endpoints, and the splitting of a
 * TLS ClientHello. Relay tests point Host.tunnel at a local echo server. That way bytes written
 * after a 200 reply come back unchanged, and the tunnel's events are collected through the
 * listener passed in. The DNS and framing tests call static helpers directly with hand-built
 * bytes.
 */
package com.calretra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    /** Sends a request line through the tunnel and returns the socket with the reply's first line. */
    private static String connect(Socket client, String target) throws IOException {
        // Sends one CONNECT request with a matching Host header.
        client.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target
                + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        InputStream in = client.getInputStream();
        // Reads one byte at a time and checks for the blank line before each read, so no relayed
        // byte after the reply header is consumed; on early end of stream it returns whatever
        // first line arrived.
        for (int next; !reply.toString("US-ASCII").endsWith("\r\n\r\n") && (next = in.read()) != -1; ) {
            reply.write(next);
        }
        return reply.toString("US-ASCII").split("\r\n")[0];
    }

    private static ServerSocket echo() throws IOException {
        // Port 0 lets the system pick a free loopback port.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Accepts a single connection and echoes its bytes until the client closes; the daemon
        // flag keeps this thread from holding up the JVM.
        Thread thread = new Thread(() -> {
            try (Socket socket = server.accept()) {
                socket.getInputStream().transferTo(socket.getOutputStream());
            } catch (IOException ignored) { }
        });
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    public void relaysConnectToAllowedHostsAndRefusesOthers() throws Exception {
        try (ServerSocket server = echo(); AppTlsTunnel tunnel = Host.tunnel(server.getLocalPort(), (h, s, d) -> { });
             Socket client = new Socket("127.0.0.1", tunnel.port());
             Socket refused = new Socket("127.0.0.1", tunnel.port())) {
            // An allowed host gets 200, and the tunnel then relays to the echo server's port, so
            // the 12 bytes written come back.
            assertEquals("HTTP/1.1 200 Connection Established", connect(client, "api.lobby.example:443"));
            client.getOutputStream().write("hello, relay".getBytes(StandardCharsets.US_ASCII));
            byte[] echoed = client.getInputStream().readNBytes(12);
            assertEquals("hello, relay", new String(echoed, StandardCharsets.US_ASCII));
            // A host outside the allowed set is refused with 502 on a second connection to the
            // same tunnel.
            assertEquals("HTTP/1.1 502 Bad Gateway", connect(refused, "other.example:443"));
        }
    }

    @Test
    public void runtimeWritesProxyConfigAndNetworkChangeResetsTunnel() throws Exception {
        // Both fields are set to null before get, so this test's call builds the runtime and
        // registers the callback again.
        Host.set("runtime", null);
        Host.set("networkCallback", null);
        Context context = RuntimeEnvironment.getApplication();
        String path = BundledBrowserRuntime.get(context).getSettings().getConfigFilePath();
        String config = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        // The config must name the tunnel's port for TLS proxying and turn off falling back to a
        // direct connection.
        assertTrue(config.contains("network.proxy.ssl_port: " + BundledBrowserRuntime.proxyPort() + "\n"));
        assertTrue(config.contains("network.proxy.failover_direct: false"));
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network first = ShadowNetwork.newInstance(1), second = ShadowNetwork.newInstance(2);
        // Reporting network 1 and then network 2 to each registered callback must be logged as a
        // reset.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(first);
            callback.onAvailable(second);
        }
        assertTrue(ShadowLog.getLogsForTag("WliNetwork").stream()
                .anyMatch(log -> log.msg.equals("Network event=network-reset")));
    }

    @Test
    public void refusesBadTargetsAndAnswers503AtCapacity() throws Exception {
        List<String> events = new ArrayList<>();
        try (ServerSocket server = echo();
             AppTlsTunnel tunnel = Host.tunnel(server.getLocalPort(), (h, s, d) -> events.add(s))) {
            // A port other than 443, 443 written with a leading zero, a missing port and a literal
            // IP address are each refused with 502.
            for (String target : new String[] {"portal.example:8443", "portal.example:0443",
                    "portal.example", "203.0.113.99:443"}) {
                try (Socket client = new Socket("127.0.0.1", tunnel.port())) {
                    assertEquals(target, "HTTP/1.1 502 Bad Gateway", connect(client, target));
                }
            }
            List<Socket> held = new ArrayList<>();
            // Sixteen held connections fill the tunnel, so the seventeenth gets 503 and then end
            // of stream, which readAllBytes needs in order to return.
            for (int index = 0; index < 16; index++) held.add(new Socket("127.0.0.1", tunnel.port()));
            try (Socket extra = new Socket("127.0.0.1", tunnel.port())) {
                assertTrue(new String(extra.getInputStream().readAllBytes(), StandardCharsets.US_ASCII)
                        .startsWith("HTTP/1.1 503 Service Unavailable"));
            }
            for (Socket socket : held) socket.close();
            // The refusal also reaches the listener as its second argument.
            assertTrue(events.contains("capacity-rejected"));
        }
        // A relay label may start with a letter or digit but not with a hyphen.
        assertTrue(AppTlsTunnel.managedRelayName("a1-line.portal.example"));
        assertFalse(AppTlsTunnel.managedRelayName("-a-line.portal.example"));
        // Loopback is not public, while 2001:db8::1 is treated as public by publicAddress.
        assertFalse(AppTlsTunnel.publicAddress(InetAddress.getByName("127.0.0.1")));
        assertTrue(AppTlsTunnel.publicAddress(InetAddress.getByName("2001:db8::1")));
    }

    @Test
    public void secureDnsEncodesParsesCachesAndFallsBack() throws Exception {
        // Bytes 12 to 21 follow the 12-byte DNS header: labels a and bc with length prefixes, the
        // terminating 0, then type 1 (A) and class 1 (IN).
        assertArrayEquals(new byte[] {1, 'a', 2, 'b', 'c', 0, 0, 1, 0, 1},
                java.util.Arrays.copyOfRange(SecureDns.query("a.bc"), 12, 22));
        // Upper case, an empty label and a leading hyphen all fail, so callers must lower-case
        // names before building a query.
        for (String bad : new String[] {"A.bc", "a..bc", "-a.bc"}) {
            try {
                SecureDns.query(bad);
                fail(bad);
            } catch (IOException expected) { }
        }
        byte[] query = SecureDns.query("portal.example");
        // The built answer has TTL 0, and the expiry still lies no more than 5 seconds ahead.
        SecureDns.Answer answer = SecureDns.parse(Host.answer(query, 0), query);
        assertEquals(InetAddress.getByAddress(Host.ADDRESS), answer.addresses.get(0));
        assertTrue(answer.expires - System.currentTimeMillis() <= 5_000);
        byte[] wrongId = Host.answer(query, 60);
        // Changing the second ID byte makes the reply no longer match the query.
        wrongId[1] = 9;
        byte[] privateOnly = Host.answer(query, 60);
        // Puts 10 in the first of the trailing four bytes, which the name marks as leaving only a
        // private address.
        privateOnly[privateOnly.length - 4] = 10;
        // An 11-byte copy is shorter than the 12-byte header.
        for (byte[] bad : new byte[][] {wrongId, privateOnly, java.util.Arrays.copyOf(query, 11)}) {
            try {
                SecureDns.parse(bad, query);
                fail();
            } catch (IOException expected) { }
        }
        AtomicInteger calls = new AtomicInteger();
        SecureDns dns = new SecureDns((url, sent) -> {
            // The first endpoint call fails, so resolve has to move on and still return one
            // address.
            if (calls.incrementAndGet() == 1) throw new IOException("first endpoint down");
            return Host.answer(sent, 60);
        });
        assertEquals(1, dns.resolve("Portal.example").size());
        // The lower-case name hits the cache entry made for Portal.example, so the call count
        // stays at 2 until invalidate forces a third.
        dns.resolve("portal.example");
        assertEquals(2, calls.get());
        dns.invalidate();
        dns.resolve("portal.example");
        assertEquals(3, calls.get());
    }

    @Test
    public void framingSplitsClientHelloOnly() throws Exception {
        byte[] hello = new byte[205];
        // A handshake record (type 0x16, version 3.1) with length 200 whose body starts with
        // ClientHello type 1, making 205 bytes in all.
        hello[0] = 0x16; hello[1] = 3; hello[2] = 1; hello[3] = 0; hello[4] = (byte) 200; hello[5] = 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is 20 bytes longer than the input; the first header's low length byte is 4,
        // so the second header starts at 9 and its low length byte at 13 is 64.
        assertEquals(225, TlsClientHelloFraming.writeInitial(new ByteArrayInputStream(hello), out));
        byte[] framed = out.toByteArray();
        assertEquals(4, framed[4]);
        assertEquals(64, framed[4 + 5 + 4]);
        byte[] plain = "GET / HTTP/1.1".getBytes(StandardCharsets.US_ASCII);
        out.reset();
        // Data that is not a handshake record is passed on as it is, and only its first five bytes
        // are read.
        assertEquals(5, TlsClientHelloFraming.writeInitial(new ByteArrayInputStream(plain), out));
        assertArrayEquals(java.util.Arrays.copyOf(plain, 5), out.toByteArray());
        try {
            // Only 100 of the 205 bytes are available, so the short record fails.
            TlsClientHelloFraming.writeInitial(new ByteArrayInputStream(hello, 0, 100), out);
            fail();
        } catch (IOException expected) { }
    }
}
