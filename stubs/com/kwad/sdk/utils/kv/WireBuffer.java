// Stand-in for the Kuaishou SDK's byte buffer (com.kwad.sdk.utils.kv): varints (7 bits a byte,
// low first; a negative int takes 5 bytes) and UTF-8 strings. The SDK is not rebuilt.
package com.kwad.sdk.utils.kv;

import java.nio.charset.StandardCharsets;

class WireBuffer {
    byte[] buffer;
    int position;

    WireBuffer(int size) {
        buffer = new byte[size];
    }

    WireBuffer(byte[] buffer, int position) {
        this.buffer = buffer;
        this.position = position;
    }

    static int utf8Size(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    static int varintSize(int value) {
        int size = 1;
        while ((value & ~0x7F) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    void writeVarint(int value) {
        while ((value & ~0x7F) != 0) {
            buffer[position++] = (byte) ((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer[position++] = (byte) value;
    }

    void writeString(String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, buffer, position, bytes.length);
        position += bytes.length;
    }

    int readVarint() {
        int value = 0;
        for (int shift = 0; shift < 32; shift += 7) {
            byte b = buffer[position++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("Malformed varint");
    }

    String getString(int length) {
        if (length < 0) {
            return null;
        }
        String value = new String(buffer, position, length, StandardCharsets.UTF_8);
        position += length;
        return value;
    }
}
