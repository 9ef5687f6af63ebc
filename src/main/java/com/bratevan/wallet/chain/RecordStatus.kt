package com.bratevan.wallet.chain

/** Outcome of a history record. */
enum class RecordStatus { SUCCESS, FAILED, PENDING }
