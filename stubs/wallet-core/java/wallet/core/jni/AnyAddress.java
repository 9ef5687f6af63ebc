package wallet.core.jni;

/** Stand-in for Wallet Core's AnyAddress: only the address check (form only; EVM checksums are not checked). */
public final class AnyAddress {
    private AnyAddress() {}

    public static boolean isValid(String address, CoinType coin) {
        if (coin != CoinType.TRON) return address.matches("0x[0-9a-fA-F]{40}");
        byte[] d = Base58.decode(address);
        return d != null && d.length == 21 && d[0] == 0x41;
    }
}
