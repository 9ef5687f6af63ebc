package com.bratevan.wallet.wallet

/** The credential does not decrypt the vault. */
class WrongPasswordException(cause: Throwable? = null) : Exception("wrong password", cause)
