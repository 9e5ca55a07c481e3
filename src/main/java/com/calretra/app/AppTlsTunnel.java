package com.calretra.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

final class AppTlsTunnel implements AutoCloseable {
    /**
     * Seam for opening the upstream TCP connection; the default constructor chain passes
     * Socket.connect, and serve calls it with a 4000 ms timeout.
     */
    interface Connector {
        void connect(Socket socket, InetSocketAddress address, int timeoutMs) throws IOException;
    }

    /**
     * Lowercase names and literal addresses treated as protected; serve lowercases the CONNECT
     * target before the lookup, so "Portal.Example:443" still matches.
     */
    static final Set<String> HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "portal.example","www.portal.example","ht.portal.example","arcade.example","www.arcade.example","mirror.example","www.mirror.example","cn2-cf.portal.example","origin-cf.portal.example","cn2-direct.portal.example","cn2-2-direct.portal.example","203.0.113.10","203.0.113.11","203.0.113.12","203.0.113.13","203.0.113.14","cn2-3-direct.portal.example",
            "m.lobby.example","static.lobby.example","api.lobby.example","public.lobby.example")));
    /**
     * Full-string match of one label of 1 to 58 letters, digits or hyphens, not starting or ending
     * with a hyphen, followed by "-line.portal.example"; "ab-1-line.portal.example" matches, while
     * "x.y-line.portal.example" fails because the label class has no dot.
     */
    private static final Pattern MANAGED_RELAY_NAME = Pattern.compile(
            "[a-z0-9](?:[a-z0-9-]{0,56}[a-z0-9])?-line\\.portal\\.example");
    static boolean managedRelayName(String host) {
        return host != null && MANAGED_RELAY_NAME.matcher(host).matches();
    }
    private static boolean protectedHost(String host) {
        return HOSTS.contains(host) || managedRelayName(host);
    }
    /**
     * These are the only hosts allowed on port 8443 and the only ones serve connects to as
     * literals instead of through DNS; all five are also in HOSTS, so protectedHost accepts them.
     */
    static boolean directRelay(String host) {
        return "203.0.113.10".equals(host) || "203.0.113.11".equals(host)
                || "203.0.113.12".equals(host) || "203.0.113.13".equals(host)
                || "203.0.113.14".equals(host);
    }
    interface Observer { void event(String host, String stage, String detail); }
    /**
     * With allowPublicExternal false, serve refuses every host that protectedHost rejects.
     */
    private final ServerSocket server; private final SecureDns dns; private final Observer observer; private final Connector connector; private final boolean allowPublicExternal;
    /**
     * When set, copy passes the first client-to-server bytes of protected hosts through
     * TlsClientHelloFraming before the plain relay.
     */
    private final boolean frameInitialHello;
    /**
     * Client and upstream sockets still open; additions and the bulk clear happen under
     * connectionState so a reset cannot miss a socket tracked for the current generation, while
     * shutdown removes single entries.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * One permit per client connection: the acceptor takes it, and serve's finally returns it, or
     * the acceptor does when the pool refuses the task.
     */
    private final Semaphore capacity = new Semaphore(16);
    /**
     * Each admitted connection can occupy two threads (serve plus the client-to-server copy), so
     * 16 permits times 2 gives the 32 threads.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(32, task -> { Thread thread = new Thread(task, "App HTTPS tunnel"); thread.setDaemon(true); return thread; });
    /**
     * A connection captures networkGeneration at accept time and is abandoned once the counter has
     * moved on.
     */
    private final Object connectionState = new Object(); private long networkGeneration; private volatile boolean running = true;
    AppTlsTunnel(SecureDns dns) throws IOException {
        this(dns, (h,s,d)->{});
    }
    AppTlsTunnel(SecureDns dns, Observer observer) throws IOException { this(dns, observer, false); }
    AppTlsTunnel(SecureDns dns, Observer observer, boolean allowPublicExternal) throws IOException { this(dns, observer, allowPublicExternal, false); }
    AppTlsTunnel(SecureDns dns, Observer observer, boolean allowPublicExternal,
                 boolean frameInitialHello) throws IOException {
        this(dns, observer, allowPublicExternal, frameInitialHello,
                (socket, address, timeout) -> socket.connect(address, timeout));
    }

    AppTlsTunnel(SecureDns dns, Observer observer, boolean allowPublicExternal,
                 boolean frameInitialHello, Connector connector) throws IOException {
        this.dns=dns; this.observer=observer; this.connector=connector;
        this.allowPublicExternal=allowPublicExternal;
        this.frameInitialHello=frameInitialHello;
        server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127,0,0,1}), 0), 16);
        Thread acceptor = new Thread(() -> {
            while (running) {
                // An accept failure while running closes the whole tunnel; once close has cleared
                // running, the loop ends instead.
                try {
                    Socket socket = server.accept();
                    boolean admitted; long generation;
                    // Admission, the generation snapshot and tracking share one critical section,
                    // so a concurrent reset either finds the socket in the set and closes it, or
                    // bumps the generation first and serve's first check fails.
                    synchronized (connectionState) {
                        admitted = running && capacity.tryAcquire();
                        generation = networkGeneration;
                        if (admitted) sockets.add(socket);
                    }
                    if (!admitted) { busy(socket); continue; }
                    try {
                        // If the pool refuses the task, as after shutdownNow, serve never runs, so
                        // the socket is closed and the permit returned here.
                        workers.execute(() -> serve(socket, generation));
                    } catch (RuntimeException ignored) { shutdown(socket); capacity.release(); }
                } catch (IOException ignored) { if (running) close(); }
            }
        }, "App HTTPS listener");
        acceptor.setDaemon(true); acceptor.start();
    }
    int port() { return server.getLocalPort(); }
    /**
     * Answers an over-capacity connection with an empty 503 asking for a retry after one second,
     * then closes it whether or not the write succeeded.
     */
    private void busy(Socket socket) {
        observer.event("unknown", "capacity-rejected", "HTTPS connection capacity reached");
        try {
            socket.getOutputStream().write(("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nRetry-After: 1\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();
        } catch (IOException ignored) {} finally {
            try { socket.close(); } catch (IOException ignored) {}
        }
    }
    /**
     * Turns a closed tunnel or a network reset into an ordinary IOException, which serve's catch
     * reports and answers with 502 before relaying starts.
     */
    private void requireGeneration(long generation) throws IOException {
        synchronized (connectionState) {
            if (!running || generation != networkGeneration)
                throw new IOException("Network changed during HTTPS connection");
        }
    }
    /**
     * Same check as requireGeneration, but adds the socket inside the lock so it cannot be tracked
     * after clearConnections has copied and emptied the set.
     */
    private void track(Socket socket, long generation) throws IOException {
        synchronized (connectionState) {
            if (!running || generation != networkGeneration) throw new IOException("Network changed during HTTPS connection");
            sockets.add(socket);
        }
    }
    void networkChanged() { clearConnections(true); }
    /**
     * Only drops cached DNS answers; the generation and open connections are left alone.
     */
    void refreshStartupDns() { dns.invalidate(); }
    /**
     * Bumps the generation and empties the set under the lock, then closes the copies outside it;
     * closing a socket makes threads blocked on it fail with an exception, ending their serve or
     * copy.
     */
    private void clearConnections(boolean event) {
        Socket[] copies;
        synchronized (connectionState) {
            networkGeneration++; dns.invalidate();
            copies = sockets.toArray(new Socket[0]); sockets.clear();
        }
        for (Socket socket : copies) try { socket.close(); } catch (IOException ignored) {}
        if (event) observer.event("unknown", "network-reset", "Old HTTPS connections cleared");
    }
    private void serve(Socket client, long generation) {
        String site = "unknown"; Socket upstream = null; boolean relayStarted = false;
        try {
            requireGeneration(generation);
            client.setTcpNoDelay(true);
            // Bound the wait for a stalled CONNECT so it cannot hold a shared worker.
            client.setSoTimeout(8000);
            // readHeader only returns text ending in CRLF CRLF, so the indexOf below always finds
            // a line end.
            String head = readHeader(client.getInputStream());
            String first = head.substring(0, head.indexOf("\r\n")); String[] parts = first.split(" ");
            // The request line must be exactly three space-separated tokens, such as "CONNECT
            // host:443 HTTP/1.1".
            if (parts.length != 3 || !"CONNECT".equals(parts[0]) || !parts[2].matches("HTTP/1\\.[01]")) throw new IOException("HTTPS CONNECT required");
            // Splitting at the last colon turns "Example.COM:443" into site "example.com" and port
            // text "443".
            String rawHost = parts[1].toLowerCase(Locale.ROOT); int colon = rawHost.lastIndexOf(':');
            if (colon < 0) throw new IOException("HTTPS port required"); site = rawHost.substring(0, colon);
            String portText = rawHost.substring(colon + 1);
            // Port text is compared before parseInt, so "0443" or "+443" is refused; 8443 is
            // allowed only for direct relay addresses.
            if (!portText.equals("443") && !(portText.equals("8443") && directRelay(site)))
                throw new IOException("HTTPS port required");
            int port = Integer.parseInt(portText); boolean protectedSite = protectedHost(site);
            if (!protectedSite && !allowPublicExternal) throw new IOException("Host not allowed");
            if (!directRelay(site)) {
                // Names other than direct relays must contain a dot and not consist only of digits
                // and dots, which rules out single-label names and dotted numeric addresses.
                SecureDns.query(site); if (!site.contains(".") || site.matches("[0-9.]+")) throw new IOException("Public hostname required");
            }
            observer.event(site, "dns", "resolving");
            // Direct relays are parsed as literal addresses, protected names go through the
            // SecureDns resolver, and other hosts, reachable only with allowPublicExternal, use
            // the system resolver.
            List<InetAddress> addresses = directRelay(site)
                    ? Collections.singletonList(InetAddress.getByName(site))
                    : protectedSite
                    ? dns.resolve(site) : Arrays.asList(InetAddress.getAllByName(site));
            // Tries addresses in order, skipping non-public ones, and keeps the first that
            // connects; each candidate is tracked before connecting so a reset can close it
            // mid-attempt, and the catch's generation check ends the loop after a reset.
            for (InetAddress address : addresses) {
                requireGeneration(generation);
                if (!publicAddress(address)) continue;
                Socket candidate = new Socket();
                try { candidate.setTcpNoDelay(true); track(candidate, generation); connector.connect(candidate, new InetSocketAddress(address, port), 4000); requireGeneration(generation); upstream = candidate; observer.event(site, "tcp", "connected " + address.getHostAddress()); break; } catch (IOException failed) { shutdown(candidate); requireGeneration(generation); }
            }
            if (upstream == null) throw new IOException("HTTPS connection failed");
            requireGeneration(generation);
            // Two-minute idle limit in both directions replaces the eight-second header limit now
            // that relaying begins.
            upstream.setSoTimeout(120000);
            client.setSoTimeout(120000); client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); client.getOutputStream().flush();
            // From here the client expects tunnelled bytes, so failures no longer get a 502.
            relayStarted = true;
            observer.event(site, "tls", "opaque relay established");
            // The client-to-server copy runs on a second pool thread; when this server-to-client
            // copy returns, the finally below closes both sockets, which also ends the other copy.
            Socket finalUpstream = upstream; String finalSite = site; workers.execute(() -> copy(client, finalUpstream, finalSite, "client-to-server")); copy(finalUpstream, client, site, "server-to-client");
        } catch (IOException | RuntimeException failure) {
            // Failure events name the site only when it is protected; other targets are reported
            // as "unknown".
            observer.event(protectedHost(site) ? site : "unknown", relayStarted ? "relay-failure" : "connect-failure",
                    failure.getClass().getSimpleName());
            if (!relayStarted) try { client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); } catch (IOException ignored) {}
        } finally { shutdown(client); if (upstream != null) shutdown(upstream); capacity.release(); }
    }
    /**
     * Reads single bytes so nothing past the blank line is taken from the stream, leaving early
     * TLS bytes for the relay. matched keeps the last four bytes, equal to 0x0d0a0d0a exactly
     * after CR LF CR LF; a header without it within 8192 bytes, or an early end of stream, fails.
     */
    private static String readHeader(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); int matched = 0;
        while (output.size() < 8192) { int next = input.read(); if (next < 0) throw new IOException("Incomplete CONNECT"); output.write(next); matched = ((matched << 8) | next); if (matched == 0x0d0a0d0a) return new String(output.toByteArray(), StandardCharsets.US_ASCII); }
        throw new IOException("CONNECT header too large");
    }
    /**
     * Pumps one direction until end of stream, then half-closes the destination so the peer sees
     * EOF; on error it closes both sockets, which also stops the opposite copy.
     */
    private void copy(Socket from, Socket to, String site, String direction) {
        long total = 0;
        try {
            InputStream source = from.getInputStream();
            OutputStream target = to.getOutputStream();
            if (frameInitialHello && protectedHost(site)
                    && "client-to-server".equals(direction)) {
                // The eight-second limit bounds waiting for the opening handshake bytes; the
                // relay's 120-second limit is restored afterwards, and the framed byte count seeds
                // total.
                from.setSoTimeout(8000);
                total = TlsClientHelloFraming.writeInitial(source, target);
                from.setSoTimeout(120000);
                observer.event(site, "initial-handshake", "compatibility framing bytes=" + total);
            }
            byte[] buffer = new byte[16384]; int read;
            while ((read = source.read(buffer)) != -1) {
                target.write(buffer, 0, read); target.flush(); total += read;
            }
            observer.event(site, direction, "EOF bytes=" + total);
            to.shutdownOutput();
        } catch (IOException e) {
            observer.event(site, direction, e.getClass().getSimpleName() + " bytes=" + total);
            try { from.close(); } catch (IOException ignored) {}
            try { to.close(); } catch (IOException ignored) {}
        }
    }
    /**
     * After the address-class checks, IPv4 defers to SecureDns.publicIpv4, and IPv6 passes only
     * inside 2000::/3: first byte 0x20 (as in 2001:...) gives 0x20 after masking, while 0xfc gives
     * 0xe0.
     */
    static boolean publicAddress(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isSiteLocalAddress() || address.isMulticastAddress()) return false;
        byte[] raw = address.getAddress(); if (raw.length == 4) return SecureDns.publicIpv4(raw);
        return raw.length == 16 && (raw[0] & 0xe0) == 0x20;
    }
    private void shutdown(Socket socket) {
        // Untracks before closing so the set does not keep finished sockets.
        sockets.remove(socket);
        try {
            socket.close();
        } catch (IOException ignored) {}
    }
    /**
     * Clearing running under the lock stops further admission and tracking; closing the server
     * socket unblocks accept, then connections close without a network-reset event and pool
     * threads are interrupted.
     */
    @Override public void close() {
        synchronized (connectionState) { running = false; }
        try {
            server.close();
        } catch (IOException ignored) {}
        clearConnections(false); workers.shutdownNow();
    }
}
