/*
 * Reads the first five bytes as a TLS record header; for a handshake record of 4 to 16,384 bytes
 * whose first body byte is 1, the whole record is read and rewritten as a run of records with the
 * same header fields. Otherwise the bytes consumed are forwarded as read. Returns the number of
 * bytes written.
 */
package com.calretra.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Splits an initial TLS ClientHello record into several smaller TLS records;
 * any other initial data is passed through unchanged.
 */
final class TlsClientHelloFraming {
    private TlsClientHelloFraming() {}

    static int writeInitial(InputStream input, OutputStream output) throws IOException {
        byte[] header = new byte[5];
        int read = readUpTo(input, header, 0, header.length);
        // A stream shorter than five bytes is forwarded as is.
        if (read != header.length) { output.write(header, 0, read); return read; }
        int length = ((header[3] & 0xff) << 8) | (header[4] & 0xff);
        if (header[0] != 0x16 || header[1] != 0x03 || length < 4 || length > 16_384) {
            output.write(header); return header.length;
        }
        int first = input.read();
        if (first == -1) { output.write(header); return header.length; }
        if (first != 1) {
            output.write(header); output.write(first); return header.length + 1;
        }
        byte[] body = new byte[length]; body[0] = (byte) first;
        if (readUpTo(input, body, 1, length - 1) != length - 1)
            throw new IOException("Incomplete initial TLS record");
        ByteArrayOutputStream framed =
                new ByteArrayOutputStream(length + (length / 64 + 2) * header.length);
        // Example: a 300-byte body becomes records of 4, 64, 64, 64, 64 and 40 bytes, each behind
        // a header copy with the new length.
        for (int offset = 0; offset < length;) {
            int size = Math.min(offset == 0 ? 4 : 64, length - offset);
            byte[] part = header.clone();
            part[3] = (byte) (size >>> 8); part[4] = (byte) size;
            framed.write(part); framed.write(body, offset, size); offset += size;
        }
        framed.writeTo(output); output.flush(); return framed.size();
    }

    private static int readUpTo(InputStream in, byte[] data, int offset, int length)
            throws IOException {
        int total = 0;
        while (total < length) {
            int read = in.read(data, offset + total, length - total);
            if (read == -1) break;
            // A zero-byte read loops again rather than counting as end of stream.
            if (read != 0) total += read;
        }
        return total;
    }
}
