package com.bratevan.wallet.ui

/** Where the password screen leads once the vault is saved. */
enum class AfterPassword {
    /** A new wallet: the Created screen with its addresses. */
    CREATED,
    /** An import or a legacy upgrade: straight to Home. */
    HOME,
}
