package io.github.zalroza.openhc.core.auth.hichain

/** Protocol states. */
internal enum class ProtocolState { UNINIT, INIT, START_REQUEST, START_RESPONSE, END_REQUEST, TIMEOUT, ERROR, FINISH }
