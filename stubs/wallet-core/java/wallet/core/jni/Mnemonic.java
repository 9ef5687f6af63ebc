package wallet.core.jni;

import org.web3j.crypto.MnemonicUtils;

/** Stand-in for Wallet Core's Mnemonic: English BIP-39 words and checksum, through web3j. */
public final class Mnemonic {
    private Mnemonic() {}

    public static boolean isValid(String mnemonic) {
        return MnemonicUtils.validateMnemonic(mnemonic);
    }
}
