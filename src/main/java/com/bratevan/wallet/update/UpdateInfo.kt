package com.bratevan.wallet.update

/**
 * Parsed description of an available update (the JSON manifest). Pure
 * data, no Android types, so the manifest logic is unit-testable
 * off-device. Integrity is the SHA-256 below.
 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val url: String,
    val sha256: String,        // lowercase hex, 64 chars
    val size: Long,            // bytes
    val minVersionCode: Long,  // installed versions below this must update
    val notes: Map<String, String> // language key → release notes
)
