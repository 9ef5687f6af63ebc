/*
 * This stub signs in plain Java, and any coin other than TRON is read as an Ethereum input,
 * whereas Wallet Core signs natively and handles each supported coin in its own way.
 */
package wallet.core.java;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.RawTransaction;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.utils.Numeric;
import wallet.core.jni.Base58;
import wallet.core.jni.CoinType;
import wallet.core.jni.Curve;
import wallet.core.jni.PrivateKey;
import wallet.core.jni.proto.Ethereum;
import wallet.core.jni.proto.Tron;

/**
 * Stand-in for Wallet Core's AnySigner: legacy EIP-155 Ethereum transactions (through web3j) and TRON
 * transfers (raw_data encoded here, txID = SHA-256 of it, secp256k1 signature over the txID).
 * A failure comes back as the output's error message.
 */
public final class AnySigner {
    private AnySigner() {}

    public static <T extends MessageLite> T sign(MessageLite input, CoinType coin, Parser<T> parser) {
        MessageLite out;
        try {
            out = coin == CoinType.TRON ? tron((Tron.SigningInput) input) : evm((Ethereum.SigningInput) input);
        } catch (Exception e) {
            String error = e.getMessage() != null ? e.getMessage() : e.toString();
            out = coin == CoinType.TRON ? Tron.SigningOutput.newBuilder().setErrorMessage(error).build()
                : Ethereum.SigningOutput.newBuilder().setErrorMessage(error).build();
        }
        try {
            return parser.parseFrom(out.toByteString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] key(ByteString k) {
        if (!PrivateKey.isValid(k.toByteArray(), Curve.SECP256K1)) throw new IllegalArgumentException("Invalid private key");
        return k.toByteArray();
    }

    private static BigInteger num(ByteString b) {
        return new BigInteger(1, b.toByteArray());
    }

    private static Ethereum.SigningOutput evm(Ethereum.SigningInput in) {
        byte[] key = key(in.getPrivateKey());
        Ethereum.Transaction t = in.getTransaction();
        boolean call = t.hasContractGeneric();
        // This stub always builds a legacy transaction and ignores the input's transaction mode
        // and EIP-1559 fee fields, which Wallet Core honours. Any kind other than contract_generic
        // is signed as a plain transfer of the transfer field's amount, with empty data.
        RawTransaction raw = RawTransaction.createTransaction(num(in.getNonce()), num(in.getGasPrice()),
            num(in.getGasLimit()), in.getToAddress(),
            num(call ? t.getContractGeneric().getAmount() : t.getTransfer().getAmount()),
            call ? Numeric.toHexString(t.getContractGeneric().getData().toByteArray()) : "");
        byte[] signed = TransactionEncoder.signMessage(raw, num(in.getChainId()).longValueExact(), Credentials.create(Numeric.toHexString(key)));
        return Ethereum.SigningOutput.newBuilder().setEncoded(ByteString.copyFrom(signed)).build();
    }

    private interface Fields {
        void write(CodedOutputStream o) throws IOException;
    }

    /** Protobuf encoding of the fields [f] writes, in the order it writes them. */
    private static byte[] message(Fields f) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        CodedOutputStream o = CodedOutputStream.newInstance(b);
        f.write(o);
        o.flush();
        return b.toByteArray();
    }

    /** 0x41 + 20 bytes from a Base58Check "T…" address. */
    private static byte[] address(String base58) {
        byte[] a = Base58.decode(base58);
        if (a == null || a.length != 21 || a[0] != 0x41) throw new IllegalArgumentException("Invalid address " + base58);
        return a;
    }

    private static byte[] word(byte[] b) {
        if (b.length > 32) throw new IllegalArgumentException("Invalid amount");
        byte[] w = new byte[32];
        System.arraycopy(b, 0, w, 32 - b.length, b.length);
        return w;
    }

    private static Tron.SigningOutput tron(Tron.SigningInput in) throws Exception {
        byte[] key = key(in.getPrivateKey());
        Tron.Transaction t = in.getTransaction();
        // Reference block: block id = SHA-256 of the header's raw encoding (its first 8 bytes, the number, are not used).
        long number = t.getBlockHeader().getNumber();
        byte[] refBytes = {(byte) (number >> 8), (byte) number};
        byte[] refHash = Arrays.copyOfRange(org.web3j.crypto.Hash.sha256(t.getBlockHeader().toByteArray()), 8, 16);

        String type;
        int typeId;
        byte[] param;
        JSONObject value = new JSONObject();
        // Only TRC20 transfers and TRX transfers are built here. Any other TRON contract in the
        // input falls through to the TransferContract branch, while Wallet Core encodes those
        // other contract kinds as well.
        if (t.hasTransferTrc20Contract()) {
            // TriggerSmartContract { owner = 1; contract = 2; data = 4 } calling transfer(address, uint256)
            Tron.TransferTRC20Contract c = t.getTransferTrc20Contract();
            byte[] owner = address(c.getOwnerAddress()), contract = address(c.getContractAddress());
            byte[] data = Numeric.hexStringToByteArray("a9059cbb"
                + Numeric.toHexStringNoPrefix(word(Arrays.copyOfRange(address(c.getToAddress()), 1, 21)))
                + Numeric.toHexStringNoPrefix(word(c.getAmount().toByteArray())));
            type = "TriggerSmartContract";
            typeId = 31;
            param = message(o -> { o.writeByteArray(1, owner); o.writeByteArray(2, contract); o.writeByteArray(4, data); });
            value.put("data", hex(data)).put("owner_address", hex(owner)).put("contract_address", hex(contract));
        } else {
            // TransferContract { owner = 1; to = 2; amount = 3 }
            Tron.TransferContract c = t.getTransfer();
            byte[] owner = address(c.getOwnerAddress()), to = address(c.getToAddress());
            type = "TransferContract";
            typeId = 1;
            param = message(o -> { o.writeByteArray(1, owner); o.writeByteArray(2, to); o.writeInt64(3, c.getAmount()); });
            value.put("amount", c.getAmount()).put("owner_address", hex(owner)).put("to_address", hex(to));
        }
        String typeUrl = "type.googleapis.com/protocol." + type;
        byte[] any = message(o -> { o.writeString(1, typeUrl); o.writeByteArray(2, param); });
        byte[] contract = message(o -> { o.writeEnum(1, typeId); o.writeByteArray(2, any); });
        // Transaction.raw_data { ref_block_bytes = 1; ref_block_hash = 4; expiration = 8; contract = 11; timestamp = 14; fee_limit = 18 }
        byte[] raw = message(o -> {
            o.writeByteArray(1, refBytes);
            o.writeByteArray(4, refHash);
            o.writeInt64(8, t.getExpiration());
            o.writeByteArray(11, contract);
            o.writeInt64(14, t.getTimestamp());
            if (t.getFeeLimit() != 0) o.writeInt64(18, t.getFeeLimit());
        });
        byte[] txid = org.web3j.crypto.Hash.sha256(raw);
        byte[] sig = new PrivateKey(key).sign(txid, Curve.SECP256K1);
        if (sig == null) throw new IllegalStateException("Signing failed");

        JSONObject rawJson = new JSONObject()
            .put("contract", new JSONArray().put(new JSONObject()
                .put("parameter", new JSONObject().put("value", value).put("type_url", typeUrl))
                .put("type", type)))
            .put("ref_block_bytes", hex(refBytes))
            .put("ref_block_hash", hex(refHash))
            .put("expiration", t.getExpiration())
            .put("timestamp", t.getTimestamp());
        if (t.getFeeLimit() != 0) rawJson.put("fee_limit", t.getFeeLimit());
        JSONObject json = new JSONObject()
            .put("txID", hex(txid))
            .put("raw_data", rawJson)
            .put("raw_data_hex", hex(raw))
            .put("signature", new JSONArray().put(hex(sig)));
        return Tron.SigningOutput.newBuilder()
            .setId(ByteString.copyFrom(txid))
            .setSignature(ByteString.copyFrom(sig))
            .setJson(json.toString())
            .build();
    }

    private static String hex(byte[] b) {
        return Numeric.toHexStringNoPrefix(b);
    }
}
