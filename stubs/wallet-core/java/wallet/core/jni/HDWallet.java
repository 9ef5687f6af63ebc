package wallet.core.jni;

import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.text.Normalizer;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.MnemonicUtils;
import org.web3j.utils.Numeric;

/** Stand-in for Wallet Core's HDWallet: BIP-39 phrase and seed, BIP-32 derivation, through web3j. */
public final class HDWallet {
    private final String mnemonic;
    private final byte[] seed;

    /** A new English phrase from [strength] bits of entropy (128 gives 12 words). */
    public HDWallet(int strength, String passphrase) {
        byte[] entropy = new byte[strength / 8];
        new SecureRandom().nextBytes(entropy);
        mnemonic = MnemonicUtils.generateMnemonic(entropy);
        seed = seed(mnemonic, passphrase);
    }

    /** Throws on a phrase that is not valid English BIP-39. */
    public HDWallet(String mnemonic, String passphrase) {
        this(mnemonic, passphrase, true);
    }

    /** With [check] false the words are taken as given (any word list): the seed is BIP-39's over their NFKD form. */
    public HDWallet(String mnemonic, String passphrase, boolean check) {
        if (check && !Mnemonic.isValid(mnemonic)) throw new InvalidParameterException("Invalid mnemonic");
        this.mnemonic = mnemonic;
        seed = seed(mnemonic, passphrase);
    }

    private static byte[] seed(String mnemonic, String passphrase) {
        return MnemonicUtils.generateSeed(
            Normalizer.normalize(mnemonic, Normalizer.Form.NFKD), Normalizer.normalize(passphrase, Normalizer.Form.NFKD));
    }

    public String mnemonic() {
        return mnemonic;
    }

    /** The key at a path such as "m/44'/60'/0'/0/0". */
    public PrivateKey getKey(CoinType coin, String path) {
        String[] parts = path.split("/");
        int[] indices = new int[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            boolean hardened = parts[i].endsWith("'");
            int n = Integer.parseInt(hardened ? parts[i].substring(0, parts[i].length() - 1) : parts[i]);
            indices[i - 1] = hardened ? n | Bip32ECKeyPair.HARDENED_BIT : n;
        }
        Bip32ECKeyPair key = Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(seed), indices);
        return new PrivateKey(Numeric.toBytesPadded(key.getPrivateKey(), 32));
    }
}
