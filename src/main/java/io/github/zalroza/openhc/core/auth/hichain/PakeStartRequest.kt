package io.github.zalroza.openhc.core.auth.hichain

/** Parsed PAKE start request. */
internal class PakeStartRequest(
    val current: KeyAgreementVersion,
    val minimum: KeyAgreementVersion,
    val operationCode: Int,
)
