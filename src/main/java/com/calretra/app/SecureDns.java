/*
 * Resolves a host name to public IPv4 addresses by posting a DNS A query to each HTTPS endpoint in
 * turn. resolve checks a cache keyed by the lowercase name, then either becomes the one leader
 * that performs the exchange for that name or waits on the leader's future. Cache, in-flight map
 * and a generation counter share one lock; invalidate bumps the generation, so a lookup begun
 * under an older generation ends with the network-changed error even if its answer arrived.
 */
package com.calretra.app;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.HttpsURLConnection;

/** DNS-over-HTTPS resolver with a per-network cache and coalescing of concurrent lookups.
 * Lookups started before a network change fail instead of returning stale addresses.
 */
final class SecureDns {
    /**
     * Tried in this order; the second is contacted only after the first fails.
     */
    private static final String[] ENDPOINTS = {
        "https://dns.alidns.com/dns-query",
        "https://cloudflare-dns.com/dns-query"
    };

    interface Transport { byte[] exchange(String rawUrl, byte[] query) throws IOException; }
    static final class Answer {
        final List<InetAddress> addresses; final long expires;
        /**
         * Expiry is absolute wall-clock time fixed at construction, e.g. a TTL of 60 gives now
         * plus 60,000 ms.
         */
        Answer(List<InetAddress> addresses, long ttlSeconds) {
            this.addresses = addresses;
            expires = System.currentTimeMillis() + ttlSeconds * 1_000L;
        }
    }
    /**
     * A flight keeps the generation it started in, so late results can be checked against
     * invalidate.
     */
    private static final class Flight {
        final CompletableFuture<Answer> result = new CompletableFuture<>();
        final long generation;
        Flight(long generation) { this.generation = generation; }
    }
    private final Transport transport;
    private final Object state = new Object();
    private final Map<String, Answer> cache = new HashMap<>();
    private final Map<String, Flight> flights = new HashMap<>();
    /**
     * Changed only by invalidate and read only while holding state.
     */
    private long generation;

    /**
     * The other constructor accepts any exchange; this one uses request, an HTTPS POST.
     */
    SecureDns() { this(SecureDns::request); }
    SecureDns(Transport transport) { this.transport = transport; }

    List<InetAddress> resolve(String host) throws IOException {
        // Building the query validates the name first, so an invalid host throws before any flight
        // is registered.
        String key = host.toLowerCase(Locale.ROOT);
        byte[] query = query(key);
        Flight flight;
        boolean leader;
        synchronized (state) {
            Answer hit = cache.get(key);
            // Expired entries stay in the map until overwritten or cleared; callers get a copy of
            // the cached list.
            if (hit != null && hit.expires > System.currentTimeMillis()) {
                return new ArrayList<>(hit.addresses);
            }
            flight = flights.get(key);
            if (flight == null) {
                flight = new Flight(generation);
                flights.put(key, flight);
                leader = true;
            } else leader = false;
        }
        // Only the caller that created the flight does network work; every other caller for the
        // same key waits below on the same future.
        if (leader) {
            try {
                Answer answer = exchange(query, flight.generation);
                synchronized (state) {
                    // If invalidate ran during the exchange this throws; the catch below then
                    // fails the flight and the answer is not cached.
                    requireGeneration(flight.generation);
                    cache.put(key, answer);
                    // The identity check keeps a newer flight, registered after invalidate cleared
                    // the map, from being removed.
                    if (flights.get(key) == flight) flights.remove(key);
                    flight.result.complete(answer);
                }
            } catch (IOException | RuntimeException e) {
                synchronized (state) {
                    if (flights.get(key) == flight) flights.remove(key);
                    // Has no effect if invalidate already completed the flight.
                    flight.result.completeExceptionally(e);
                }
            }
        }
        Answer answer;
        // Leader and waiters block here; by now the leader has completed the future either way.
        try { answer = flight.result.get(); }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("加密 DNS 解析已取消", e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // An IOException from the flight, including the network-changed one, is rethrown
            // unwrapped.
            if (cause instanceof IOException) throw (IOException) cause;
            throw new IOException("加密 DNS 解析失败", cause);
        }
        synchronized (state) {
            // Checked again because invalidate may run after completion but before this caller
            // reads the answer.
            requireGeneration(flight.generation);
            return new ArrayList<>(answer.addresses);
        }
    }

    /**
     * Fails every waiting caller at once and forgets cached answers; lookups started afterwards
     * use the new generation.
     */
    void invalidate() {
        synchronized (state) {
            generation++;
            cache.clear();
            for (Flight flight : flights.values()) {
                flight.result.completeExceptionally(networkChanged());
            }
            flights.clear();
        }
    }

    private static IOException networkChanged() {
        return new IOException("网络已切换，请重新连接");
    }

    private void requireGeneration(long expected) throws IOException {
        if (generation != expected) throw networkChanged();
    }
    private void checkGeneration(long expected) throws IOException {
        synchronized (state) { requireGeneration(expected); }
    }

    /**
     * The generation is checked before each endpoint, after a successful parse and after each
     * failure, so invalidation stops the loop with the network-changed error instead of trying the
     * next endpoint; only when all endpoints fail is the last error wrapped.
     */
    private Answer exchange(byte[] query, long expected) throws IOException {
        IOException last = null;
        for (String endpoint : ENDPOINTS) {
            checkGeneration(expected);
            try {
                Answer answer = parse(transport.exchange(endpoint, query), query);
                checkGeneration(expected);
                return answer;
            }
            catch (IOException e) { last = e; checkGeneration(expected); }
        }
        throw new IOException("加密 DNS 解析失败", last);
    }

