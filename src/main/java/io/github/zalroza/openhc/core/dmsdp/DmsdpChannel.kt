package io.github.zalroza.openhc.core.dmsdp

/** 连接信道标识。 */
enum class DmsdpChannel { SESSION, CONTROL, FILE_CONTROL, FILE_DATA, AUDIO, MIC }
