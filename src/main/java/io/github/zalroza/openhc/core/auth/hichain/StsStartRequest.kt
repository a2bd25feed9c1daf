package io.github.zalroza.openhc.core.auth.hichain

/** Parsed STS start request. */
internal class StsStartRequest(
    val current: KeyAgreementVersion,
    val minimum: KeyAgreementVersion,
    val operationCode: Int,
    val challenge: ByteArray,
    val epk: ByteArray,
)
