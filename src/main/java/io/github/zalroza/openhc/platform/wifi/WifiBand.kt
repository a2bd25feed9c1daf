package io.github.zalroza.openhc.platform.wifi

/** 热点频段（推断结果）。 */
enum class WifiBand(val label: String) { GHZ_2(""), GHZ_5("") }
