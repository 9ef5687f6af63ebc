package wallet.core.jni;

/** Stand-in for Wallet Core's Curve: only the curve the app signs with. */
public enum Curve {
    SECP256K1
}
