package io.github.zalroza.openhc.core.hisight

/** 收下解好的一帧 access unit。 */
fun interface AccessUnitSink {
    fun onAccessUnit(unit: AccessUnit)
}
