package wallet.core.jni;

/** Stand-in for Wallet Core's Hash: Keccak-256 through web3j. */
public final class Hash {
    private Hash() {}

    public static byte[] keccak256(byte[] data) {
        return org.web3j.crypto.Hash.sha3(data);
    }
}
