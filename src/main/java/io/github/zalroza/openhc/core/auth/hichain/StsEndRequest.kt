package io.github.zalroza.openhc.core.auth.hichain

/** Parsed STS end request. */
internal class StsEndRequest(val authData: ByteArray)
