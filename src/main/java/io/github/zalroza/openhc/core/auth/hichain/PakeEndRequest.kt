package io.github.zalroza.openhc.core.auth.hichain

/** Decoded PAKE end request fields. */
internal class PakeEndRequest(val challenge: ByteArray, val epk: ByteArray, val kcf: ByteArray)
