package com.bratevan.wallet.update

/** A failed update check or download; [reason] picks the message shown. */
class UpdateException(val reason: Reason, cause: Throwable? = null) : Exception(reason.name, cause) {
    enum class Reason { NETWORK, MANIFEST, HASH_MISMATCH, SIGNER_MISMATCH, WRONG_PACKAGE, NOT_NEWER, STORAGE }
}
