/*
 * Base58Check encoding and decoding with a four-byte double SHA-256 checksum, as Wallet Core's
 * encode and decode do. The unchecked encode and decode variants that Wallet Core also offers are
 * absent.
 */
package wallet.core.jni;

import java.math.BigInteger;
import java.util.Arrays;

/** Stand-in for Wallet Core's Base58: Base58Check (double SHA-256 checksum), as TRON addresses use it. */
public final class Base58 {
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger RADIX = BigInteger.valueOf(58);

    private Base58() {}

    private static byte[] checksum(byte[] data) {
        return Arrays.copyOf(org.web3j.crypto.Hash.sha256(org.web3j.crypto.Hash.sha256(data)), 4);
    }

    public static String encode(byte[] data) {
        byte[] d = Arrays.copyOf(data, data.length + 4);
        System.arraycopy(checksum(data), 0, d, data.length, 4);
        StringBuilder s = new StringBuilder();
        for (BigInteger n = new BigInteger(1, d); n.signum() > 0; n = n.divide(RADIX)) {
            s.append(ALPHABET.charAt(n.mod(RADIX).intValue()));
        }
        for (int i = 0; i < d.length && d[i] == 0; i++) s.append('1');
        return s.reverse().toString();
    }

    /** The payload without its checksum, or null when [s] is not Base58 or the checksum fails. */
    public static byte[] decode(String s) {
        BigInteger n = BigInteger.ZERO;
        int zeros = 0;
        for (int i = 0; i < s.length(); i++) {
            int digit = ALPHABET.indexOf(s.charAt(i));
            if (digit < 0) return null;
            if (n.signum() == 0 && digit == 0) zeros++;
            n = n.multiply(RADIX).add(BigInteger.valueOf(digit));
        }
        byte[] b = n.toByteArray();
        int skip = b.length > 1 && b[0] == 0 ? 1 : n.signum() == 0 ? b.length : 0;
        byte[] d = new byte[zeros + b.length - skip];
        System.arraycopy(b, skip, d, zeros, b.length - skip);
        if (d.length < 4) return null;
        byte[] payload = Arrays.copyOf(d, d.length - 4);
        return Arrays.equals(checksum(payload), Arrays.copyOfRange(d, d.length - 4, d.length)) ? payload : null;
    }
}
