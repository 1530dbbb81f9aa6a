/* Stand-in for the WireGuard tunnel library's key: 32 bytes, read from base64. */
package com.wireguard.crypto;

import java.util.Arrays;
import java.util.Base64;

public final class Key {

    private final byte[] bytes;

    private Key(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Bad input throws IllegalArgumentException here, while the library's fromBase64 throws the
     * checked KeyFormatException.
     */
    public static Key fromBase64(String s) {
        byte[] b;
        try { b = Base64.getDecoder().decode(s.trim()); }
        catch (IllegalArgumentException e) { b = new byte[0]; }
        if (b.length != 32) throw new IllegalArgumentException("Not a 32-byte base64 key: " + s);
        return new Key(b);
    }

    @Override public boolean equals(Object o) {
        return o instanceof Key && Arrays.equals(bytes, ((Key) o).bytes);
    }

    @Override public int hashCode() { return Arrays.hashCode(bytes); }
}
