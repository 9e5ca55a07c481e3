package com.calretra.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoRuntimeSettings;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The host's part in tests: a tunnel that reaches only this machine, and MainActivity's launch. */
final class Host {
    /** Any name resolves to this documentation address; the connector sends it to loopback. */
    static final byte[] ADDRESS = {(byte) 198, 51, 100, 7};

    /** A DNS answer to query with one A record for ADDRESS. */
    static byte[] answer(byte[] query, int ttl) {
        return ByteBuffer.allocate(query.length + 16).put(query).putShort((short) 0xc00c)
                .putShort((short) 1).putShort((short) 1).putInt(ttl).putShort((short) 4).put(ADDRESS)
                .put(2, (byte) 0x81).put(3, (byte) 0x80).put(7, (byte) 1).array();
    }

    /** A tunnel whose DNS answers ADDRESS and whose connections all go to 127.0.0.1:port. */
    static AppTlsTunnel tunnel(int port, AppTlsTunnel.Observer observer) throws IOException {
        return new AppTlsTunnel(new SecureDns((url, query) -> answer(query, 60)), observer, false, true,
                (socket, address, timeout) -> socket.connect(new InetSocketAddress("127.0.0.1", port), timeout));
    }

    static void set(String name, Object value) throws Exception {
        Field field = BundledBrowserRuntime.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Puts a runtime and a tunnel to 127.0.0.1:port in place, as the device's network would be. */
    static ActivityController<MainActivity> launch(int port) throws Exception {
        set("runtime", GeckoRuntime.create(null, new GeckoRuntimeSettings.Builder().build()));
        set("tunnel", tunnel(port, (host, stage, detail) -> { }));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int tries = 0; tries < 500 && !condition.getAsBoolean(); tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not met in time");
    }

    private Host() { }
}