    private static byte[] request(String rawUrl, byte[] query) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(rawUrl).openConnection();
        // Redirects are not followed, and connect and read each get 3 seconds.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3_000); connection.setReadTimeout(3_000);
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/dns-message");
        connection.setRequestProperty("Accept", "application/dns-message");
        connection.setFixedLengthStreamingMode(query.length);
        try {
            try (OutputStream os = connection.getOutputStream()) { os.write(query); }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("DNS HTTP " + connection.getResponseCode());
            }
            try (InputStream is = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[2_048]; int n;
                while ((n = is.read(chunk)) != -1) {
                    // Bodies above 65,535 bytes, the largest DNS message, are rejected while
                    // reading.
                    if (out.size() + n > 65_535)
                        throw new IOException("DNS response too large");
                    out.write(chunk, 0, n);
                }
                return out.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Hosts must already be lowercase: only a-z, 0-9, dot and hyphen pass, up to 253 characters.
     */
    static byte[] query(String host) throws IOException {
        if (host.length() > 253 || !host.matches("[a-z0-9.-]+"))
            throw new IOException("Invalid DNS name");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Header: ID 0, flags with only recursion desired, one question, no other records.
        out.writeShort(0); out.writeShort(0x0100); out.writeShort(1);
        out.writeShort(0); out.writeShort(0); out.writeShort(0);
        // Splitting with limit -1 keeps empty labels, so a trailing or doubled dot is rejected.
        for (String label : host.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63
                    || label.startsWith("-") || label.endsWith("-"))
                throw new IOException("Invalid DNS label");
            byte[] encoded = label.getBytes(StandardCharsets.US_ASCII);
            out.writeByte(encoded.length); out.write(encoded);
        }
        // Root label, then type A and class IN; e.g. example.com encodes as 7 example 3 com 0,
        // giving 12 + 13 + 4 = 29 bytes.
        out.writeByte(0); out.writeShort(1); out.writeShort(1);
        return bytes.toByteArray();
    }

    static Answer parse(byte[] response, byte[] query) throws IOException {
        // The reply must echo the zero ID, have the response bit, not be truncated, carry response
        // code 0 and exactly one question; its question bytes must equal the query's, so answers
        // start at query.length.
        if (response.length < query.length || response[0] != query[0]
                || response[1] != query[1] || (response[2] & 0x80) == 0
                || (response[2] & 0x02) != 0 || (response[3] & 0x0f) != 0
                || u16(response, 4) != 1) throw new IOException("Invalid DNS response");
        for (int index = 12; index < query.length; index++) {
            if (response[index] != query[index])
                throw new IOException("DNS question mismatch");
        }
        int offset = query.length, answers = u16(response, 6);
        List<InetAddress> result = new ArrayList<>();
        // Starts at the 300-second ceiling and keeps the smallest TTL among accepted records, then
        // is clamped to 5..300; e.g. TTLs 60 and 3600 give 60, TTL 0 gives 5.
        long ttl = 300;
        for (int i = 0; i < answers; i++) {
            offset = skipName(response, offset);
            if (offset + 10 > response.length) throw new IOException("Truncated DNS record");
            int type = u16(response, offset), clazz = u16(response, offset + 2);
            long recordTtl = ((long) u16(response, offset + 4) << 16)
                    | u16(response, offset + 6);
            int length = u16(response, offset + 8), data = offset + 10;
            if (data + length > response.length)
                throw new IOException("Truncated DNS address");
            // Only class IN A records with 4 data bytes count; other records are stepped over by
            // their length.
            if (type == 1 && clazz == 1 && length == 4) {
                byte[] raw = Arrays.copyOfRange(response, data, data + 4);
                // Addresses in excluded ranges are dropped and do not lower the TTL.
                if (publicIpv4(raw)) {
                    result.add(InetAddress.getByAddress(raw));
                    ttl = Math.min(ttl, recordTtl);
                }
            }
            offset = data + length;
        }
        if (result.isEmpty()) throw new IOException("DNS returned no public address");
        return new Answer(result, Math.max(5, Math.min(300, ttl)));
    }

    /**
     * Walks at most 128 labels; a compression pointer ends the name after its second byte, its
     * target only range-checked, not followed.
     */
    private static int skipName(byte[] data, int offset) throws IOException {
        for (int hops = 0; hops < 128; hops++) {
            if (offset >= data.length) throw new IOException("Truncated DNS name");
            int length = data[offset++] & 0xff;
            if (length == 0) return offset;
            if ((length & 0xc0) == 0xc0) {
                if (offset >= data.length
                        || (((length & 0x3f) << 8) | (data[offset] & 0xff)) >= data.length)
                    throw new IOException("Invalid DNS pointer");
                return offset + 1;
            }
            if (length > 63 || offset + length > data.length)
                throw new IOException("Invalid DNS name");
            offset += length;
        }
        throw new IOException("DNS name too long");
    }
    private static int u16(byte[] data, int offset) throws IOException {
        if (offset + 2 > data.length) throw new IOException("Truncated DNS value");
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }
    /**
     * Returns false for 0.x, 224 and above, 10/8, 127/8, 169.254/16, 172.16/12, 192.168/16,
     * 100.64/10 and 198.18/15.
     */
    static boolean publicIpv4(byte[] address) {
        if (address.length != 4) return false;
        int first = address[0] & 0xff, second = address[1] & 0xff;
        return first > 0 && first < 224 && first != 10 && first != 127
                && !(first == 169 && second == 254) && !(first == 172 && second >= 16 && second <= 31)
                && !(first == 192 && second == 168) && !(first == 100 && second >= 64 && second <= 127)
                && !(first == 198 && (second == 18 || second == 19));
    }
}
