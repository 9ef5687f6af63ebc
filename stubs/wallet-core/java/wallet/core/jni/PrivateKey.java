package wallet.core.jni;

import java.math.BigInteger;
import java.util.Arrays;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Sign;

/** Stand-in for Wallet Core's PrivateKey: a secp256k1 scalar, signing through web3j (RFC 6979, low s). */
public final class PrivateKey {
    private static final BigInteger N =
        new BigInteger("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFEBAAEDCE6AF48A03BBFD25E8CD0364141", 16);

    private final byte[] bytes;

    /** Keeps a copy: callers wipe their array afterwards. */
    public PrivateKey(byte[] data) {
        bytes = data.clone();
    }

    public static boolean isValid(byte[] data, Curve curve) {
        if (data.length != 32) return false;
        BigInteger k = new BigInteger(1, data);
        return k.signum() > 0 && k.compareTo(N) < 0;
    }

    public byte[] data() {
        return bytes.clone();
    }

    /** r (32) || s (32) || v (recovery id 0/1) over the given digest, or null on failure. */
    public byte[] sign(byte[] digest, Curve curve) {
        try {
            Sign.SignatureData sig = Sign.signMessage(digest, ECKeyPair.create(bytes), false);
            byte[] out = Arrays.copyOf(sig.getR(), 65);
            System.arraycopy(sig.getS(), 0, out, 32, 32);
            out[64] = (byte) (sig.getV()[0] - 27);
            return out;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
