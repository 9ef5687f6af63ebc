package wallet.core.jni;

import java.math.BigInteger;
import org.web3j.crypto.Keys;
import org.web3j.crypto.Sign;
import org.web3j.utils.Numeric;

/** Stand-in for Wallet Core's CoinType: the app's three chains and their address forms. */
public enum CoinType {
    ETHEREUM, SMARTCHAIN, TRON;

    /** EIP-55 "0x…" for the EVM chains; Base58Check of 0x41 + the same 20 bytes ("T…") for TRON. */
    public String deriveAddress(PrivateKey key) {
        String hex = Keys.getAddress(Sign.publicKeyFromPrivate(new BigInteger(1, key.data())));
        if (this != TRON) return Keys.toChecksumAddress(hex);
        return Base58.encode(Numeric.hexStringToByteArray("41" + hex));
    }
}
